/*
 * Relays the session binder's document-share events to a file presenting listener. init subscribes
 * to the events, and joinShare stores the event listener and marks the component valid. Page
 * switches are forwarded only while the component is valid. A stop event clears validity, tells
 * the event listener, then tells the lifecycle listener once. quitShare tells only the lifecycle
 * listener, and cleanup unsubscribes and drops every reference.
 */
package com.belrazo.meetsdk.fileshare;

import android.content.Context;

import com.belrazo.binder.model.interactor.LiveSessionEvents;
import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.FilePresentingProvider;
import com.belrazo.meetsdk.internal.MxComponentBase;
import com.belrazo.util.Log;

/**
 * File presenting on the meet binder's pages. Page switches and the end of page sharing come from
 * the binder's document share events; the pages themselves are shown by MeetPagerPresenterImpl.
 */
public class FilePresentingProviderImpl extends MxComponentBase implements FilePresentingProvider {
    private static final String TAG = "FilePresentingProvider";

    /**
     * Told once when presenting stops or is quit.
     */
    public interface OnLifecycleListener {
        void onFilePresentingStopped();
    }

    private Context context;
    private MxBinderSdk binderSdk;
    private LiveSessionEvents sessionEvents;
    private OnFilePresentingEventListener eventListener;
    /**
     * Cleared when it is notified, so each listener that is set hears of a stop at most once.
     */
    private OnLifecycleListener lifecycleListener;

    public FilePresentingProviderImpl(Context context, MxBinderSdk binderSdk, LiveSessionInteractor liveSession) {
        super(TAG, liveSession);
        this.context = context;
        this.binderSdk = binderSdk;
    }

    public void setLifecycleListener(OnLifecycleListener listener) {
        lifecycleListener = listener;
    }

    /**
     * Subscribes to the binder's document share events.
     */
    public void init() {
        postLogToServer("init");
        // The event source is bound to the session's binder id. subscribeEvents runs last, after
        // the callback is installed.
        sessionEvents = new LiveSessionEvents(binderSdk, liveSession.getBinderId());
        sessionEvents.setOnDocumentShareEventCallback(new LiveSessionEvents.OnDocumentShareEventListener() {
            @Override
            public void onPageSharingSwitched() {
                // Switches before joinShare, after a stop or after cleanup has nulled liveSession
                // are dropped.
                if (componentValid && eventListener != null && liveSession != null) {
                    eventListener.onSharingPageChanged(FilePresentingProviderImpl.this, liveSession.getSharingPage());
                }
            }

            @Override
            public void onPageSharingStopped() {
                postLogToServer("onPageSharingStopped");
                // Only the first stop while valid is handled, because onFilePresentingStopped
                // clears componentValid and a repeated event then does nothing.
                if (componentValid) {
                    onFilePresentingStopped();
                    notifyStopped();
                }
            }

            @Override
            public void onLaserPointerCleared(String pageId) {
            }

            @Override
            public void onLaserPointerMoved(String pageId, long px, long py) {
            }

            @Override
            public void onVideoStatusUpdate(String pageId, int status, long timestamp) {
            }
        });
        sessionEvents.subscribeEvents();
    }

    public void joinShare(OnFilePresentingEventListener listener, ApiCallback<Void> callback) {
        postLogToServer("joinShare sharingPage=" + liveSession.getSharingPage());
        eventListener = listener;
        // Joining makes no server call and completes synchronously once the listener is stored.
        componentValid = true;
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    @Override
    public void quitShare(ApiCallback<Void> callback) {
        postLogToServer("quitShare");
        componentValid = false;
        // Quitting tells the lifecycle listener but not the event listener.
        notifyStopped();
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    private void notifyStopped() {
        if (lifecycleListener != null) {
            OnLifecycleListener listener = lifecycleListener;
            lifecycleListener = null;
            listener.onFilePresentingStopped();
        }
    }

    public void onPresenterChanged() {
        postLogToServer("onPresenterChanged");
        // Forwarded whether or not the component is valid, as long as a listener is set.
        if (eventListener != null) {
            eventListener.onPresenterChanged(this);
        }
    }

    /**
     * Tells the listener that presenting stopped; the caller drops the provider.
     */
    public void onFilePresentingStopped() {
        postLogToServer("onFilePresentingStopped");
        // Unlike the stop event path, calling this directly does not notify the lifecycle
        // listener.
        componentValid = false;
        if (eventListener != null) {
            eventListener.onFilePresentingStopped(this);
        }
    }

    @Override
    public void cleanup() {
        Log.i(TAG, "cleanup");
        componentValid = false;
        // The null check covers cleanup without a prior init.
        if (sessionEvents != null) {
            sessionEvents.cleanup();
            sessionEvents = null;
        }
        eventListener = null;
        lifecycleListener = null;
        liveSession = null;
        binderSdk = null;
    }

}
