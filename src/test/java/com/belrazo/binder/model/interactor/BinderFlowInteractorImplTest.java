package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.interactor.LoginInteractorImplTest.Outcome;
import com.belrazo.example.ExampleApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BinderFlowInteractorImplTest {

    @Test
    public void aTodoFlowIsBookmarkedEditedAndCompletedWithItsActivities() {
        ExampleApp.signIn(RuntimeEnvironment.getApplication(), UUID.randomUUID() + "@example.com", "Niklaus", "Wirth", "pascal");
        BinderObject binder = new BinderObject("binder-" + UUID.randomUUID());
        Outcome<BinderFlow> created = new Outcome<>();
        new BinderInteractorImpl(binder).createTodo("Ship v2", "before review", null, created);
        BinderFlow flow = created.value;
        assertEquals("before review", flow.getNote());
        BinderFlowInteractorImpl flows = new BinderFlowInteractorImpl();
        // No callback is passed because this test reads state directly from the flow entity.
        flows.init(flow, null, null);

        Outcome<Void> done = new Outcome<>();
        flows.setBookmarked(true, done);
        flows.update("Ship v2.1", null, "after review", true, done);
        flows.setCompleted(true, done);
        // done is shared by the three calls, so "done" here only proves that setCompleted
        // succeeded.
        assertEquals("done", done.result);
        assertEquals("Ship v2.1", flow.getName());
        assertEquals("after review", flow.getNote());
        assertTrue(flow.isMarked());
        Outcome<List<BinderFeed>> activities = new Outcome<>();
        flows.subscribeActivities(activities);
        // The test expects exactly three activity feeds on this flow after the changes above.
        assertEquals(3, activities.value.size());
        Outcome<BinderFlow> fetched = new Outcome<>();
        // Resolving the first activity feed back to its flow yields the same id, though not
        // necessarily the same instance.
        new BinderInteractorImpl(binder).fetchFlow(activities.value.get(0), fetched);
        assertEquals(flow.getId(), fetched.value.getId());

        BinderFlow plain = new BinderFlow();
        plain.setObjectId(binder.getObjectId());
        plain.setId("no-such-flow");
        flows.init(plain, null, null);
        Outcome<Void> refused = new Outcome<>();
        flows.setCompleted(true, refused);
        assertEquals("a flow without the todo flag is refused before sending", "error 500", refused.result);
    }

    @Test
    public void theFlowsChangesReachItsSubscriberUntilItIsDeleted() {
        ExampleApp.signIn(RuntimeEnvironment.getApplication(), UUID.randomUUID() + "@example.com", "Grace", "Hopper", "cobol");
        BinderInteractorImpl binder = new BinderInteractorImpl(new BinderObject("binder-" + UUID.randomUUID()));
        Outcome<BinderFlow> created = new Outcome<>();
        binder.createTodo("Fix the bug", null, null, created);
        List<String> heard = new ArrayList<>();
        BinderFlowInteractorImpl flows = new BinderFlowInteractorImpl();
        flows.init(created.value, new BinderFlowInteractor.OnBinderFlowCallback() {
            @Override
            public void onBinderFlowUpdated() {
                heard.add("updated");
            }

            @Override
            public void onBinderFlowDeleted() {
                heard.add("deleted");
            }

            @Override
            public void onFlowTodoUpdated() {
                heard.add("todo updated");
            }
        }, null);
        Outcome<Void> done = new Outcome<>();
        // Subscribing comes first; notifications for the changes below are only expected after
        // this call.
        flows.subscribe(done);
        flows.setBookmarked(true, done);
        flows.update("Fix the moth", null, null, false, done);
        flows.setCompleted(true, done);
        binder.deleteTodo(created.value, done);
        assertEquals("done", done.result);
        assertEquals(List.of("updated", "updated", "todo updated", "deleted"), heard);
        binder.deleteTodo(created.value, done);
        assertEquals("error 404", done.result);
    }
}
