/*
 * Checks SignatureInteractorImpl together with BinderInteractorImpl on signature files stored in
 * the in-process server. The tests cover signee order and element assignment through the submit,
 * decline, reset, complete and reopen states, and per-user signee and reminder views across two
 * sign-ins. They also cover batched page-element edits, copying a file as a template, replacing
 * its pages and deleting it, and reply attachments. Static helpers build the inputs: a
 * single-element SigneeElements, a two-page PDF upload, a signature file made from a given file,
 * and a PageElement for a page.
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
import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.model.entity.BinderReference;
import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.PageElement;
import com.belrazo.binder.model.entity.ReplaceDDRData;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.SigneeElements;
import com.belrazo.binder.model.interactor.LoginInteractorImplTest.Outcome;
import com.belrazo.binder.ui.page.pdf.PdfPageContainerTest;
import com.belrazo.example.ExampleApp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class SignatureInteractorImplTest {

    /**
     * Builds an assignment of one element id to the signee's id, with every other field left null.
     */
    private static SigneeElements elements(BinderSignee signee, String element) {
        return new SigneeElements(null, null, signee.getId(), List.of(element), null, null);
    }

    @Test
    public void aSignatureFileGetsOrderedSigneesWithElementsAndIsSignedDeclinedResetAndReopened() throws Exception {
        ExampleApp.signIn(RuntimeEnvironment.getApplication(), UUID.randomUUID() + "@example.com", "Whitfield", "Diffie", "dh");
        String me = SdkFactory.getBinderSdk().getUserId();
        BinderInteractorImpl binder = new BinderInteractorImpl(new BinderObject("binder-" + UUID.randomUUID()));
        Outcome<SignatureFile> created = new Outcome<>();
        // An empty BinderFile is the source. The new signature file takes the name passed here.
        binder.createSignatureFile(new BinderFile(), false, "NDA.pdf", created);
        SignatureFile file = created.value;
        assertEquals("NDA.pdf", file.getName());
        SignatureInteractorImpl sign = new SignatureInteractorImpl();
        sign.init(file, null);

        Outcome<Void> done = new Outcome<>();
        // A signee can be given as an object holding an existing user's id or as a plain email
        // string. They keep this order, so the first is the signed-in user.
        sign.createSignees(file, new JSONArray().put(new JSONObject().put("user_id", me)).put("bob@example.com"), done);
        List<BinderSignee> signees = file.getOrderedSignees();
        assertEquals(2, signees.size());
        assertEquals(me, signees.get(0).getActor().getUserId());
        // mySignee is the signee whose actor is the signed-in user, here the first in order.
        assertEquals(signees.get(0), file.mySignee());

        // The reversed list is [bob, me]. Passing it to reorderSignees makes it the file's signing
        // order.
        List<BinderSignee> reversed = new ArrayList<>(List.of(signees.get(1), signees.get(0)));
        binder.reorderSignees(reversed, file, done);
        assertEquals(reversed, file.getOrderedSignees());

        // el-1 goes to Bob and el-2 to the signed-in user. Each signee then has one element, so
        // both are left to sign.
        sign.updateSigneeElements(file, null, List.of(elements(reversed.get(0), "el-1"), elements(reversed.get(1), "el-2")), null, done);
        assertEquals(2, file.getOrderedSigneesToSign().size());
        assertEquals(1, file.mySignee().getElementCount());

        binder.finalizeSignatureFile(file, done);
        binder.submitSignatureFile(file, null, false, done);
        assertEquals("done", done.result);
        assertTrue(file.mySignee().isSubmitted());
        assertFalse("bob has not signed yet", file.isFinished());
        // The user's own submission is recorded, but Bob, first in the order, has not signed. So
        // the file is unfinished and Bob is the current signee.
        assertEquals(reversed.get(0), file.getCurrentSignee());
        sign.sendReminder(file, reversed.get(0), false, done);
        assertEquals("done", done.result);

        binder.declineSignatureFile(file, "wrong terms", done);
        assertTrue(file.isDeclined());
        Outcome<Void> refused = new Outcome<>();
        // Once the file is declined, a further submission is refused with 403.
        binder.submitSignatureFile(file, null, false, refused);
        assertEquals("a declined file takes no signature", "error 403", refused.result);

        // Resetting clears the user's submission. Marking the file complete then finishes it
        // regardless of who signed.
        sign.resetSignatureStatus(file, done);
        assertFalse(file.mySignee().isSubmitted());
        sign.markAsCompleted(file, done);
        assertTrue(file.isFinished());
        sign.reopenSignatureFile(file, false, 0, done);
        // After reopening, the file reads back the status value 20.
        assertEquals(20, file.getSignStatus());
        assertEquals("done", done.result);
    }

    @Test
    public void twoMembersOfABinderEachReadTheirOwnSigneeAndReminder() throws Exception {
        String bobEmail = UUID.randomUUID() + "@example.com";
        // Bob signs in first only to create his account and capture his user id. The second
        // sign-in makes Ralph the current user.
        ExampleApp.signIn(RuntimeEnvironment.getApplication(), bobEmail, "Martin", "Hellman", "dh");
        String bob = SdkFactory.getBinderSdk().getUserId();
        ExampleApp.signIn(RuntimeEnvironment.getApplication(), UUID.randomUUID() + "@example.com", "Ralph", "Merkle", "puzzles");
        String me = SdkFactory.getBinderSdk().getUserId();
        BinderObject binder = new BinderObject("binder-" + UUID.randomUUID());
        SignatureFile file = signatureFile(binder, new BinderFile());
        SignatureInteractorImpl sign = new SignatureInteractorImpl();
        sign.init(file, null);
        sign.createSignees(file, new JSONArray().put(new JSONObject().put("user_id", me)).put(new JSONObject().put("user_id", bob)), new Outcome<>());
        BinderTodoListInteractorImpl todos = new BinderTodoListInteractorImpl();
        todos.init(binder, null);
        Outcome<BinderTodo> todo = new Outcome<>();
        todos.createTodo("Exchange keys", "", null, -1, -1, true, todo);
        TodoProfileInteractorImpl profile = new TodoProfileInteractorImpl();
        profile.init(todo.value, null);
        // Ralph sets his own reminder on the to-do item.
        profile.setReminderMe(1690000000000L, false, new Outcome<>());

        // Bob, on his own device, reads the same binder.
        ExampleApp.signIn(RuntimeEnvironment.getApplication(), bobEmail, "Martin", "Hellman", "dh");
        BinderTodo bobsTodo = new BinderTodo();
        bobsTodo.setObjectId(binder.getObjectId());
        bobsTodo.setId(todo.value.getId());
        SignatureFile bobsFile = new SignatureFile();
        bobsFile.setObjectId(binder.getObjectId());
        bobsFile.setId(file.getId());
        // Bob sees no reminder at first, so Ralph's reminder is not shared with him.
        assertEquals(0, bobsTodo.getReminderTime());
        TodoProfileInteractorImpl bobsProfile = new TodoProfileInteractorImpl();
        bobsProfile.init(bobsTodo, null);
        bobsProfile.setReminderMe(1695000000000L, false, new Outcome<>());
        assertEquals(1695000000000L, bobsTodo.getReminderTime());
        assertEquals(bob, bobsFile.mySignee().getActor().getUserId());

        // The objects built while Ralph was signed in still report Ralph's reminder and Ralph as
        // their own signee after Bob's change.
        assertEquals(1690000000000L, todo.value.getReminderTime());
        assertEquals(me, file.mySignee().getActor().getUserId());
    }

    /** A two-page PDF uploaded into the binder. */
    private static BinderFile twoPages(BinderObject binder) throws Exception {
        FileImportInteractorImpl files = new FileImportInteractorImpl();
        files.init(binder);
        Outcome<BinderFile> pdf = new Outcome<>();
        // The upload is delivered through the main looper, so it is idled before the file is
        // returned.
        files.uploadResourceFile(null, null, PdfPageContainerTest.pdf("lease.pdf"), "lease.pdf", false, null, pdf);
        shadowOf(Looper.getMainLooper()).idle();
        return pdf.value;
    }

    private static SignatureFile signatureFile(BinderObject binder, BinderFile from) {
        Outcome<SignatureFile> created = new Outcome<>();
        // The value is read as soon as the call returns, which relies on the callback having
        // already fired.
        new BinderInteractorImpl(binder).createSignatureFile(from, false, "Lease.pdf", created);
        return created.value;
    }

    /**
     * New elements are passed with a client uuid and no element id. Existing ones are passed with
     * an element id and no uuid.
     */
    private static PageElement element(String pageId, String uuid, String elementId) {
        PageElement element = new PageElement();
        element.setPageId(pageId);
        element.setClientUuid(uuid);
        element.setElement_id(elementId);
        element.setSvg_tag("<text>sign here</text>");
        return element;
    }

    @Test
    public void fieldsAreSetInABatchAndTheFileIsCopiedWithThemReplacedAndDeleted() throws Exception {
        ExampleApp.signIn(RuntimeEnvironment.getApplication(), UUID.randomUUID() + "@example.com", "Ron", "Rivest", "rsa");
        String me = SdkFactory.getBinderSdk().getUserId();
        BinderObject binder = new BinderObject("binder-" + UUID.randomUUID());
        SignatureFile file = signatureFile(binder, twoPages(binder));
        String page = file.getFirstPage().getId();
        SignatureInteractorImpl sign = new SignatureInteractorImpl();
        sign.init(file, null);

        Outcome<List<PageElement>> batch = new Outcome<>();
        // The first batch creates two elements and applies one replacement to page 0. The result
        // keeps input order, so index 1 carries "u-2" and each entry carries its server element
        // id.
        sign.updatePageElements(file, List.of(element(page, "u-1", null), element(page, "u-2", null)), null, null,
                List.of(new ReplaceDDRData(page, 0, "kitchen", "South")), false, batch);
        assertEquals("u-2", batch.value.get(1).getClientUuid());
        PageElement kept = element(page, null, batch.value.get(0).getElement_id());
        kept.setReadonly(true);
        // The second batch marks the first element read-only and deletes the second.
        sign.updatePageElements(file, null, List.of(kept), List.of(element(page, null, batch.value.get(1).getElement_id())), null, false, batch);
        // A fresh element object with only the file's object id and the element id reads the
        // read-only flag from the server.
        BinderPageElement field = new BinderPageElement();
        field.setObjectId(file.getObjectId());
        field.setId(kept.getElement_id());
        assertTrue(field.isReadOnly());
        assertEquals(1, file.getFirstPage().getElementCount());
        assertEquals("South", file.getFirstPage().getDDRS().get(0).getValue());
        Outcome<List<PageElement>> refused = new Outcome<>();
        // Deleting an element id the server does not know fails the whole call with 404.
        sign.updatePageElements(file, null, null, List.of(element(page, null, "no-such-element")), null, false, refused);
        assertEquals("error 404", refused.result);

        Outcome<Void> done = new Outcome<>();
        sign.createSignees(file, new JSONArray().put(new JSONObject().put("user_id", me)), done);
        sign.updateSigneeElements(file, null, List.of(elements(file.mySignee(), kept.getElement_id())), null, done);
        // Setting the sign status makes the file report isSigning before it is copied.
        file.setSignStatus(true);
        assertTrue(file.isSigning());

        BinderObject other = new BinderObject("binder-" + UUID.randomUUID());
        Outcome<SignatureFile> copied = new Outcome<>();
        // The copy goes to another binder as a template. It comes back with status 10, both pages,
        // and the signee still assigned its one element.
        sign.copySignatureFile(file.getObjectId(), other.getObjectId(), file.getId(), true, copied);
        SignatureFile copy = copied.value;
        assertTrue(copy.isTemplate());
        assertEquals(10, copy.getSignStatus());
        assertEquals(2, copy.getPageCount());
        assertEquals(1, copy.mySignee().getElementCount());
        assertEquals(1, copy.getFirstPage().getElementCount());

        String firstPage = copy.getFirstPage().getId();
        // Replacing the copy's pages gives new page ids, keeps the count at 2, and drops the
        // signee's element assignment.
        sign.replacePages(file.getObjectId(), "", file.getSequence(), copy, done);
        assertEquals("done", done.result);
        assertEquals(2, copy.getPageCount());
        assertNotEquals(firstPage, copy.getFirstPage().getId());
        assertEquals(0, copy.mySignee().getElementCount());

        BinderInteractorImpl otherBinder = new BinderInteractorImpl(other);
        otherBinder.deleteSignatureFile(copy, done);
        assertEquals("done", done.result);
        assertEquals(0, copy.getPageCount());
        // Once deleted, the file has no pages, and a second delete fails with 404.
        otherBinder.deleteSignatureFile(copy, done);
        assertEquals("error 404", done.result);
    }

    @Test
    public void repliesAreAttachedFromTheBinderOrUploadedListedAndRemoved() throws Exception {
        ExampleApp.signIn(RuntimeEnvironment.getApplication(), UUID.randomUUID() + "@example.com", "Adi", "Shamir", "rsa");
        BinderObject binder = new BinderObject("binder-" + UUID.randomUUID());
        BinderFile pdf = twoPages(binder);
        SignatureFile file = signatureFile(binder, pdf);
        List<String> events = new ArrayList<>();
        SignatureInteractorImpl sign = new SignatureInteractorImpl();
        // The callback records the id of the first attachment file on creation, and a marker on
        // deletion, so their order can be compared.
        sign.init(file, new SignatureInteractor.OnSignatureCallback() {
            @Override
            public void onAttachmentsCreated(List<BinderReference> list) {
                events.add("created " + list.get(0).getFiles().get(0).getId());
            }

            @Override
            public void onAttachmentsUpdated(List<BinderReference> list) {
            }

            @Override
            public void onAttachmentsDeleted(List<BinderReference> list) {
                events.add("deleted");
            }
        });
        Outcome<List<BinderReference>> listed = new Outcome<>();
        sign.subscribeReferences(listed);
        // Before any reply is attached, the reference list is empty, not null.
        assertEquals(0, listed.value.size());

        Outcome<Void> done = new Outcome<>();
        sign.createReplyReference(file, pdf, done);
        // A file written to disk is uploaded under the display name "Receipt". It is listed
        // second, after the PDF already in the binder.
        sign.createReplyReference(file, FileImportInteractorImplTest.write(RuntimeEnvironment.getApplication(), "receipt.txt", "paid"), "Receipt", done);
        sign.subscribeReferences(listed);
        assertEquals(2, listed.value.size());
        assertEquals("Receipt", ((BinderFile) listed.value.get(1).getFiles().get(0)).getName());

        // The PDF reply, the first listed, is removed, which leaves one reference.
        sign.deleteReferences(file, List.of(listed.value.get(0)), done);
        assertEquals("done", done.result);
        sign.subscribeReferences(listed);
        assertEquals(1, listed.value.size());
        // A path with no file behind it fails with 404.
        sign.createReplyReference(file, "/no/such/file", null, done);
        assertEquals("error 404", done.result);
        // The failed attachment adds no event, so the events are the two creations in order and
        // then the one deletion.
        assertEquals(List.of("created " + pdf.getId(), "created " + listed.value.get(0).getFiles().get(0).getId(), "deleted"), events);
    }
}
