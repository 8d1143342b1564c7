/*
 * Starts FloatingWindowService under Robolectric and gets the service through its binder. It
 * checks that exactly one overlay window holding the camera bubble is added, sized from the
 * screen. It then checks that the maximise button reports the camera facing to the listener, and
 * that destroying the service removes the window and closes the camera.
 */
package com.belrazo.binder.ui.clip2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import com.belrazo.android.cameraview.CameraView;
import com.belrazo.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * xxhdpi is density 3, so the screen is 360x640 dp, which is 1080x1920 px. The size checks below
 * rest on this.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class FloatingWindowServiceTest {

    @Test
    public void bindingShowsTheCameraBubbleThatMaximisesAndCloses() {
        Application app = RuntimeEnvironment.getApplication();
        // Camera id 1 comes back as the facing at both the getter check and the maximise check.
        Intent intent = new Intent(app, FloatingWindowService.class)
                .putExtra(FloatingWindowService.EXTRA_CAMERA_ID, 1)
                .putExtra(FloatingWindowService.STATUS_BAR_HEIGHT, 48);
        // The service is only created. onBind is then called directly to get the binder, without a
        // real bind.
        ServiceController<FloatingWindowService> controller =
                Robolectric.buildService(FloatingWindowService.class, intent).create();
        FloatingWindowService service = ((FloatingWindowService.FloatingWindowBinder) controller.get()
                .onBind(intent)).getFloatingWindowService();

        // The shadow window manager lists the views the service has added as windows.
        ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl) shadowOf(
                (WindowManager) service.getSystemService(WindowManager.class));
        assertEquals(1, windows.getViews().size());
        View bubble = windows.getViews().get(0);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) bubble.getLayoutParams();
        // The bubble is added as an application overlay window.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type);
        // A third of the shorter side of 1080x1920, and 3/4 of that across.
        assertEquals(360, params.height);
        assertEquals(270, params.width);
        CameraView camera = bubble.findViewById(R.id.camera);
        assertSame(camera, service.getCameraView());
        assertTrue(service.isCameraOpened());
        assertEquals(1, service.getCameraFacing());

        List<Integer> maximised = new ArrayList<>();
        // The recording bar height is reported as 0, so the listener adds no offset.
        service.setOnFloatingWindowListener(new FloatingWindowService.OnFloatingWindowListener() {
            public void onFloatingWindowMaximized(View v, int facing) {
                maximised.add(facing);
            }

            public int getRecordingBarHeight() {
                return 0;
            }
        });
        // performClick returns true only when a click listener is set, and the maximise listener
        // then receives facing 1.
        assertTrue(bubble.findViewById(R.id.btn_max).performClick());
        assertEquals(List.of(1), maximised);

        // Destroy must remove the bubble window, close the camera and reset the facing to -1.
        controller.destroy();
        assertTrue(windows.getViews().isEmpty());
        assertFalse(camera.isCameraOpened());
        assertEquals(-1, service.getCameraFacing());
    }
}
