// Stand-in for the camera preview view library: no camera is opened; start() and stop() only
// switch the opened state and notify the callbacks.
package com.belrazo.android.cameraview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class CameraView extends View {

    private final List<Callback> callbacks = new ArrayList<>();
    private int facing;
    private boolean cameraOpened;

    public CameraView(Context context) {
        super(context);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void addCallback(Callback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    public void setFacing(int facing) {
        // Only stores the value. The library's CameraView reopens an open camera on the newly
        // chosen side.
        this.facing = facing;
    }

    public int getFacing() {
        return facing;
    }

    public boolean isCameraOpened() {
        return cameraOpened;
    }

    public void start() {
        cameraOpened = true;
        for (Callback callback : new ArrayList<>(callbacks)) {
            callback.onCameraOpened(this);
        }
    }

    public void stop() {
        if (!cameraOpened) {
            return;
        }
        cameraOpened = false;
        for (Callback callback : new ArrayList<>(callbacks)) {
            callback.onCameraClosed(this);
        }
    }

    public abstract static class Callback {

        public void onCameraOpened(CameraView cameraView) {
        }

        public void onCameraClosed(CameraView cameraView) {
        }

        public void onPictureTaken(CameraView cameraView, byte[] data) {
        }
    }
}
