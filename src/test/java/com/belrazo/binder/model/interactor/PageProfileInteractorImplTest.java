/*
 * Checks PageProfileInteractorImpl on the first page of a whiteboard file that
 * FileImportInteractorImpl creates in a fresh binder. The first test drives page elements,
 * position comments, rotate and rename events, page tags, the editor lock, signees and a signature
 * field. Its callback turns each event into a string in a list, which is compared whole. The
 * second test assigns, drafts, signs and unassigns a signature field, then edits, deletes and
 * re-creates comments, including one with voice media. Calls whose results come through the main
 * looper are followed by idling that looper before anything is read.
 */
package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.model.entity.BinderPositionComment;
import com.belrazo.binder.model.entity.BinderSignatureElement;
import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.interactor.LoginInteractorImplTest.Outcome;
import com.belrazo.example.ExampleApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class PageProfileInteractorImplTest {
    /** The profile singleton keeps the SDK it was built with; the next test's sign-in starts a new one. */
    @After
    public void releaseProfile() {
        // JUnit runs @After methods even when a test fails, so a failing test still does not leave
        // its SDK to the next one.
        MyProfileInteractorImpl.getInstance().release();
    }


    @Test
    public void aPageKeepsItsElementsCommentsTagsLockAndSignees() {
        // A random email gives each test its own new account.
        ExampleApp.signIn(RuntimeEnvironment.getApplication(), UUID.randomUUID() + "@example.com", "Pia", "Page", "pw");
        BinderObject binder = new BinderObject("binder-" + UUID.randomUUID());
        FileImportInteractorImpl files = new FileImportInteractorImpl();
        files.init(binder);
        Outcome<BinderFile> board = new Outcome<>();
        files.createWhiteboardFile(null, 0, 0, "board", false, null, board);
        // The whiteboard file is delivered through the main looper, so the looper is idled before
        // board.value is read.
        shadowOf(Looper.getMainLooper()).idle();
        BinderPage page = board.value.getFirstPage();
        List<String> events = new ArrayList<>();
        PageProfileInteractorImpl profile = new PageProfileInteractorImpl();
        // onPageUpdated reads the page's name and rotation when the event fires, so each entry
        // records the state just after the change.
        profile.init(page, new PageProfileInteractor.OnBinderPageCallback() {
            @Override
            public void onPageElementsCreated(List<BinderPageElement> elements) {
                events.add("created " + elements.get(0).getSvgTag());
            }

            @Override
            public void onPageElementsDeleted(List<BinderPageElement> elements) {
                events.add("deleted");
            }

            @Override
            public void onPageUpdated() {
                events.add("updated " + page.getName() + " " + page.getRotation());
            }
        });

        Outcome<List<BinderPageElement>> elements = new Outcome<>();
        profile.subscribeElements(elements);
        // Subscribing on a new page delivers an empty element list rather than null.
        assertEquals(Collections.emptyList(), elements.value);
        Outcome<BinderPageElement> line = new Outcome<>();
        profile.createElement("<line/>", 1, line, false);
        // The update changes the same object held in line.value, which is why its tag is read from
        // there.
        profile.updateElement(line.value, "<line x1=\"2\"/>", new Outcome<>());
        assertEquals("<line x1=\"2\"/>", line.value.getSvgTag());
        profile.subscribeElements(elements);
        // Subscribing again lists the one existing element, compared by id.
        assertEquals(Arrays.asList(line.value.getId()), Arrays.asList(elements.value.get(0).getId()));
        profile.deleteElement(line.value, new Outcome<>());
        // No entry is added for the update, because the callback overrides only creation, deletion
        // and page updates.
        assertEquals(Arrays.asList("created <line/>", "deleted"), events);
        assertEquals(0, page.getElementCount());

        Outcome<BinderPositionComment> pin = new Outcome<>();
        profile.createPositionComment(30, 40, "here", null, null, 0, null, null, null, pin);
        // The arguments 30 and 40 are the pin's x and y, and the y reads back as 40.
        assertEquals(40, pin.value.getY());
        assertEquals(1, page.getPositionCommentCount());

        // The page's subscriber hears of a rotate and a rename.
        profile.subscribe();
        // Rotating by 450 is reported as 90, since 450 − 360 = 90. The first event still shows the
        // name "board" because the rename comes after it.
        profile.rotate(450, new Outcome<>());
        profile.rename("cover", new Outcome<>());
        // Entries from index 2 on are compared, because the first two are the element create and
        // delete events.
        assertEquals(Arrays.asList("updated board 90", "updated cover 90"), events.subList(2, events.size()));
        profile.updatePageTag(page, "color", "blue", new Outcome<>());
        assertEquals(90, page.getRotation());
        assertEquals("cover", page.getName());
        assertEquals("blue", page.getPageTags().get("color"));

        Outcome<Void> locked = new Outcome<>();
        profile.requestPageEditor(locked);
        // With only one user on the page, the editor lock is granted.
        assertEquals("done", locked.result);

        Outcome<BinderSignee> signee = new Outcome<>();
        profile.createSignee("sam@example.com", signee);
        Outcome<BinderSignee> again = new Outcome<>();
        profile.createSignee("sam@example.com", again);
        // Creating a signee for an email that already has one returns the existing signee, with
        // the same id, instead of a duplicate.
        assertEquals(signee.value.getId(), again.value.getId());
        // A signee made from a binder member has that member as its actor, and is found again by it.
        BinderMember me = pin.value.getCommenter();
        Outcome<BinderSignee> mine = new Outcome<>();
        profile.createSignee(me, mine);
        assertEquals(me.getUserId(), mine.value.getActor().getUserId());
        Outcome<BinderSignee> mineAgain = new Outcome<>();
        profile.createSignee(me, mineAgain);
        assertEquals(mine.value.getId(), mineAgain.value.getId());
        Outcome<BinderPageElement> field = new Outcome<>();
        // The signature field counts as a page element, so the count goes from 0, after the
        // earlier delete, to 1.
        profile.createSignatureElement("<rect/>", 60, field);
        assertEquals(1, page.getElementCount());
    }

    @Test
    public void aSignatureFieldIsAssignedSignedDraftedAndUnassignedAndACommentIsEditedAndDeleted() throws Exception {
        ExampleApp.signIn(RuntimeEnvironment.getApplication(), UUID.randomUUID() + "@example.com", "Sid", "Sign", "pw");
        FileImportInteractorImpl files = new FileImportInteractorImpl();
        files.init(new BinderObject("binder-" + UUID.randomUUID()));
        Outcome<BinderFile> board = new Outcome<>();
        files.createWhiteboardFile(null, 0, 0, "form", false, null, board);
        shadowOf(Looper.getMainLooper()).idle();
        BinderPage page = board.value.getFirstPage();
        PageProfileInteractorImpl profile = new PageProfileInteractorImpl();
        // A null callback is accepted when no events are needed.
        profile.init(page, null);

        Outcome<BinderPageElement> created = new Outcome<>();
        profile.createSignatureElement("<rect/>", 60, created);
        // createSignatureElement delivers a BinderSignatureElement, so the cast holds.
        BinderSignatureElement field = (BinderSignatureElement) created.value;
        Outcome<BinderSignee> signee = new Outcome<>();
        profile.createSignee("sue@example.com", signee);
        // The same outcome is reused for every call, so a later "done" check covers only the most
        // recent call.
        Outcome<Void> done = new Outcome<>();
        // Assignment is visible from both sides: the field names the signee, and the signee counts
        // one element.
        profile.assignSignatureElementTo(field, signee.value, done);
        assertEquals(signee.value.getId(), field.getSignee().getId());
        assertEquals(1, signee.value.getElementCount());
        profile.updateDraftValue(field, "Sue", null, done);
        assertEquals("Sue", field.getDraftValue());
        field.setLocalSigned(true);
        profile.signElement(field, "<rect signed=\"1\"/>", null, null, done);
        assertTrue(field.isSigned());
        assertEquals("<rect signed=\"1\"/>", field.getSvgTag());
        // The image a field is signed with is uploaded as the field's resource.
        File image = File.createTempFile("signature", ".png");
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        // The image file is uploaded as a resource of the field under the name "sue.png". Its
        // local path must hold the same three bytes that were written.
        profile.signElement(field, "<image href=\"sue.png\"/>", "sue.png", image.getPath(), done);
        assertTrue(field.hasResource("sue.png"));
        Outcome<String> path = new Outcome<>();
        field.fetchResourcePath("sue.png", path);
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(Paths.get(path.value)));
        // Unassigning clears both sides again: the field has no signee and the signee counts zero
        // elements.
        profile.unassignSignatureElement(field, done);
        assertNull(field.getSignee());
        assertEquals(0, signee.value.getElementCount());
        assertEquals("done", done.result);

        Outcome<BinderComment> comment = new Outcome<>();
        // The misspelt text is then corrected, and an edited comment reports isModified.
        profile.createComment("frist", null, null, null, 0, comment);
        profile.updateComment(comment.value, "first", null, null, done);
        assertEquals("first", comment.value.getText());
        assertTrue(comment.value.isModified());
        profile.deleteComment(comment.value, done);
        assertEquals(0, page.getCommentCount());
        assertEquals("done", done.result);

        // A voice comment is listed with its media, which downloads.
        File voice = File.createTempFile("voice", ".m4a");
        Files.write(voice.toPath(), new byte[]{7, 8, 9});
        Outcome<BinderComment> spoken = new Outcome<>();
        // A voice comment has no text, only a media path and 1500 as its duration. The listed
        // comment reports a duration of 2000.
        profile.createComment(null, null, null, voice.getPath(), 1500, spoken);
        // Index 0 is the voice comment, because the earlier text comment was deleted and the count
        // was 0.
        BinderComment listed = page.getComments().get(0);
        assertEquals(spoken.value.getId(), listed.getId());
        assertTrue(listed.hasMedia());
        assertEquals(2000, listed.getMediaDuration());
        String[] media = new String[1];
        listed.downloadMediaPath(new BinderComment.OnDownloadListener() {
            @Override
            public void onComplete(String requestId, String filePath) {
                media[0] = filePath;
            }
        });
        // The download completes through the main looper, so media[0] is only set after idling it.
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new byte[]{7, 8, 9}, Files.readAllBytes(Paths.get(media[0])));
    }
}
