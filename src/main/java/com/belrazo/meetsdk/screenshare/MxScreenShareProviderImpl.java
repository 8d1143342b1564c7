/*
 * Connects a live session to the desktop-share engine, either to share this device's screen or to
 * watch another participant's. init() subscribes to the binder's share events. startScreenShare or
 * joinScreenShare then creates one DSProvider on first use and reuses it, and a successful start
 * or join sets componentValid, which gates the outgoing annotation calls. A stop can be reported
 * by the conference ending, by the share stopping or by an engine error, and all three go through
 * onShareStopped. That method clears the flag, stops the annotator, and tells the event listener
 * and then the life cycle listener; quitShare and cleanup clear the flag directly.
 */
package com.belrazo.meetsdk.screenshare;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.View;

import androidx.annotation.Nullable;

import com.belrazo.binder.model.interactor.LiveSessionEvents;
import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.Participant;
import com.belrazo.meetsdk.ScreenShareProvider;
import com.belrazo.meetsdk.error.SessionErrorImp;
import com.belrazo.meetsdk.internal.MxComponentBase;
import com.belrazo.meetsdk.util.MXProxyInfoUtil;
import com.belrazo.mxds.DSProvider;
import com.belrazo.util.Log;

import java.util.List;

/**
 * Bridges the session to the desktop-share engine, both for sharing this device's screen and for
 * watching someone else's. Share state comes from the binder's events; when the share stops, the
 * listener and then the life cycle listener are told once.
 */
public class MxScreenShareProviderImpl extends MxComponentBase implements ScreenShareProvider, MxScreenShareProvider {
    private static final String TAG = "MxScreenShareProvider";

    /**
     * Told once when the share stops or is quit.
     */
    public interface OnLifeCycleEventListener {
        /**
         * Called at most once per registration, because notifyStopped drops the listener before
         * invoking it.
         */
        void onScreenShareStopped();
    }

    private Context context;
    private MxBinderSdk binderSdk;
    private LiveSessionEvents sessionEvents;
    private DSProvider dsProvider;
    /**
     * Set by startScreenShare or joinScreenShare; receives started, paused, resumed and stopped
     * events with this provider as source.
     */
    private OnScreenShareEventListener eventListener;
    private OnLifeCycleEventListener lifeCycleListener;
    /**
     * Set through setAnnotator; stopped by onShareStopped and dropped by cleanup.
     */
    private IMxScreenShareAnnotator annotator;

    public MxScreenShareProviderImpl(Context context, MxBinderSdk binderSdk, LiveSessionInteractor liveSession) {
        super(TAG, liveSession);
        this.context = context;
        this.binderSdk = binderSdk;
    }

    /**
     * Replaces any earlier listener. A listener set after a stop was reported is told only by a
     * later quitShare, or by a stop that follows another successful start or join.
     */
    public void setOnLifeCycleEventListener(OnLifeCycleEventListener listener) {
        lifeCycleListener = listener;
    }

    /**
     * Subscribes to the binder's screen share events.
     */
    public void init() {
        postLogToServer("init");
        // Events are scoped to the session's binder id.
        sessionEvents = new LiveSessionEvents(binderSdk, liveSession.getBinderId());
        sessionEvents.setOnScreenShareEventCallback(new LiveSessionEvents.OnScreenShareEventListener() {
            @Override
            public void onScreenShareConfStarted() {
                // Conference start and update are only logged; the share itself is signalled by
                // onScreenShareStarted.
                postLogToServer("onScreenShareConfStarted");
            }

            @Override
            public void onScreenShareConfUpdated() {
                postLogToServer("onScreenShareConfUpdated");
            }

            @Override
            public void onScreenShareConfEnded() {
                // Ending the conference ends any share in it, so it takes the same stop path as
                // onScreenShareStopped.
                postLogToServer("onScreenShareConfEnded");
                onShareStopped();
            }

            @Override
            public void onScreenShareStarted(String pageId) {
                // pageId is only logged; the listener is handed this provider, not the page.
                postLogToServer("onScreenShareStarted pageId=" + pageId);
                if (eventListener != null) {
                    eventListener.onScreenShareStarted(MxScreenShareProviderImpl.this);
                }
            }

            @Override
            public void onScreenSharePaused() {
                // Pause and resume are forwarded without being logged and leave componentValid
                // unchanged, so annotation calls still go out while paused.
                if (eventListener != null) {
                    eventListener.onScreenSharePaused(MxScreenShareProviderImpl.this);
                }
            }

            @Override
            public void onScreenShareResumed() {
                if (eventListener != null) {
                    eventListener.onScreenShareResumed(MxScreenShareProviderImpl.this);
                }
            }

            @Override
            public void onScreenShareStopped(String pageId) {
                postLogToServer("onScreenShareStopped pageId=" + pageId);
                onShareStopped();
            }
        });
        // Events reach the callback above only after this subscribe.
        sessionEvents.subscribeEvents();
    }

    /**
     * Any engine error code is treated as the end of the share. As a field initializer it exists
     * from construction, so it is ready before startScreenShare or joinScreenShare hands it to a
     * new DSProvider.
     */
    private final DSProvider.OnDSEventListener dsEventListener = errorCode -> {
        postLogToServer("onDSError code=" + errorCode);
        onShareStopped();
    };

    /**
     * Runs only while the component is valid, so a stop reported by several events is handled
     * once.
     */
    private void onShareStopped() {
        // For example, when an engine error and then onScreenShareStopped both arrive, the second
        // call returns here. A stop event after quitShare or cleanup also returns here and never
        // reaches the event listener.
        if (!componentValid) {
            return;
        }
        componentValid = false;
        // The annotator is stopped before the listeners hear of the stop, so drawing is already
        // shut down when they react.
        if (annotator != null) {
            annotator.stop();
        }
        if (eventListener != null) {
            eventListener.onScreenShareStopped(this);
        }
        notifyStopped();
    }

    private void notifyStopped() {
        if (lifeCycleListener != null) {
            // The field is cleared before the listener runs, so a nested or later call, such as
            // quitShare after a reported stop, finds null and does not notify twice.
            OnLifeCycleEventListener listener = lifeCycleListener;
            lifeCycleListener = null;
            listener.onScreenShareStopped();
        }
    }

    private String getMyRosterId() {
        // Null when the session has no own roster; that null is passed to the engine as is.
        Participant myself = liveSession.getMyRoster();
        return myself != null ? myself.getParticipantId() : null;
    }

    /**
     * Adapts an engine callback to the SDK callback and uses name only in the log text. Only
     * success sets componentValid; failure leaves the flag as it was and maps the engine code
     * through SessionErrorImp.fromDSErrorCode.
     */
    private DSProvider.ApiCallback toDSCallback(final String name, final ApiCallback<Void> callback) {
        return new DSProvider.ApiCallback() {
            @Override
            public void onSuccess() {
                postLogToServer(name + " successfully");
                componentValid = true;
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onFailed(DSProvider.DSErrorCode errorCode) {
                postLogToServer(name + " failed code=" + errorCode);
                if (callback != null) {
                    callback.onFailed(SessionErrorImp.fromDSErrorCode(errorCode));
                }
            }
        };
    }

    /**
     * Shares this device's screen. params is passed to the engine as given. Fails with 513 while
     * the screen share conference is not ready.
     */
    public void startScreenShare(Object params, OnScreenShareEventListener listener, ApiCallback<Void> callback) {
        postLogToServer("startScreenShare");
        // Checked before eventListener is replaced, so a rejected call keeps the previous
        // listener.
        if (!liveSession.isScreenShareConfReady()) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(513));
            }
            return;
        }
        eventListener = listener;
        // One engine serves both sharing and watching; it is created here or in joinScreenShare
        // and kept until cleanup releases it.
        if (dsProvider == null) {
            dsProvider = new DSProvider(context, dsEventListener);
        }
        dsProvider.startShare(liveSession.getSessionKey(), getMyRosterId(), params,
                MXProxyInfoUtil.getInstance().buildNetworkProxy(), toDSCallback("startScreenShare", callback));
    }

    /**
     * Watches the share in progress. Fails with 513 while the conference is not ready and with 515
     * when nobody shares.
     */
    public void joinScreenShare(OnScreenShareEventListener listener, ApiCallback<Void> callback) {
        postLogToServer("joinScreenShare");
        if (!liveSession.isScreenShareConfReady()) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(513));
            }
            return;
        }
        // Checked after conference readiness, so when neither condition holds the error is 513,
        // not 515.
        if (!liveSession.isScreenShareStarted()) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(515));
            }
            return;
        }
        eventListener = listener;
        if (dsProvider == null) {
            dsProvider = new DSProvider(context, dsEventListener);
        }
        dsProvider.joinShare(liveSession.getSessionKey(), getMyRosterId(),
                MXProxyInfoUtil.getInstance().buildNetworkProxy(), toDSCallback("joinScreenShare", callback));
    }

    /**
     * Leaves the engine and tells the life cycle listener. A failed leave is reported as completed.
     */
    @Override
    public void quitShare(final ApiCallback<Void> callback) {
        postLogToServer("quitShare dsProvider=" + dsProvider);
        // Cleared before the leave starts, so annotation calls stop at once, and a stop event
        // during the leave returns from onShareStopped without telling the event listener.
        componentValid = false;
        // With no engine there is nothing to leave; the life cycle listener and the callback are
        // still told, synchronously.
        if (dsProvider == null) {
            notifyStopped();
            if (callback != null) {
                callback.onCompleted(null);
            }
            return;
        }
        dsProvider.leaveShare(new DSProvider.ApiCallback() {
            @Override
            public void onSuccess() {
                notifyStopped();
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onFailed(DSProvider.DSErrorCode errorCode) {
                postLogToServer("quitShare failed code=" + errorCode);
                notifyStopped();
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }
        });
    }

    @Override
    public View getAttendeeView() {
        // Null until a start or join creates the engine, and again after cleanup.
        return dsProvider != null ? dsProvider.getAttendeeView() : null;
    }

    public Bitmap getMonitorBitmap() {
        return dsProvider != null ? dsProvider.getMonitorBitmap() : null;
    }

    @Override
    public void annoIndicator(Point point, int color) {
        // Annotation calls are dropped without error unless a start or join succeeded and no stop,
        // quit or cleanup has happened since.
        if (dsProvider != null && componentValid) {
            dsProvider.annoIndicator(point, color);
        }
    }

    @Override
    public void annoEraser(Point point) {
        if (dsProvider != null && componentValid) {
            dsProvider.annoEraser(point);
        }
    }

    @Override
    public void annoUndo() {
        if (dsProvider != null && componentValid) {
            dsProvider.annoUndo();
        }
    }

    @Override
    public void annoRedo() {
        if (dsProvider != null && componentValid) {
            dsProvider.annoRedo();
        }
    }

    @Override
    public void annoElement(DSAnnotationType type, int argb, int width, List<Point> points) {
        if (dsProvider != null && componentValid) {
            // The enum goes to the engine as its int value; for example,
            // DS_ANNOTATIONEVENT_STROKE_ELLIPSE is sent as 2.
            dsProvider.annoElement(type.value(), argb, width, points);
        }
    }

    @Override
    public void refreshSharingInfo() {
        // Unlike the annotation calls, this is not gated by componentValid, so it reaches the
        // engine whenever one exists.
        if (dsProvider != null) {
            dsProvider.refreshSharingInfo();
        }
    }

    @Override
    public void setAnnotator(@Nullable IMxScreenShareAnnotator annotator) {
        this.annotator = annotator;
    }

    @Override
    public void cleanup() {
        Log.i(TAG, "cleanup");
        // Neither the event listener nor the life cycle listener is told here; both are simply
        // dropped. Events are unsubscribed before the engine is released, so no stop event arrives
        // in between.
        componentValid = false;
        if (sessionEvents != null) {
            sessionEvents.cleanup();
            sessionEvents = null;
        }
        if (dsProvider != null) {
            dsProvider.release();
            dsProvider = null;
        }
        annotator = null;
        eventListener = null;
        lifeCycleListener = null;
        liveSession = null;
        binderSdk = null;
    }

}
