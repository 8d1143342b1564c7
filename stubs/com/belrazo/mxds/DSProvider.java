// Plain stand-in for the native desktop-share engine (a device/native media engine that can't run
// here): no screen is captured, sent or received. Starting, joining and leaving succeed at once
// (joining makes an empty attendee view; starting and leaving one's own share tell the core
// stand-in's meet, as the share server would), annotations are dropped, and no engine events are raised.
// Callbacks run synchronously on the caller's thread.
package com.belrazo.mxds;

import com.belrazo.isdk.core.MeetRequests;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;

import com.belrazo.mxtp.NetworkProxy;

import java.util.List;

public class DSProvider {
    private final Context context;
    private final OnDSEventListener listener;
    private MXDSAttendeeView attendeeView;
    private String sharedMeetKey;

    public enum DSErrorCode {
        INTERNAL_SERVER,
        START_DS_DENIED,
        INVALID_DSID,
        STOP_DS_DENIED,
        NETWORK_PROXY_FAILED,
        NETWORK_PROXY_PASSWD,
        TIMEOUT_JOINSERVER,
        INVALID_PARAM,
    }

    public interface ApiCallback {
        void onSuccess();

        void onFailed(DSErrorCode errorCode);
    }

    public interface OnDSEventListener {
        void onDSError(DSErrorCode errorCode);
    }

    public DSProvider(Context context, OnDSEventListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Shares this device's screen; params is the host app's capture permission data.
     */
    public void startShare(String meetKey, String rosterId, Object params, NetworkProxy proxy, ApiCallback callback) {
        sharedMeetKey = meetKey;
        MeetRequests.shareStarted(meetKey, rosterId, false);
        if (callback != null) {
            callback.onSuccess();
        }
    }

    public void joinShare(String meetKey, String rosterId, NetworkProxy proxy, ApiCallback callback) {
        attendeeView = new MXDSAttendeeView(context);
        if (callback != null) {
            callback.onSuccess();
        }
    }

    public void leaveShare(ApiCallback callback) {
        attendeeView = null;
        if (sharedMeetKey != null) {
            MeetRequests.shareStopped(sharedMeetKey);
            sharedMeetKey = null;
        }
        if (callback != null) {
            callback.onSuccess();
        }
    }

    /**
     * The view showing the shared screen, non-null only after joinShare.
     */
    public MXDSAttendeeView getAttendeeView() {
        return attendeeView;
    }

    /**
     * The last captured frame of this device's share; the stand-in captures nothing.
     */
    public Bitmap getMonitorBitmap() {
        return null;
    }

    public void refreshSharingInfo() {
        if (attendeeView != null) {
            attendeeView.invalidate();
        }
    }

    public void annoIndicator(Point point, int color) {
    }

    public void annoEraser(Point point) {
    }

    public void annoUndo() {
    }

    public void annoRedo() {
    }

    public void annoElement(int type, int argb, int width, List<Point> points) {
    }

    public void release() {
        attendeeView = null;
    }
}
