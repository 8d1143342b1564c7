// Plain stand-in for the native video engine (a device/native media engine that can't run here):
// no camera is opened and no video is sent or received. Joining and leaving succeed at once, and a
// requested video is shown as an empty placeholder child of the render view. Callbacks run
// synchronously on the caller's thread; no engine events are raised.
package com.belrazo.mxvideo;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.mxtp.NetworkProxy;

public class AVProvider {
    private final Context context;
    private final OnAVEventListener listener;
    private boolean joined = false;

    public enum VideoQuality {
        Low,
        Standard,
        High,
        HD,
    }

    public enum AVErrorCode {
        TIMEOUT_JOINSERVER,
        NETWORK_PROXY_FAILED,
        NETWORK_PROXY_PASSWD,
        INVALID_PARAM,
        INTERNAL,
        ERR_VIDEO_NO_DEVICE,
        INTERNAL_SERVER,
    }

    public interface ApiCallback {
        void onSuccess();

        void onFailed(AVErrorCode errorCode);
    }

    /**
     * Video of a roster started or stopped, or the engine lost its connection.
     */
    public interface OnAVEventListener {
        void onAVVideoStarted(String rosterId);

        void onAVVideoStopped(String rosterId);

        void onAVError(AVErrorCode errorCode);
    }

    public AVProvider(Context context, OnAVEventListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void joinVideo(String meetKey, String rosterId, NetworkProxy proxy, ApiCallback callback) {
        joined = true;
        if (callback != null) {
            callback.onSuccess();
        }
    }

    public void leaveVideo(ApiCallback callback) {
        joined = false;
        if (callback != null) {
            callback.onSuccess();
        }
    }

    public void requestVideo(String rosterId, VideoQuality quality, ViewGroup view, ApiCallback callback) {
        if (!joined || view == null) {
            if (callback != null) {
                callback.onFailed(AVErrorCode.INVALID_PARAM);
            }
            return;
        }
        View placeholder = new View(view.getContext());
        placeholder.setTag(rosterId);
        view.addView(placeholder);
        if (callback != null) {
            callback.onSuccess();
        }
    }

    public void unRequestVideo(String rosterId, ViewGroup view, ApiCallback callback) {
        if (view != null) {
            View placeholder = view.findViewWithTag(rosterId);
            if (placeholder != null) {
                view.removeView(placeholder);
            }
        }
        if (callback != null) {
            callback.onSuccess();
        }
    }

    public void release() {
        joined = false;
    }
}
