/*
 * Runs the screen recording service through a Robolectric service controller and a projection
 * token backed by a no-op proxy. It then inspects the shadow MediaRecorder and the display list.
 * startRecord fails before a projection is set and succeeds once after setMediaProject and
 * setConfig. A second start while running is refused. stopRecord succeeds once, releases the
 * recorder and removes the mirror display.
 */
package com.belrazo.binder.ui.clip2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.util.DisplayMetrics;
import android.view.Display;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class RecordServiceTest {

    @Test
    public void recordsTheScreenToAnMp4ThroughTheProjection() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, RecordService.class);
        // The service instance comes from the binder returned by onBind.
        RecordService service = ((RecordService.RecordBinder) Robolectric.buildService(RecordService.class, intent)
                .create().get().onBind(intent)).getRecordService();
        // The consent activity's result carries the system's projection token.
        Binder token = new Binder();
        // The proxy answers every IMediaProjection call with null. Attaching it under the
        // interface descriptor lets queryLocalInterface return it from the token.
        token.attachInterface((IMediaProjection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IMediaProjection.class}, (proxy, method, args) -> null),
                "android.media.projection.IMediaProjection");
        Intent data = new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        String path = new File(app.getCacheDir(), "clip.mp4").getPath();

        assertFalse(service.startRecord(path));
        service.setMediaProject(app, Activity.RESULT_OK, data);
        // Width 540, height 960, density 320 and frame rate 30. All four are read back below from
        // the recorder or from the virtual display.
        service.setConfig(540, 960, 320, 30);
        assertTrue(service.startRecord(path));
        assertFalse(service.startRecord(path));

        // The recorder is read from the private field mediaRecorder, so renaming that field breaks
        // this test.
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) ReflectionHelpers.getField(service, "mediaRecorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(path, recorder.getOutputPath());
        assertEquals(MediaRecorder.OutputFormat.MPEG_4, recorder.getOutputFormat());
        assertEquals(540, recorder.getVideoWidth());
        assertEquals(960, recorder.getVideoHeight());
        assertEquals(30, recorder.getVideoFrameRate());
        DisplayManager displays = app.getSystemService(DisplayManager.class);
        // The display at index 1 is the one added while recording, after the default display.
        Display mirror = displays.getDisplays()[1];
        DisplayMetrics metrics = new DisplayMetrics();
        mirror.getRealMetrics(metrics);
        assertEquals("MainScreen", mirror.getName());
        assertEquals(540, metrics.widthPixels);
        assertEquals(320, metrics.densityDpi);

        // Pausing and resuming leave the recording running until it is stopped.
        service.pasueRecording();
        service.resumeRecording();
        assertTrue(service.stopRecord());
        assertFalse(service.isRunning());
        assertFalse(service.stopRecord());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        // After stopping, only the default display remains.
        assertEquals(1, displays.getDisplays().length);
    }
}
