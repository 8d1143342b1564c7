/*
 * Uploads a small PNG into a fresh binder through FileImportInteractorImpl, then downloads it as a
 * resource, with annotations, and as the first page's background, thumbnail and vector. Events
 * turns each listener callback into a string in arrival order and keeps the completed path, so the
 * test can assert the exact sequence and compare the saved bytes with the source file. Signing in
 * comes first in the test, and the After hook releases the profile singleton so each test gets its
 * own.
 */
package com.belrazo.binder.model.entity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.belrazo.binder.model.interactor.FileImportInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.page.image.ImagePageContainerTest;
import com.belrazo.example.ExampleApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class BinderResourceTest {
    /** The profile singleton keeps the SDK it was built with; the next test's sign-in starts a new one. */
    @After
    public void releaseProfile() {
        MyProfileInteractorImpl.getInstance().release();
    }


    /** Records the download events: "progress total", "done", "error code". */
    static class Events implements EntityBase.OnDownloadListener {
        /**
         * These entries are kept in arrival order, so an assertion can require, for example,
         * exactly one progress entry followed by done.
         */
        final List<String> events = new ArrayList<>();
        /**
         * This holds the path from the last onComplete and stays null if no download completed.
         */
        String path;

        @Override
        public void onProgressUpdate(String requestId, long completed, long total) {
            events.add("progress " + completed + "/" + total);
        }

        @Override
        public void onComplete(String requestId, String filePath) {
            path = filePath;
            events.add("done");
        }

        @Override
        public void onError(String requestId, int errorCode, String message) {
            events.add("error " + errorCode);
        }
    }

    @Test
    public void anUploadedFileAndItsImagePageDownloadToLocalPaths() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A random email gives each run its own account.
        ExampleApp.signIn(app, UUID.randomUUID() + "@example.com", "Dan", "Download", "pw");
        BinderObject binder = new BinderObject("binder-" + UUID.randomUUID());
        File local = new File(ImagePageContainerTest.png(2, 1));
        byte[] bytes = Files.readAllBytes(local.toPath());
        FileImportInteractorImpl files = new FileImportInteractorImpl();
        files.init(binder);
        BinderFile[] uploaded = new BinderFile[1];
        // The callback stores the file in a one-element array because an anonymous class cannot
        // assign a local variable, and onError ignores failures, so a failed upload only shows up
        // when uploaded[0] is read.
        files.uploadResourceFile(null, null, local.getAbsolutePath(), "dot.png", false, null, new Interactor.Callback<BinderFile>() {
            @Override
            public void onCompleted(BinderFile file) {
                uploaded[0] = file;
            }

            @Override
            public void onError(int errorCode, String message) {
            }
        });
        // Idling the main looper runs the posted upload callback before uploaded[0] is read.
        shadowOf(Looper.getMainLooper()).idle();

        BinderResource resource = uploaded[0].getOriginalResource();
        Events download = new Events();
        resource.download(download);
        // A single progress entry whose completed count equals the file length means the whole
        // file arrived in one step before done.
        assertEquals(Arrays.asList("progress " + bytes.length + "/" + bytes.length, "done"), download.events);
        assertArrayEquals(bytes, Files.readAllBytes(new File(download.path).toPath()));
        // After downloading, the resource reports the same local path the listener received.
        assertEquals(download.path, resource.getPath());
        Events annotated = new Events();
        resource.downloadWithAnnotation(annotated);
        assertArrayEquals(bytes, Files.readAllBytes(new File(annotated.path).toPath()));

        BinderPage page = uploaded[0].getFirstPage();
        Events background = new Events();
        page.downloadBackgroundPath(background);
        assertArrayEquals(bytes, Files.readAllBytes(new File(background.path).toPath()));
        Events thumbnail = new Events();
        page.downloadThumbnailPath(thumbnail);
        // The thumbnail is decoded rather than compared byte by byte, and only its width is
        // checked.
        assertEquals(2, ImageIO.read(new File(thumbnail.path)).getWidth());
        Events vector = new Events();
        page.downloadVectorPath(vector);
        // The vector download ends in error 404 with no progress entry before it.
        assertEquals(Arrays.asList("error 404"), vector.events);
    }
}
