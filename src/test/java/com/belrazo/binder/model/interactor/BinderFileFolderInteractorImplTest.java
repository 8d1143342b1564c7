/*
 * Exercises the binder file and folder interactor with a freshly signed-in user and a new binder
 * id for every test. setUp registers a callback that turns each folder-created, file-created and
 * file-deleted notification into a string in events, so tests can check which listings heard of a
 * change. Folders are made through the interactor under test and whiteboard files through the
 * file-import interactor. Each result is read from an Outcome as soon as the call returns, and
 * whiteboard creation also drains the main looper first.
 */
package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.interactor.LoginInteractorImplTest.Outcome;
import com.belrazo.example.ExampleApp;
import com.belrazo.isdk.core.CoreServer;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BinderFileFolderInteractorImplTest {
    /** The profile singleton keeps the SDK it was built with; the next test's sign-in starts a new one. */
    @After
    public void releaseProfile() {
        MyProfileInteractorImpl.getInstance().release();
    }

    /**
     * Strings in the order the callbacks fire. Only the first element of each list is recorded, so
     * a batch of several entities shows up as one entry.
     */
    private final List<String> events = new ArrayList<>();
    private BinderObject binder;
    private BinderFileFolderInteractorImpl folders;

    @Before
    public void setUp() {
        // A random address per run gives each test its own account, so folders and files from
        // earlier tests are never listed.
        ExampleApp.signIn(RuntimeEnvironment.getApplication(), UUID.randomUUID() + "@example.com", "Fay", "Files", "pw");
        binder = new BinderObject("binder-" + UUID.randomUUID());
        folders = new BinderFileFolderInteractorImpl();
        // The callback is attached once here and serves every subscribe call made later in the
        // test.
        folders.init(binder, new BinderFileFolderInteractor.OnBinderFileFolderCallback() {
            @Override
            public void onBinderFoldersCreated(List<BinderFolder> list) {
                events.add("folder created " + list.get(0).getName());
            }

            @Override
            public void onBinderFilesCreated(List<BinderFile> list) {
                events.add("file created " + list.get(0).getName());
            }

            @Override
            public void onBinderFilesDeleted(List<BinderFile> list) {
                events.add("file deleted " + list.get(0).getId());
            }
        }, null);
    }

    /**
     * Returns the folder from the Outcome, or null if the call reported an error, because onError
     * leaves value untouched.
     */
    private BinderFolder createFolder(String name, BinderFolder parent) {
        Outcome<BinderFolder> created = new Outcome<>();
        folders.createFolder(name, parent, created);
        return created.value;
    }

    private BinderFile createWhiteboard(BinderFolder folder, String name) {
        FileImportInteractorImpl files = new FileImportInteractorImpl();
        files.init(binder);
        Outcome<BinderFile> created = new Outcome<>();
        // Makes a whiteboard in the given folder, or at the binder's top level when folder is
        // null. The test then expects a file with exactly one page.
        files.createWhiteboardFile(folder, 0, 0, name, false, null, created);
        // Runs the tasks queued on the main looper so that created.value is set before it is read.
        // Without this the helper could return null.
        shadowOf(Looper.getMainLooper()).idle();
        return created.value;
    }

    /**
     * Treats every element that is not a BinderFolder as a BinderFile, so any other type would
     * throw ClassCastException.
     */
    private static List<String> names(List<?> entities) {
        List<String> names = new ArrayList<>();
        for (Object e : entities) {
            names.add(e instanceof BinderFolder ? ((BinderFolder) e).getName() : ((BinderFile) e).getName());
        }
        return names;
    }

    @Test
    public void foldersAndFilesAreCreatedListedRenamedMovedCopiedAndDeleted() {
        Outcome<List<BinderFolder>> top = new Outcome<>();
        folders.subscribeSubFolders(null, top);
        // A new binder has no top-level folders, so the first subscription delivers an empty list
        // rather than null.
        assertEquals(Collections.emptyList(), top.value);

        BinderFolder plans = createFolder("Plans", null);
        BinderFolder drafts = createFolder("Drafts", plans);
        // The top level's listing hears only of its own folders.
        assertEquals(Arrays.asList("folder created Plans"), events);
        // The child's parent is a separate object from plans, so the test compares ids rather than
        // references.
        assertEquals(plans.getId(), drafts.getParent().getId());
        Outcome<List<BinderFolder>> sub = new Outcome<>();
        folders.subscribeSubFolders(plans, sub);
        assertEquals(Arrays.asList("Drafts"), names(sub.value));
        // retrieveSubFolders(null) returns the top level synchronously and lists Plans but not
        // Drafts, which is nested inside it.
        assertEquals(Arrays.asList("Plans"), names(folders.retrieveSubFolders(null)));

        Outcome<Void> renamed = new Outcome<>();
        folders.renameFolder(drafts, "Sketches", renamed);
        // The rename is visible on the same drafts instance, so the interactor updates the entity
        // that was passed in.
        assertEquals("Sketches", drafts.getName());

        BinderFile board = createWhiteboard(null, "board");
        assertEquals(1, board.getPageCount());
        Outcome<List<BinderFile>> rootFiles = new Outcome<>();
        folders.subscribeSubFiles(null, rootFiles);
        assertEquals(Arrays.asList("board"), names(rootFiles.value));

        folders.renameFile(board, "board v2", new Outcome<>());
        Outcome<List<BinderFile>> copies = new Outcome<>();
        // Copies board into plans inside the same binder under the new name "copy". The copy keeps
        // the page count, and the source keeps the name set by renameFile.
        folders.copyFiles(Arrays.asList(board), binder.getObjectId(), plans, Arrays.asList("copy"), true, false, null, copies);
        assertEquals(1, copies.value.get(0).getPageCount());
        assertTrue(copies.value.get(0).isInFolder(plans));
        assertEquals("board v2", board.getName());

        Outcome<Void> moved = new Outcome<>();
        folders.moveFiles(Arrays.asList(board), null, drafts, null, moved);
        assertEquals("done", moved.result);
        assertTrue(board.isInFolder(drafts));
        // board is now under drafts, a sub-folder of plans, so plans' direct files are just the
        // copy.
        assertEquals(Arrays.asList("copy"), names(plans.getSubFiles()));

        final String[] link = new String[1];
        folders.requestPublicViewUrl(board, new OnRequestPublicViewUrlCallback() {
            @Override
            public void onRequestPublicViewUrlSuccess(String url, String pictureUrl, String downloadUrl) {
                link[0] = url;
            }

            @Override
            public void onRequestPublicViewUrlFailed(int code, String message) {
                link[0] = "error " + code;
            }
        });
        // The callback runs before requestPublicViewUrl returns, so link[0] is already set. On
        // failure it holds "error <code>" and becomes the assertion message.
        assertTrue(link[0], link[0].startsWith("https://localhost/view/"));

        BinderFile copy = copies.value.get(0);
        // The plans listing is subscribed before the delete, and the following assertion expects
        // the deletion to appear in events.
        folders.subscribeSubFiles(plans, new Outcome<>());
        Outcome<Void> deleted = new Outcome<>();
        folders.deleteFiles(Arrays.asList(copy), deleted);
        assertEquals("done", deleted.result);
        assertTrue(events.contains("file deleted " + copy.getId()));
        // Once the only file is deleted, plans' direct file list is empty rather than null.
        assertTrue(plans.getSubFiles().isEmpty());

        // The folder's listing hears only of its own files, not of those in its sub-folders.
        events.clear();
        // The subscription to plans made earlier is still active. Only the file created directly
        // in plans is expected to reach events.
        createWhiteboard(drafts, "sketch");
        createWhiteboard(plans, "plan");
        assertEquals(Arrays.asList("file created plan"), events);
    }

    @Test
    public void filesAreReorderedMadeFromPagesAndEmailed() throws Exception {
        BinderFile first = createWhiteboard(null, "first");
        BinderFile second = createWhiteboard(null, "second");
        // Moving second onto first puts second in front of it: the top-level order goes from
        // first, second to second, first.
        folders.moveFile(second, first, new Outcome<>());
        Outcome<List<BinderFile>> top = new Outcome<>();
        folders.subscribeSubFiles(null, top);
        assertEquals(Arrays.asList("second", "first"), names(top.value));

        BinderFolder plans = createFolder("Plans", null);
        Outcome<Void> made = new Outcome<>();
        // Builds a new file in plans from the first page of each whiteboard, so it holds two
        // pages.
        folders.createFile(Arrays.asList(first.getFirstPage(), second.getFirstPage()), "both", plans, made);
        Outcome<List<BinderFile>> inPlans = new Outcome<>();
        folders.subscribeSubFiles(plans, inPlans);
        assertEquals(Arrays.asList("both"), names(inPlans.value));
        assertEquals(2, inPlans.value.get(0).getPageCount());
        // two first pages, numbered anew in the new file
        List<BinderPage> pages = inPlans.value.get(0).getPages();
        assertEquals(Arrays.asList(1, 2), Arrays.asList(pages.get(0).getPageNumber(), pages.get(1).getPageNumber()));

        Outcome<Void> emailed = new Outcome<>();
        // The request is recorded on the server under the binder's id in the public_view_emails
        // collection. The test reads back the first such record.
        folders.emailPublicViewUrl(null, Arrays.asList(first), null, Arrays.asList("sam@example.com"), "have a look", emailed);
        assertEquals("done", emailed.result);
        CoreServer server = CoreServer.getInstance();
        JSONObject email = server.get(binder.getObjectId(), server.items(binder.getObjectId(), "public_view_emails").get(0));
        assertEquals("sam@example.com", email.getJSONArray("emails").getString(0));
        assertTrue(email.getString("url"), email.getString("url").startsWith("https://localhost/view/"));
    }

    @Test
    public void aFolderWithContentIsDeletedOnlyRecursively() {
        BinderFolder plans = createFolder("Plans", null);
        createWhiteboard(plans, "inside");

        Outcome<Void> refused = new Outcome<>();
        // Without the recursive flag, a folder that still holds a file is refused with 409 and its
        // content is kept.
        folders.deleteFolder(plans, false, refused);
        assertEquals("error 409", refused.result);
        assertFalse(plans.isEmpty());

        Outcome<Void> deleted = new Outcome<>();
        // With the recursive flag the same folder is deleted along with its file, leaving the top
        // level with no folders.
        folders.deleteFolder(plans, true, deleted);
        assertEquals("done", deleted.result);
        assertTrue(folders.retrieveSubFolders(null).isEmpty());
    }
}
