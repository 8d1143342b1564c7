// Plain stand-in for the native co-browse engine (a device/native media engine that can't run
// here): nothing is browsed or sent. Starting, joining, leaving and recording succeed at once
// (starting and leaving one's own co-browse tell the core stand-in's meet, as the co-browse server
// would) and no engine events are raised. Callbacks run synchronously on the caller's thread.
package com.belrazo.mxcb;

import android.content.Context;

import com.belrazo.isdk.core.MeetRequests;
import com.belrazo.mxtp.NetworkProxy;

public class CBProvider {
    private final Context context;
    private final OnCBEventListener listener;
    private boolean recording = false;
    private String sharedMeetKey;

    public enum CBErrorCode {
        START_CB_DENIED,
        INVALID_PARAM,
        NETWORK_PROXY_FAILED,
        TIMEOUT_JOINSERVER,
        INTERNAL,
    }

    public interface ApiCallback {
        void onSuccess();

        void onFailed(CBErrorCode errorCode);
    }

    public interface OnCBEventListener {
        void onCBDisconnected(CBErrorCode errorCode);
    }

    public CBProvider(Context context, OnCBEventListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void startCoBrowse(String meetKey, String rosterId, NetworkProxy proxy, ApiCallback callback) {
        sharedMeetKey = meetKey;
        MeetRequests.shareStarted(meetKey, rosterId, true);
        if (callback != null) {
            callback.onSuccess();
        }
    }

    public void joinCoBrowse(String meetKey, String rosterId, NetworkProxy proxy, ApiCallback callback) {
        if (callback != null) {
            callback.onSuccess();
        }
    }

    public void leaveCoBrowse(ApiCallback callback) {
        recording = false;
        if (sharedMeetKey != null) {
            MeetRequests.shareStopped(sharedMeetKey);
            sharedMeetKey = null;
        }
        if (callback != null) {
            callback.onSuccess();
        }
    }

    public void startRecording(ApiCallback callback) {
        recording = true;
        if (callback != null) {
            callback.onSuccess();
        }
    }

    public void stopRecording(ApiCallback callback) {
        recording = false;
        if (callback != null) {
            callback.onSuccess();
        }
    }

    public void release() {
        recording = false;
    }
}
