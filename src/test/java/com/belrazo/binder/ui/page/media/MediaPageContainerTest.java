package com.belrazo.binder.ui.page.media;

import static com.belrazo.binder.ui.page.image.ImagePageContainerTest.open;
import static com.belrazo.binder.ui.page.image.ImagePageContainerTest.page;
import static com.belrazo.binder.ui.page.image.ImagePageContainerTest.png;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.ImageView;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.ui.eventbus.CoreEvent;
import com.belrazo.core.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MediaPageContainerTest {

    /** What the host app hears on the default EventBus. */
    public static class Host {
        final List<CoreEvent> events = new ArrayList<>();

        @Subscribe
        public void onEvent(CoreEvent event) {
            events.add(event);
        }
    }

    @Test
    public void playAsksTheHostToPlayTheAudioOrVideo() throws Exception {
        Host host = new Host();
        EventBus.getDefault().register(host);
        try {
            BinderPage audio = page("audio-page@example.com", "page_type", 40, "vector_path", "/media/memo.m4a",
                    "has_background", true, "background_path", png(40, 30));
            MediaPageContainer audioView = open(new MediaPageContainer(RuntimeEnvironment.getApplication()), audio);
            assertNotNull(((ImageView) audioView.findViewById(R.id.background)).getDrawable());
            audioView.findViewById(R.id.btn_play).performClick();

            BinderPage video = page("video-page@example.com", "page_type", 50, "vector_path", "/media/launch.mp4",
                    "vector_resource_name", "launch.mp4");
            open(new MediaPageContainer(RuntimeEnvironment.getApplication()), video).findViewById(R.id.btn_play).performClick();

            assertEquals(2, host.events.size());
            assertEquals(503, host.events.get(0).getCode());
            assertEquals("/media/memo.m4a", host.events.get(0).getData());
            assertEquals(502, host.events.get(1).getCode());
            Map<?, ?> played = (Map<?, ?>) host.events.get(1).getData();
            assertEquals("/media/launch.mp4", played.get("url"));
            assertEquals("launch.mp4", played.get("fileName"));
        } finally {
            EventBus.getDefault().unregister(host);
        }
    }
}
