package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.LoginInteractorImplTest.Outcome;
import com.belrazo.core.MEPCoreManager;
import com.belrazo.example.ExampleApp;
import com.belrazo.isdk.MxBinderSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserRelationInteractorImplTest {

    @Test
    public void aCreatedRelationIsInTheRelationList() {
        MxBinderSdk sdk = ExampleApp.signIn(RuntimeEnvironment.getApplication(), "donald@example.com", "Donald", "Knuth", "tex");
        new LoginInteractorImpl().register("leslie@example.com", "Leslie", "Lamport", "paxos", "UTC", new Outcome<>());
        List<UserRelation> created = new ArrayList<>();
        UserRelationInteractorImpl relations = new UserRelationInteractorImpl();
        relations.init(sdk, new UserRelationInteractor.OnUserRelationCallback() {
            @Override
            public void onRelationsCreated(List<UserRelation> list) {
                created.addAll(list);
            }

            @Override
            public void onRelationsUpdated(List<UserRelation> list) {
            }

            @Override
            public void onRelationsDeleted(List<UserRelation> list) {
            }
        });
        Outcome<Collection<UserRelation>> listed = new Outcome<>();
        relations.subscribe(listed);
        assertEquals(0, listed.value.size());

        Outcome<UserRelation> relation = new Outcome<>();
        relations.createRelation("leslie@example.com", null, relation);

        assertEquals(1, created.size());
        assertEquals(relation.value.getId(), created.get(0).getId());
        assertEquals("Leslie", created.get(0).getFirstName());
        assertSame(created.get(0), listed.value.iterator().next());
        String userId = created.get(0).getUserId();
        assertEquals(created.get(0).getId(),
                MEPCoreManager.getInstance().getRelationManager().findRelation(userId).getId());
    }
}
