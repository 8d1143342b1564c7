/*
 * Checks that the media page shows an audio page's cover, and that pressing play on an audio page
 * and then on a video page posts one CoreEvent each on the default EventBus. Host collects those
 * events. media writes files whose contents name them, and read lets assertions recognise a path
 * by its content. The host is registered before any click and unregistered in a finally block,
 * because the default bus is shared by every test in the process.
 */
package com.belrazo.binder.ui.page.media;

import static com.belrazo.binder.model.interactor.FileImportInteractorImplTest.importer;
import static com.belrazo.binder.model.interactor.FileImportInteractorImplTest.made;
import static com.belrazo.binder.ui.page.image.ImagePageContainerTest.open;
import static com.belrazo.binder.ui.page.image.ImagePageContainerTest.png;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.ImageView;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.interactor.FileImportInteractorImpl;
import com.belrazo.binder.ui.eventbus.CoreEvent;
import com.belrazo.core.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MediaPageContainerTest {

    /** What the host app hears on the default EventBus. */
    public static class Host {
        /**
         * Events are appended in posting order, so index 0 holds the first play pressed.
         */
        final List<CoreEvent> events = new ArrayList<>();

        @Subscribe
        public void onEvent(CoreEvent event) {
            events.add(event);
        }
    }

    /** A media file whose bytes are its name. */
    static String media(String name) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // The file's content equals its name: "memo.m4a" holds the 8 UTF-8 bytes of that text. An
        // existing file of that name is overwritten.
        Files.write(file.toPath(), name.getBytes(StandardCharsets.UTF_8));
        return file.getAbsolutePath();
    }

    static String read(String path) throws IOException {
        // Pairs with media: decoding the same UTF-8 bytes gives back the name, so a test can tell
        // which media file an event's path refers to without depending on the path itself.
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void playAsksTheHostToPlayTheAudioOrVideo() throws Exception {
        Host host = new Host();
        EventBus.getDefault().register(host);
        try {
            FileImportInteractorImpl files = importer("media-page@example.com");
            String memo = media("memo.m4a");
            // The cover image is 40 x 30 pixels, and its path is passed to the importer as the
            // audio page's cover.
            String cover = png(40, 30);
            BinderPage audio = made(done -> files.createAudioFile(null, memo, "memo.m4a", 0, 0, cover, null, 5000, false, null, done)).getFirstPage();
            MediaPageContainer audioView = open(new MediaPageContainer(RuntimeEnvironment.getApplication()), audio);
            // A non-null drawable shows the cover was loaded into the page's background view.
            assertNotNull(((ImageView) audioView.findViewById(R.id.background)).getDrawable());
            audioView.findViewById(R.id.btn_play).performClick();

            String launch = media("launch.mp4");
            BinderPage video = made(done -> files.createVideoFile(null, null, null, launch, "launch.mp4", 5, 0, 0, null, null, 0, false, false, null, done)).getFirstPage();
            // The test expects the audio page's type to be 40 and the video page's type to be 30.
            assertEquals(Arrays.asList(40, 30), Arrays.asList(audio.getType(), video.getType()));
            open(new MediaPageContainer(RuntimeEnvironment.getApplication()), video).findViewById(R.id.btn_play).performClick();

            // Exactly two events means each click posted once, and creating the pages posted no
            // CoreEvent that reached the host.
            assertEquals(2, host.events.size());
            // The audio event carries the file path as a plain String. The video event carries a
            // Map with "url" and "fileName" instead.
            assertEquals(503, host.events.get(0).getCode());
            assertEquals("memo.m4a", read((String) host.events.get(0).getData()));
            assertEquals(502, host.events.get(1).getCode());
            Map<?, ?> played = (Map<?, ?>) host.events.get(1).getData();
            assertEquals("launch.mp4", read((String) played.get("url")));
            assertEquals("launch.mp4", played.get("fileName"));
        } finally {
            EventBus.getDefault().unregister(host);
        }
    }
}
