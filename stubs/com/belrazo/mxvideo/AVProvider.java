// Plain stand-in for the native video engine (a device/native media engine that can't run here):
// no camera is opened and no video is sent or received. Joining and leaving succeed at once, and a
// requested video is shown as an empty placeholder child of the render view. As the video server
// does, it tells each participant of a meet of the others' video: a joiner gets onAVVideoStarted
// for each roster already in the meet's video and they get it for the joiner; leaving (or a
// release) gives the others onAVVideoStopped. Callbacks run synchronously on the caller's thread.
package com.belrazo.mxvideo;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.mxtp.NetworkProxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AVProvider {
    /** meet key -> the engines in that meet's video. */
    private static final Map<String, List<AVProvider>> MEETS = new HashMap<>();

    private final Context context;
    private final OnAVEventListener listener;
    private boolean joined = false;
    private String meetKey;
    private String rosterId;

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
        leave();
        joined = true;
        this.meetKey = meetKey;
        this.rosterId = rosterId;
        List<AVProvider> others;
        synchronized (MEETS) {
            List<AVProvider> inMeet = MEETS.get(meetKey);
            if (inMeet == null) {
                inMeet = new ArrayList<>();
                MEETS.put(meetKey, inMeet);
            }
            others = new ArrayList<>(inMeet);
            inMeet.add(this);
        }
        if (callback != null) {
            callback.onSuccess();
        }
        for (AVProvider other : others) {
            other.listener.onAVVideoStarted(rosterId);
            listener.onAVVideoStarted(other.rosterId);
        }
    }

    public void leaveVideo(ApiCallback callback) {
        leave();
        if (callback != null) {
            callback.onSuccess();
        }
    }

    /** Leaves the meet's video, if in it, and tells the others the roster's video stopped. */
    private void leave() {
        joined = false;
        List<AVProvider> others;
        synchronized (MEETS) {
            List<AVProvider> inMeet = MEETS.get(meetKey);
            if (inMeet == null || !inMeet.remove(this)) {
                return;
            }
            others = new ArrayList<>(inMeet);
        }
        for (AVProvider other : others) {
            other.listener.onAVVideoStopped(rosterId);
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
        leave();
    }
}
