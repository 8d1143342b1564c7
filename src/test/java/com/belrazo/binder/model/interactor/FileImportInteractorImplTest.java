/*
 * Robolectric tests for FileImportInteractorImpl uploading into a fresh binder, watched in two
 * ways: through the callback each call takes, and through a BinderFileFolderInteractorImpl
 * subscription that records created, updated and deleted events into a list. setUp signs in a
 * random new user, initialises both interactors on the same binder and subscribes before any test
 * runs, so each test starts with an empty event log. Uploads are queued in FileUploadingMgr and
 * finish only when the main looper is idled; the tests rely on this to check state before and
 * after. Public static helpers let other tests sign in an importer and wait for a created file.
 */
package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.interactor.LoginInteractorImplTest.Outcome;
import com.belrazo.binder.ui.page.image.ImagePageContainerTest;
import com.belrazo.binder.ui.page.pdf.PdfPageContainerTest;
import com.belrazo.example.ExampleApp;
import com.belrazo.isdk.impl.FileUploadingMgr;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class FileImportInteractorImplTest {
    /** The profile singleton keeps the SDK it was built with; the next test's sign-in starts a new one. */
    @After
    public void releaseProfile() {
        MyProfileInteractorImpl.getInstance().release();
    }

    /** What the binder's file subscription reports: "created", "status/progress", "deleted". */
    private final List<String> events = new ArrayList<>();
    /**
     * Holds the first file of the latest creation event; the cancel test passes it to
     * cancelUploadingFile before the looper runs, so the creation event must already have fired by
     * then.
     */
    private BinderFile created;
    private Application app;
    private BinderObject binder;
    private FileImportInteractorImpl files;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A random address means each test registers and signs in a distinct user.
        ExampleApp.signIn(app, UUID.randomUUID() + "@example.com", "Uma", "Upload", "pw");
        // A random binder id means no files from an earlier test show up in this subscription.
        binder = new BinderObject("binder-" + UUID.randomUUID());
        files = new FileImportInteractorImpl();
        files.init(binder);
        BinderFileFolderInteractorImpl folders = new BinderFileFolderInteractorImpl();
        folders.init(binder, new BinderFileFolderInteractor.OnBinderFileFolderCallback() {
            @Override
            public void onBinderFilesCreated(List<BinderFile> list) {
                created = list.get(0);
                events.add("created");
            }

            @Override
            public void onBinderFilesUpdated(List<BinderFile> list) {
                // An update is recorded as convert status, a slash, then upload progress, for
                // example "10/40.0".
                events.add(list.get(0).getConvertStatus() + "/" + list.get(0).getFileUploadProgress());
            }

            @Override
            public void onBinderFilesDeleted(List<BinderFile> list) {
                events.add("deleted");
            }
        }, null);
        // The subscription has to be in place before any upload, so that "created" is the first
        // event recorded.
        folders.subscribeSubFiles(null, new Outcome<>());
    }

    /**
     * ISO_8859_1 writes each char as a single byte, so the file's length equals the string's
     * length; for example, 160 * 1024 chars give 163840 bytes.
     */
    static String write(Application app, String name, String content) throws IOException {
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
        return file.getAbsolutePath();
    }

    /** Signs in and gives an importer of files into a new binder. */
    public static FileImportInteractorImpl importer(String email) {
        ExampleApp.signIn(RuntimeEnvironment.getApplication(), email, "Page", "Viewer", "secret");
        FileImportInteractorImpl files = new FileImportInteractorImpl();
        files.init(new BinderObject("binder-" + UUID.randomUUID()));
        return files;
    }

    /** The file a creation makes, once the core has answered it. */
    public static BinderFile made(Consumer<Interactor.Callback<BinderFile>> create) {
        Outcome<BinderFile> made = new Outcome<>();
        create.accept(made);
        // Idling runs the queued main-looper work so the creation has answered before it is
        // checked, and a failed creation fails the calling test here.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("done", made.result);
        return made.value;
    }

    private static String size(BinderPage page) {
        // Formats a page as width x height, for example "320x240".
        return page.getWidth() + "x" + page.getHeight();
    }

    @Test
    public void anUploadReportsTheShareOfItsBytesSentThenArrivesAsAFile() throws IOException {
        Outcome<BinderFile> uploaded = new Outcome<>();
        // The content is 160 KiB of NUL chars, which becomes a 163840-byte file on disk.
        files.uploadResourceFile(null, null, write(app, "logs.zip", new String(new char[160 * 1024])), "logs.zip", false, null, uploaded);
        // Before the looper runs, nothing has answered and the upload is still waiting in the
        // manager's queue.
        assertNull(uploaded.result);
        assertFalse(FileUploadingMgr.INSTANCE.isEmpty());

        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("done", uploaded.result);
        assertEquals("logs.zip", uploaded.value.getName());
        // Progress 40.0 and 80.0 correspond to 65536 and 131072 of the 163840 bytes; the status
        // changes from 10 to 30 only after all the bytes have been sent.
        assertEquals(Arrays.asList("created", "10/40.0", "10/80.0", "10/100.0", "30/100.0"), events);
        assertTrue(FileUploadingMgr.INSTANCE.isEmpty());
    }

    @Test
    public void pagesAreCountedAndSizedFromTheirContent() throws Exception {
        // The PDF helper's document is expected to give two pages sized 200x100 and 100x300, taken
        // from its content.
        String report = PdfPageContainerTest.pdf("report.pdf");
        String photo = ImagePageContainerTest.png(320, 240);
        BinderFile pdf = made(done -> files.uploadResourceFile(null, null, report, "report.pdf", false, null, done));
        List<BinderPage> pages = pdf.getPages();
        assertEquals(Arrays.asList("200x100", "100x300"), Arrays.asList(size(pages.get(0)), size(pages.get(1))));
        assertEquals("application/pdf", pages.get(1).getContentType());

        // The stored page size, 320x240, is the size of the generated PNG itself.
        BinderFile image = made(done -> files.createImageFile(null, null, photo, "photo.png", 0, 0, null, null, false, null, done));
        assertEquals("320x240", size(image.getFirstPage()));

        Outcome<BinderFile> torn = new Outcome<>();
        // The bytes begin like a PDF header but are not a whole document; the upload still reaches
        // 100.0, and the status ends at 40 instead of 30 before the call fails with 415.
        files.uploadResourceFile(null, null, write(app, "torn.pdf", "%PDF-1.4 torn"), "torn.pdf", false, null, torn);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("error 415", torn.result);
        assertEquals("40/100.0", events.get(events.size() - 1));
    }

    @Test
    public void anUploadCancelledInFlightNeverArrives() throws IOException {
        Outcome<BinderFile> uploaded = new Outcome<>();
        // The cancel is issued before the looper runs, so none of this upload has been processed
        // when it is withdrawn.
        files.uploadResourceFile(null, null, PdfPageContainerTest.pdf("big.pdf"), "big.pdf", false, null, uploaded);
        Outcome<Void> cancelled = new Outcome<>();
        files.cancelUploadingFile(created, cancelled);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("done", cancelled.result);
        // The cancelled upload's own callback gets 400, and no update event appears between
        // "created" and "deleted".
        assertEquals("error 400", uploaded.result);
        assertEquals(Arrays.asList("created", "deleted"), events);
        assertTrue(FileUploadingMgr.INSTANCE.isEmpty());
        Outcome<Void> again = new Outcome<>();
        // A second cancel of the same file answers 404 at once, with no looper idling needed.
        files.cancelUploadingFile(created, again);
        assertEquals("error 404", again.result);
    }

    @Test
    public void aContentUriUploadPassesTheFilterAndCarriesTheCustomInfo() {
        Uri uri = Uri.parse("content://photos/beach.png");
        // The shadow content resolver serves these three bytes for the beach URI; tool.exe is
        // never registered.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        List<String> filtered = new ArrayList<>();
        // The filter sees each piece of content by its extension; handle(false) for "exe" turns
        // that upload away with 403.
        files.setChatContentFilteredListener((content, filter) -> {
            filtered.add(content.getExtension());
            filter.handle(!"exe".equals(content.getExtension()));
        });
        // The custom-info callback hands its JSON string to the receiver, and that string is
        // stored on the uploaded file.
        files.setCustomChatContentCallback(null, (b, content, receiver) -> receiver.onCustomInfo("{\"geo\":1}"));

        Outcome<BinderFile> refused = new Outcome<>();
        files.uploadResourceFile(null, null, Uri.parse("content://apps/tool.exe"), "tool.exe", false, null, refused);
        Outcome<BinderFile> uploaded = new Outcome<>();
        files.uploadResourceFile(null, null, uri, "beach.png", false, null, uploaded);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("error 403", refused.result);
        assertEquals("done", uploaded.result);
        assertEquals("{\"geo\":1}", uploaded.value.getCustomInfo());
        assertEquals(10, uploaded.value.getFirstPage().getType());
        // The original resource's length, 3, is the number of bytes registered for the URI.
        assertEquals(3, uploaded.value.getOriginalResource().getContentLength());
    }
}
