// Plain stand-in for the native desktop-share engine (a device/native media engine that can't run
// here): no screen is captured, sent or received. Starting, joining and leaving succeed at once
// (joining makes an empty attendee view; starting and leaving one's own share tell the core
// stand-in's meet, as the share server would), an attendee's annotations are kept in order per meet
// key (annotationsSentTo) where the share server would carry them to the sharer, and no engine
// events are raised.
// Callbacks run synchronously on the caller's thread.
package com.belrazo.mxds;

import com.belrazo.isdk.core.MeetRequests;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;

import com.belrazo.mxtp.NetworkProxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DSProvider {
    private final Context context;
    private final OnDSEventListener listener;
    private MXDSAttendeeView attendeeView;
    private String sharedMeetKey;
    private String joinedMeetKey;
    /** meet key -> the annotation calls attendees sent to its share, e.g. "undo" or "element 3 ff0000ff 4 [Point(1, 2)]" */
    private static final Map<String, List<String>> ANNOTATIONS = new HashMap<>();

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
        joinedMeetKey = meetKey;
        if (callback != null) {
            callback.onSuccess();
        }
    }

    public void leaveShare(ApiCallback callback) {
        attendeeView = null;
        joinedMeetKey = null;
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

    /** The annotation calls attendees sent to the share of the meet, in order. */
    public static synchronized List<String> annotationsSentTo(String meetKey) {
        List<String> sent = ANNOTATIONS.get(meetKey);
        return sent == null ? new ArrayList<>() : new ArrayList<>(sent);
    }

    private void annotate(String call) {
        synchronized (DSProvider.class) {
            if (joinedMeetKey != null) {
                ANNOTATIONS.computeIfAbsent(joinedMeetKey, key -> new ArrayList<>()).add(call);
            }
        }
    }

    public void annoIndicator(Point point, int color) {
        annotate("indicator " + point + " " + Integer.toHexString(color));
    }

    public void annoEraser(Point point) {
        annotate("eraser " + point);
    }

    public void annoUndo() {
        annotate("undo");
    }

    public void annoRedo() {
        annotate("redo");
    }

    public void annoElement(int type, int argb, int width, List<Point> points) {
        annotate("element " + type + " " + Integer.toHexString(argb) + " " + width + " " + points);
    }

    public void release() {
        attendeeView = null;
        joinedMeetKey = null;
    }
}
