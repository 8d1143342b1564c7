// Plain stand-in for the native video engine's camera helper (a device/native media engine that
// can't run here): it asks the platform camera list for the front camera.
package com.belrazo.mxvideo.util;

import android.hardware.Camera;

public class MXCamerasUtil {
    private MXCamerasUtil() {
    }

    /**
     * The id of the first front-facing camera, or CAMERA_FACING_FRONT when none is listed.
     */
    @SuppressWarnings("deprecation")
    public static int getFrontCameraId() {
        int count = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return i;
            }
        }
        return Camera.CameraInfo.CAMERA_FACING_FRONT;
    }
}
