package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.AbsTodo;
import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderReference;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.LoginInteractorImplTest.Outcome;
import com.belrazo.example.ExampleApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BinderTodoListInteractorImplTest {
    /**
     * Shared by the helpers; a test that calls init again points it at another binder for the rest
     * of that test.
     */
    private BinderTodoListInteractorImpl todos;
    private String me;
    /**
     * Kept so the last test can sign this same user back in after switching accounts.
     */
    private String myEmail;

    @Before
    public void signIn() {
        myEmail = UUID.randomUUID() + "@example.com";
        ExampleApp.signIn(RuntimeEnvironment.getApplication(), myEmail, "Edsger", "Dijkstra", "goto");
        // The id comes from the SDK after sign-in and is what creators and assignees are compared
        // with.
        me = SdkFactory.getBinderSdk().getUserId();
        todos = new BinderTodoListInteractorImpl();
        todos.init(new BinderObject("binder-" + UUID.randomUUID()), null);
    }

    private BinderTodo create(String name) {
        Outcome<BinderTodo> created = new Outcome<>();
        todos.createTodo(name, "note of " + name, null, -1, -1, true, created);
        assertEquals("done", created.result);
        return created.value;
    }

    private List<String> names(boolean completed) {
        Outcome<List<AbsTodo>> list = new Outcome<>();
        if (completed) {
            todos.retrieveCompletedTodoList(list);
        } else {
            todos.retrieveOpenedTodoList(list);
        }
        List<String> names = new ArrayList<>();
        // A missing list is treated as empty, so names returns an empty list instead of throwing.
        for (AbsTodo t : list.value == null ? new ArrayList<AbsTodo>() : list.value) {
            names.add(t.getName());
        }
        return names;
    }

    @Test
    public void aTodoIsCreatedAssignedEditedCompletedCopiedAndDeleted() {
        BinderTodo todo = create("Write the report");
        assertEquals("note of Write the report", todo.getNote());
        assertEquals(me, todo.getCreator().getUserId());

        TodoProfileInteractorImpl profile = new TodoProfileInteractorImpl();
        profile.init(todo, null);
        Outcome<Void> step = new Outcome<>();
        profile.assignTo(todo.getCreator(), false, false, true, step);
        profile.setDueDate(1700000000000L, step);
        // The reminder value lies before the due date set just above; both read back exactly as
        // given.
        profile.setReminderMe(1690000000000L, false, step);
        profile.markFlagged(true, true, step);
        profile.updateName("Write the final report", step);
        // The Outcome is reused, so only the last call's result is checked here; the field
        // assertions cover the other calls.
        assertEquals("done", step.result);
        assertEquals(me, todo.getAssignee().getUserId());
        assertEquals(1700000000000L, todo.getDueDate());
        assertEquals(1690000000000L, todo.getReminderTime());
        assertTrue(todo.isMarked());
        assertEquals("Write the final report", todo.getName());

        Outcome<BinderTodo> comment = new Outcome<>();
        // The raw cast lets an Outcome typed for BinderTodo stand where createComment's own
        // callback type is expected; only its result is read.
        profile.createComment("on it", null, null, null, 0, null, null, (Outcome) comment);
        assertEquals("done", comment.result);
        assertEquals(1, todo.getCommentCount());

        assertEquals(List.of("Write the final report"), names(false));
        profile.markCompleted(true, step);
        assertTrue(todo.isCompleted());
        assertEquals(List.of(), names(false));
        assertEquals(List.of("Write the final report"), names(true));

        BinderObject other = new BinderObject("binder-" + UUID.randomUUID());
        Outcome<BinderTodo> copy = new Outcome<>();
        // The copy lands in the other binder with the same name and due date; the two empty
        // strings and the flag are passed as they are.
        profile.copyTodo(other, "", "", true, copy);
        assertEquals(other.getObjectId(), copy.value.getObjectId());
        assertEquals("Write the final report", copy.value.getName());
        assertEquals(1700000000000L, copy.value.getDueDate());

        Outcome<Void> deleted = new Outcome<>();
        profile.deleteTodo(deleted);
        assertEquals("done", deleted.result);
        // After the delete, this binder's completed list is empty too.
        assertEquals(List.of(), names(true));
        // the binder lists the todos the user made
        assertEquals(0, new BinderObject(todo.getObjectId()).getCreateByMeTodoList().size());
        // The copy made by this user counts in the other binder's list.
        assertEquals(1, other.getCreateByMeTodoList().size());
    }

    @Test
    public void aFileAndAPageAreReferencedAndAReferenceRemoved() {
        BinderTodo todo = create("Read the spec");
        TodoProfileInteractorImpl profile = new TodoProfileInteractorImpl();
        profile.init(todo, null);
        BinderFile file = new BinderFile();
        file.setObjectId(todo.getObjectId());
        file.setId("file-spec");
        BinderPage page = new BinderPage();
        page.setObjectId(todo.getObjectId());
        page.setId("page-7");
        Outcome<Void> done = new Outcome<>();
        profile.createReferences(List.of(file, page), done);
        Outcome<List<BinderReference>> listed = new Outcome<>();
        profile.subscribeReferences(listed);
        assertEquals(2, listed.value.size());
        assertEquals("file-spec", listed.value.get(0).getFiles().get(0).getId());
        assertTrue(todo.getReferences().get(1).getFiles().get(0) instanceof BinderPage);

        profile.deleteReference(listed.value.get(0), done);
        assertEquals("done", done.result);
        assertEquals("page-7", todo.getReferences().get(0).getFiles().get(0).getId());
        profile.deleteReference(listed.value.get(1), done);
        assertFalse(todo.hasReferences());
    }

    @Test
    public void aMovedTodoIsOrderedBeforeTheOneNamedAndLastWithoutOne() {
        BinderTodo a = create("a");
        BinderTodo b = create("b");
        BinderTodo c = create("c");
        Outcome<Void> moved = new Outcome<>();
        // moveTodo(c, a) places c before a.
        todos.moveTodo(c, a, moved);
        assertEquals("done", moved.result);
        assertTrue(c.getOrderNumber() < a.getOrderNumber());
        todos.moveTodo(c, b, moved);
        // Moving c before b puts it between a and b, so a < c < b.
        assertTrue(a.getOrderNumber() < c.getOrderNumber() && c.getOrderNumber() < b.getOrderNumber());
        todos.moveTodo(a, (AbsTodo) null, moved);
        // With null as the target, a is moved to the end, after b.
        assertTrue(a.getOrderNumber() > b.getOrderNumber());
    }

    @Test
    public void subscribersSeeNewAndChangedTodosAndErrorsReachOnError() {
        List<String> events = new ArrayList<>();
        todos.init(new BinderObject("binder-" + UUID.randomUUID()), new BinderTodoListInteractor.OnBinderTodoCallback() {
            @Override
            public void onTodoListCreated(List<AbsTodo> list) {
                events.add("created " + list.get(0).getName());
            }

            @Override
            public void onTodoListUpdated(List<AbsTodo> list) {
                events.add("updated " + list.get(0).getName());
            }

            @Override
            public void onTodoListDeleted(List<AbsTodo> list) {
                events.add("deleted");
            }
        });
        Outcome<List<AbsTodo>> first = new Outcome<>();
        todos.subscribe(first);
        assertEquals(0, first.value.size());
        BinderTodo todo = create("plan");
        TodoProfileInteractorImpl profile = new TodoProfileInteractorImpl();
        profile.init(todo, null);
        profile.updateName("plan B", new Outcome<>());
        assertEquals(List.of("created plan", "updated plan B"), events);

        try {
            // An empty name throws IllegalArgumentException at once instead of being reported
            // through the Outcome.
            todos.createTodo("", null, null, -1, -1, true, new Outcome<>());
            fail("an empty name is refused before sending");
        } catch (IllegalArgumentException expected) {
        }

        Outcome<Void> gone = new Outcome<>();
        profile.deleteTodo(gone);
        // Editing after deletion fails with error 404, and only one "deleted" event is recorded.
        profile.updateName("again", gone);
        assertEquals("error 404", gone.result);
        assertEquals(List.of("created plan", "updated plan B", "deleted"), events);
    }

    @Test
    public void aTodoMovedToAnotherBinderLeavesThisOneAndArrivesThereWithItsDueDate() {
        BinderTodo todo = create("Pack");
        TodoProfileInteractorImpl profile = new TodoProfileInteractorImpl();
        profile.init(todo, null);
        profile.setDueDate(1700000000000L, new Outcome<>());
        Outcome<UserBinder> there = new Outcome<>();
        new UserBindersInteractorImpl().createBinder("Moving day", there);

        Outcome<Void> moved = new Outcome<>();
        todos.moveTodo(todo, there.value, moved);
        assertEquals("done", moved.result);
        assertEquals(List.of(), names(false));
        todos.init(there.value.getInnerBinder(), null);
        assertEquals(List.of("Pack"), names(false));
        Outcome<List<AbsTodo>> arrived = new Outcome<>();
        todos.retrieveAllTodoList(arrived);
        assertEquals(1700000000000L, arrived.value.get(0).getDueDate());
    }

    @Test
    public void commentsAndChangesOfATodoReachItsProfileAndAWrongCommentIsRefused() {
        BinderTodo todo = create("Review");
        List<String> events = new ArrayList<>();
        TodoProfileInteractorImpl profile = new TodoProfileInteractorImpl();
        // The proxy appends the name of every callback method invoked on it, so every notification
        // is recorded without writing out the interface.
        profile.init(todo, (TodoProfileInteractor.OnTodoProfileCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{TodoProfileInteractor.OnTodoProfileCallback.class}, (p, m, a) -> events.add(m.getName())));
        Outcome<List<BinderComment>> listed = new Outcome<>();
        profile.subscribeComments(listed);
        assertEquals(0, listed.value.size());

        Outcome<BinderComment> added = new Outcome<>();
        profile.createComment("looks good", null, null, null, 0, null, null, added);
        Outcome<Void> done = new Outcome<>();
        profile.updateComment(added.value, "looks great", null, null, null, null, done);
        // The updated text replaces the original, and the commenter is this user.
        assertEquals("looks great", todo.getComments().get(0).getText());
        assertEquals(me, todo.getComments().get(0).getCommenter().getUserId());
        profile.setReminderMe(1690000000000L, false, done);
        profile.deleteComment(added.value, done);
        assertEquals(0, todo.getCommentCount());
        profile.deleteComment(added.value, done);
        // Deleting the same comment again fails with error 404.
        assertEquals("error 404", done.result);
        profile.deleteTodo(done);
        // The expected list fixes the exact order of notification names across the comment,
        // reminder and delete calls, so any added or reordered callback breaks it.
        assertEquals(List.of("onCommentsCreated", "onTodoUpdated", "onCommentsUpdated", "onTodoReminderUpdated",
                "onCommentsDeleted", "onTodoUpdated", "onTodoDeleted"), events);
    }

    @Test
    public void anotherUsersTodosDoNotReplaceMyOwnLists() {
        Outcome<UserBinder> shared = new Outcome<>();
        new UserBindersInteractorImpl().createBinder("Shared", shared);
        todos.init(shared.value.getInnerBinder(), null);
        create("mine");
        ExampleApp.signIn(RuntimeEnvironment.getApplication(), UUID.randomUUID() + "@example.com", "Other", "User", "pw");
        todos = new BinderTodoListInteractorImpl();
        todos.init(shared.value.getInnerBinder(), null);
        create("theirs");

        // Signing in again with the stored email and the same details restores the first user's
        // session.
        ExampleApp.signIn(RuntimeEnvironment.getApplication(), myEmail, "Edsger", "Dijkstra", "goto");
        MyTodoListInteractorImpl myTodos = new MyTodoListInteractorImpl();
        myTodos.init();
        Outcome<List<AbsTodo>> createdByMe = new Outcome<>();
        myTodos.retrieveCreateByMeTodoList(createdByMe);
        assertEquals(1, createdByMe.value.size());
        assertEquals("mine", createdByMe.value.get(0).getName());
    }
}
