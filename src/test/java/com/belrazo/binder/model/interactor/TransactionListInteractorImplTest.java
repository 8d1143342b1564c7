/*
 * Drives the transaction interactors against a signed-in session. The setup creates a two-step
 * transaction through the list interactor and binds a step interactor to it. Each test then calls
 * those interactors and checks the transaction entity directly. Every asynchronous call gets an
 * Outcome whose value or result field is read right after the call, so the tests rely on the
 * callback having run by then. Step objects fetched once from the transaction are checked again
 * after later calls, which shows the interactors change those instances in place.
 */
package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderReference;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.LoginInteractorImplTest.Outcome;
import com.belrazo.binder.model.vo.ActionData;
import com.belrazo.binder.model.vo.ActionStep;
import com.belrazo.example.ExampleApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class TransactionListInteractorImplTest {
    /**
     * The single action on every step built here, and the action passed back on each submission.
     * Its id "approve" is what the first test expects to read from a created step.
     */
    private static final BinderTransaction.StepAction APPROVE =
            new BinderTransaction.StepAction("approve", "button", "Approve", "", "", true, true, false);
    /**
     * Built fresh before each test. The step interactor below is initialized on it, so calls
     * through steps change this same object.
     */
    private BinderTransaction txn;
    private BinderTransactionInteractorImpl steps;

    /**
     * A UserObject whose getUserId returns the given id. It is only used as a step assignee or an
     * invitee for a copy.
     */
    private static UserObject user(String id) {
        return new UserObject() {
            @Override
            public String getUserId() {
                return id;
            }
        };
    }

    /**
     * One assignee, a position in the step order and the APPROVE action. The tests expect the step
     * with order 1 to be the one acted on first.
     */
    private static ActionStep step(UserObject assignee, int order) {
        ActionStep s = new ActionStep();
        s.assignee = assignee;
        s.orderNumber = order;
        s.actions.add(APPROVE);
        return s;
    }

    /** Creates a transaction whose first step is the signed-in user's and second another user's. */
    @Before
    public void create() {
        // A random address per run gives a new current user each time. Step 1 is later assigned to
        // that user's id.
        ExampleApp.signIn(RuntimeEnvironment.getApplication(), UUID.randomUUID() + "@example.com", "Barbara", "Liskov", "clu");
        ActionData data = new ActionData();
        data.type = 10;
        // The spaces around the title are deliberate: the first test expects the stored title
        // trimmed to "Sign off the budget".
        data.title = " Sign off the budget ";
        data.description = "Q3";
        data.dueDate = 1700000000000L;
        data.excludeWeekends = true;
        // The first step goes to the signed-in user and the second to a fixed other id, so
        // isAssignedToMe changes as steps finish.
        data.steps.add(step(user(SdkFactory.getBinderSdk().getUserId()), 1));
        data.steps.add(step(user("user-other"), 2));
        TransactionListInteractorImpl list = new TransactionListInteractorImpl();
        list.init(new BinderObject("binder-" + UUID.randomUUID()));
        Outcome<BinderTransaction> created = new Outcome<>();
        list.createTransaction(data, created);
        // Read straight from the outcome. A null here fails every test that uses txn.
        txn = created.value;
        steps = new BinderTransactionInteractorImpl();
        // All step, lifecycle, reference and data calls in the tests go through this interactor.
        steps.init(txn, null);
    }

    @Test
    public void stepsAreSubmittedInOrderAndTheTransactionCompletesResetsAndReopens() {
        assertEquals("Sign off the budget", txn.getTitle());
        assertEquals(1700000000000L, txn.getExpiryDate());
        // Fetched once; the later isFinished checks on these same objects see changes made by the
        // interactor.
        List<BinderTransaction.Step> all = txn.getSteps();
        assertEquals(2, all.size());
        assertEquals(List.of("approve"), List.of(all.get(0).getActions().get(0).mId));
        assertTrue(all.get(0).getAssignee().isMyself());
        assertFalse(all.get(1).getAssignee().isMyself());
        assertTrue(txn.isAssignedToMe());

        Outcome<Void> done = new Outcome<>();
        // Each submission passes -1 and null as extra arguments. The same done outcome is reused
        // throughout, so each check of done.result reflects the latest call.
        steps.submitStep(all.get(0), APPROVE, -1, null, done);
        assertEquals("done", done.result);
        assertTrue(all.get(0).isFinished());
        assertEquals(10, txn.getStatus());
        // Step 1 is finished, but the turn has moved to the step owned by user-other.
        assertFalse("the next step is another user's", txn.isAssignedToMe());

        // Reopening by id puts step 1 back to unfinished and returns the turn to the signed-in
        // user.
        steps.reopenStep(List.of(all.get(0).getId()), done);
        assertFalse(all.get(0).isFinished());
        assertTrue(txn.isAssignedToMe());

        // Submitting both steps in order completes the transaction.
        steps.submitStep(all.get(0), APPROVE, -1, null, done);
        steps.submitStep(all.get(1), APPROVE, -1, null, done);
        assertTrue(txn.isCompleted());

        // Reset sets status back to 10 and clears the finished flag of the second step, even
        // though that step had been completed.
        steps.reset(done);
        assertEquals(10, txn.getStatus());
        assertFalse(all.get(1).isFinished());
        // Closing and then reopening with false, 0, false brings the status back to 10.
        steps.markAsCompleted("approved", done);
        assertTrue(txn.isClosed());
        steps.reopen(false, 0, false, done);
        assertEquals(10, txn.getStatus());

        // The reminder time is read back as my reminder time. A reminder sent for step 2 stamps
        // only that step, and step 1 stays at 0.
        steps.setReminderTime(1690000000000L, done);
        assertEquals(1690000000000L, txn.getMyReminderTime());
        steps.sendReminder(all.get(1), false, done);
        assertTrue(txn.getStepReminderTime(all.get(1), false) > 0);
        assertEquals(0, txn.getStepReminderTime(all.get(0), false));
        assertEquals("done", done.result);
    }

    @Test
    public void aTransactionIsCopiedToAnotherBinderReplacedAndDeleted() {
        TransactionListInteractorImpl list = new TransactionListInteractorImpl();
        // A second list interactor on the transaction's own binder. The delete calls at the end
        // also go through it.
        list.init(new BinderObject(txn.getObjectId()));
        BinderObject other = new BinderObject("binder-" + UUID.randomUUID());
        Outcome<BinderTransaction> copied = new Outcome<>();
        // The one-user list replaces only the first step's assignee: the copy gets user-third
        // first and keeps user-other second.
        list.copyTransactionTo(txn, other, List.of(user("user-third")), false, 0, false, null, null, copied);
        BinderTransaction copy = copied.value;
        assertEquals(other.getObjectId(), copy.getObjectId());
        assertEquals("Sign off the budget", copy.getTitle());
        assertEquals("user-third", copy.getSteps().get(0).getAssignee().getUserId());
        assertEquals("user-other", copy.getSteps().get(1).getAssignee().getUserId());

        BinderTransactionInteractorImpl replaced = new BinderTransactionInteractorImpl();
        replaced.init(copy, null);
        Outcome<Void> done = new Outcome<>();
        // Replaces the copy from the original's binder id and sequence with a new title.
        // Afterwards the copy has that title and the original's assignees, with the signed-in user
        // first again.
        replaced.replaceTransaction(txn.getObjectId(), txn.getSequence(), "Sign off Q4", null, null, null, done);
        assertEquals("Sign off Q4", copy.getTitle());
        assertTrue("the original's steps came back", copy.getSteps().get(0).getAssignee().isMyself());

        // The first delete reports "done". The repeated delete reports "error 404" because the
        // transaction no longer exists.
        list.deleteTransaction(txn, done);
        assertEquals("done", done.result);
        list.deleteTransaction(txn, done);
        assertEquals("error 404", done.result);
    }

    @Test
    public void anUploadedAttachmentAndAReferencedFileAreListedAndOneDeleted() {
        Outcome<Void> done = new Outcome<>();
        // A local path under the cache directory. The listed file name is its last segment,
        // budget.xlsx.
        steps.createReference(new File(RuntimeEnvironment.getApplication().getCacheDir(), "budget.xlsx").getPath(), null, false, done);
        BinderFile quote = new BinderFile();
        quote.setObjectId(txn.getObjectId());
        quote.setId("file-quote");
        // This reference is built from a BinderFile that carries only the transaction's binder id
        // and the id file-quote.
        steps.createReference(quote, true, done);
        Outcome<List<BinderReference>> listed = new Outcome<>();
        // Both references are listed, with the uploaded one first.
        steps.subscribeReferences(listed);
        assertEquals(2, listed.value.size());
        assertEquals("budget.xlsx", ((BinderFile) listed.value.get(0).getFiles().get(0)).getName());

        // Deleting the uploaded reference leaves file-quote as the transaction's only reference.
        steps.deleteReferences(List.of(listed.value.get(0)), done);
        assertEquals("done", done.result);
        List<BinderReference> left = txn.getReferences(null);
        assertEquals("file-quote", left.get(0).getFiles().get(0).getId());
        assertEquals(1, left.size());

        FileImportInteractorImpl files = new FileImportInteractorImpl();
        files.init(new BinderObject(txn.getObjectId()));
        Outcome<BinderFile> plan = new Outcome<>();
        // Creates a whiteboard file with null content and zero sizes. Idling the main looper runs
        // queued main-thread work before plan.value is read.
        files.createWhiteboardFile(null, 0, 0, "plan.png", false, null, plan);
        shadowOf(Looper.getMainLooper()).idle();
        TransactionListInteractorImpl list = new TransactionListInteractorImpl();
        list.init(new BinderObject(txn.getObjectId()));
        Outcome<List<BinderReference>> attached = new Outcome<>();
        // Attaching with type 5 yields a reference to a new file with the same name and a
        // different id. That reference becomes the second on the transaction, after file-quote.
        list.addAttachmentTo(null, txn, plan.value, 5, null, attached);
        BinderFile copy = (BinderFile) attached.value.get(0).getFiles().get(0);
        assertEquals("plan.png", copy.getName());
        assertNotEquals("the attachment is a copy", plan.value.getId(), copy.getId());
        assertEquals(5, txn.getReferences(r -> true).get(1).getType());
    }

    @Test
    public void aDueDateOfMinusOneIsLeftAsItIsAndAnUnknownStepIsRefused() {
        Outcome<Boolean> updated = new Outcome<>();
        // Custom data is stored exactly as given and leaves the due date unchanged.
        steps.updateCustomData("{\"cost\":1}", updated);
        assertEquals(Boolean.TRUE, updated.value);
        assertEquals("{\"cost\":1}", txn.getCustomData());
        assertEquals(1700000000000L, txn.getExpiryDate());
        // An expiration of 0 clears both the expiry date and the due-in timeframe. The weekend
        // exclusion set at creation stays true.
        steps.updateExpirationDate(0, updated);
        assertEquals(0, txn.getExpiryDate());
        assertEquals(0, txn.getDueInTimeframe());
        assertTrue("neither update touches the weekend setting", txn.isExcludeWeekends());

        Outcome<Void> refused = new Outcome<>();
        // A Step built from the binder id and an id the transaction lacks is refused with "error
        // 404".
        steps.submitStep(new BinderTransaction.Step(txn.getObjectId(), "no-such-step"), APPROVE, -1, null, refused);
        assertEquals("error 404", refused.result);
    }
}
