/*
 * Shows a camera preview as a small draggable overlay window above other apps. The constructor
 * sizes the window from the screen, inflates the layout and hooks up touch and click handling.
 * show adds the view to the WindowManager and starts the camera, hide stops it and removes the
 * view, and the attached flag stops either from running twice. Dragging runs through onTouch,
 * which stores the press offset and repositions the window on each move, while the maximize button
 * passes the current camera facing to the listener.
 */
package com.belrazo.binder.ui.clip2;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.belrazo.android.cameraview.CameraView;
import com.belrazo.core.R;
import com.belrazo.util.Log;

public class FloatingWindow implements View.OnTouchListener, View.OnClickListener {
    /**
     * Static, so every instance shares the size last computed by a constructor; these literals
     * only hold until then.
     */
    private static int initialWidth = 210;
    private static int initialHeight = 280;
    private final WindowManager windowManager;
    private final WindowManager.LayoutParams layoutParams;
    private final View rootView;
    private final CameraView cameraView;
    private final ImageButton maxButton;
    /**
     * Subtracted from both coordinates while dragging.
     */
    private int margin;
    /**
     * Finger position inside the camera view at ACTION_DOWN, so the window keeps the same spot
     * under the finger while it moves.
     */
    private int touchOffsetX;
    private int touchOffsetY;
    private int rawX;
    private int rawY;
    private final Context context;
    private final Point screenSize = new Point();
    /**
     * Set from outside and subtracted from y while dragging; it stays 0 until setStatusBarHeight
     * is called.
     */
    private int statusBarHeight;
    private boolean attached;
    private FloatingWindowService.OnFloatingWindowListener listener;
    private CameraView.Callback cameraCallback = new CameraView.Callback(){

        public void onCameraOpened(CameraView cameraView) {
        }

        public void onCameraClosed(CameraView cameraView) {
        }

        public void onPictureTaken(CameraView cameraView, byte[] data) {
        }
    };

    public FloatingWindow(Context context) {
        this.context = context;
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        final Display display = windowManager.getDefaultDisplay();
        display.getSize(screenSize);
        // Height is a third of the shorter screen side and width is three quarters of that, e.g.
        // 1080x1920 gives 360 high by 270 wide.
        initialHeight = Math.min(screenSize.x, screenSize.y)/3;
        initialWidth = initialHeight*3/4;
        Log.i("FloatingWindow", "FloatingWindow: INITIAL_WIDTH={}, INITIAL_HEIGHT={}",
                initialWidth, initialHeight);

        layoutParams = createLayoutParams(initialWidth, initialHeight);

        rootView = LayoutInflater.from(context).inflate(R.layout.layout_camera_view, null);

        cameraView = rootView.findViewById(R.id.camera);
        cameraView.setOnTouchListener(this);
        if(cameraView != null) {
            cameraView.addCallback(cameraCallback);
        }

        maxButton = rootView.findViewById(R.id.btn_max);
        maxButton.setOnClickListener(this);

        float scale = context.getResources().getDisplayMetrics().density;
        // Same rounding as GraphicsUtil.dip2px: at density 2.5, 13 dp becomes 33 px.
        margin = (int) (13.0f * scale + 0.5f);
    }

    private static WindowManager.LayoutParams createLayoutParams(int width, int height) {
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.width = width;
        params.height = height;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        // NOT_FOCUSABLE leaves key focus with the app below, and NOT_TOUCH_MODAL lets touches
        // outside this window reach the windows behind it.
        params.flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        params.format = PixelFormat.RGBA_8888;
        // 显示的位置
        params.gravity = Gravity.END | Gravity.TOP;
        // 竖直方向的偏移量
        params.y = 100;

        return params;
    }

    private void updateWindowPosition() {
        // The first drag switches gravity from END to LEFT so x and y count from the top-left
        // corner, and the window stays left-anchored afterwards. Example: rawX 500, offset 40 and
        // margin 33 give x 427.
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.x = rawX - touchOffsetX - margin;
        layoutParams.y = rawY - touchOffsetY - margin - statusBarHeight;
        windowManager.updateViewLayout(rootView, layoutParams);
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.btn_max) {
            if(listener != null) {
                listener.onFloatingWindowMaximized(view, cameraView.getFacing());
            }
        }
    }

    /**
     * Does nothing while already attached, so the view is never added twice; the camera is started
     * before the view is added.
     */
    public void show(int cameraId) {
        Log.i("FloatingWindow", "show: cameraId={}, mIsAttached={}", cameraId,
                attached);
        if(!attached) {
            if(cameraView != null) {
                cameraView.setFacing(cameraId);
                if(!cameraView.isCameraOpened()) {
                    cameraView.start();
                }
            }
            windowManager.addView(rootView, layoutParams);
            windowManager.updateViewLayout(rootView, layoutParams);
            attached = true;
        }
    }

    /**
     * Acts only when attached and also detaches cameraCallback from the camera view.
     */
    public void hide() {
        Log.i("FloatingWindow", "hide: mIsAttached={}", attached);
        if(attached) {
            if(cameraView != null) {
                cameraView.stop();
                cameraView.removeCallback(cameraCallback);
            }
            windowManager.removeView(rootView);
            attached = false;
        }
    }

    public void setOnFloatingWindowListener(FloatingWindowService.OnFloatingWindowListener listener) {
        this.listener = listener;
    }

    /**
     * -1 means there is no camera view.
     */
    public int getFacing() {
        return cameraView != null ?
                cameraView.getFacing() : -1;
    }

    public void setFacing(int facing) {
        Log.i("FloatingWindow", "setFacing: facing={}", facing);
        if(cameraView != null) {
            cameraView.setFacing(facing);
        }
    }

    public void onConfigurationChanged(Configuration configuration) {
        Display display = windowManager.getDefaultDisplay();
        display.getSize(screenSize);
    }

    /**
     * getX/getY are relative to the view and getRawX/getRawY to the screen, and the raw position
     * is stored for every event before the switch. Returning true consumes the touch, so the view
     * keeps receiving the later events of the gesture.
     */
    public boolean onTouch(View view, MotionEvent motionEvent) {
        rawX = (int) motionEvent.getRawX();
        rawY = (int) motionEvent.getRawY();
        switch(motionEvent.getAction()) {
            case MotionEvent.ACTION_UP:
                updateWindowPosition();
                break;
            case MotionEvent.ACTION_DOWN:
                touchOffsetX = (int) motionEvent.getX();
                touchOffsetY = (int) motionEvent.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                updateWindowPosition();
        }
        return true;
    }


    public boolean isCameraOpened() {
        return cameraView != null
                && cameraView.isCameraOpened();
    }

    public CameraView getCameraView() {
        return cameraView;
    }

    public void setStatusBarHeight(int statusBarHeight) {
        this.statusBarHeight = statusBarHeight;
    }
}
