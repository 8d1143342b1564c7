/*
 * Hosts a FloatingWindow for the life of a bound service: onCreate builds the window, onBind reads
 * a camera id and status bar height from the binding intent and shows the window, and onDestroy
 * hides it and drops the reference. Clients obtain the service through FloatingWindowBinder and
 * then forward listener, facing, camera and configuration calls to the window. Each of these calls
 * is skipped, or answered with a default, once the window reference is null.
 */
package com.belrazo.binder.ui.clip2;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.IBinder;
import android.view.View;

import com.belrazo.android.cameraview.CameraView;
import com.belrazo.mxvideo.util.MXCamerasUtil;
import com.belrazo.util.Log;

public class FloatingWindowService extends Service {
    private FloatingWindow floatingWindow;
    /**
     * Intent extra read in onBind; when it is absent the front camera id from MXCamerasUtil is
     * used.
     */
    public static final String EXTRA_CAMERA_ID = "cameraId";
    /**
     * Intent extra read in onBind and handed to the window after it is shown; it defaults to 0
     * when absent.
     */
    public static final String STATUS_BAR_HEIGHT = "statusBarHeight";

    @Override
    public void onCreate() {
        Log.i("FloatingWindowService", "onCreate");
        super.onCreate();
        floatingWindow = new FloatingWindow(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("FloatingWindowService", "onStartCommand: intent={}", intent);
        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // only logged, so a null intent on restart does no harm.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.i("FloatingWindowService", "onDestroy");
        super.onDestroy();
        // The window is hidden before the reference is cleared, so the accessors below see null
        // afterwards and return their defaults.
        floatingWindow.hide();
        floatingWindow = null;
    }

    public interface OnFloatingWindowListener {
        void onFloatingWindowMaximized(View v, int facing);

        int getRecordingBarHeight();
    }

    public void setOnFloatingWindowListener(FloatingWindowService.OnFloatingWindowListener listener) {
        if(floatingWindow != null) {
            floatingWindow.setOnFloatingWindowListener(listener);
        }
    }

    public int getCameraFacing() {
        if(floatingWindow != null) {
            return floatingWindow.getFacing();
        }
        // -1 tells the caller there is no window, as after onDestroy.
        return -1;
    }

    public void setFacing(int facing) {
        if(floatingWindow != null) {
            floatingWindow.setFacing(facing);
        }
    }

    public CameraView getCameraView() {
        if(floatingWindow != null) {
            return floatingWindow.getCameraView();
        }
        return null;
    }

    public IBinder onBind(Intent intent) {
        Log.i("FloatingWindowService", "onBind");
        if(intent != null) {
            int cameraId = intent.getIntExtra(EXTRA_CAMERA_ID, MXCamerasUtil.getFrontCameraId());
            int statusBarHeight = intent.getIntExtra(STATUS_BAR_HEIGHT, 0);
            if(floatingWindow != null) {
                // The window is shown before the status bar height is set, so the height reaches a
                // window that is already on screen.
                floatingWindow.show(cameraId);
                floatingWindow.setStatusBarHeight(statusBarHeight);
            }
        }
        // A new binder is returned on every bind; it only hands back this service instance to the
        // client.
        return new FloatingWindowBinder();
    }

    public boolean isCameraOpened() {
        return floatingWindow != null
                && floatingWindow.isCameraOpened();
    }

    public void stopCamera() {
        if(floatingWindow != null) {
            floatingWindow.hide();
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        Log.i("FloatingWindowService", "onConfigurationChanged(Configuration)");
        if(floatingWindow != null) {
            floatingWindow.onConfigurationChanged(newConfig);
        }
    }

    public class FloatingWindowBinder extends Binder {

        public FloatingWindowService getFloatingWindowService() {
            return FloatingWindowService.this;
        }
    }
}
