/*
 * Connects the live session to a co-browse engine (CBProvider) that is created on first use. Start
 * and join pass the session key, the caller's roster id and a network proxy, and mark the
 * component valid once the engine reports success. The recording methods reach the engine only
 * while it exists and the component is valid. An engine disconnect, a quit and cleanup each clear
 * validity and the stored connection listener, so each start or join reports a disconnect to its
 * listener at most once.
 */
package com.belrazo.meetsdk.cobrowse;

import android.content.Context;

import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.CoBrowseProvider;
import com.belrazo.meetsdk.Participant;
import com.belrazo.meetsdk.error.SessionErrorImp;
import com.belrazo.meetsdk.internal.MxComponentBase;
import com.belrazo.meetsdk.internal.MxRecordingStatus;
import com.belrazo.meetsdk.util.MXProxyInfoUtil;
import com.belrazo.mxcb.CBProvider;
import com.belrazo.util.Log;

/**
 * Bridges the session to the co-browse engine. A lost engine connection is reported once through
 * the connection listener.
 */
public class CoBrowseProviderImpl extends MxComponentBase implements CoBrowseProvider {
    private static final String TAG = "CoBrowseProviderImpl";

    private Context context;
    private MxBinderSdk binderSdk;
    private CBProvider cbProvider;
    private OnConnectionListener connectionListener;

    public CoBrowseProviderImpl(Context context, MxBinderSdk binderSdk, LiveSessionInteractor liveSession) {
        super(TAG, liveSession);
        this.context = context;
        this.binderSdk = binderSdk;
    }

    /**
     * Runs when the engine reports a lost connection. The listener field is cleared before the
     * call, so a second disconnect, or one arriving after quitCoBrowse, reaches no one.
     */
    private final CBProvider.OnCBEventListener cbEventListener = errorCode -> {
        postLogToServer("onCBDisconnected code=" + errorCode);
        componentValid = false;
        if (connectionListener != null) {
            OnConnectionListener listener = connectionListener;
            connectionListener = null;
            listener.onDisconnected(SessionErrorImp.fromCBErrorCode(errorCode));
        }
    };

    private String getMyRosterId() {
        Participant myself = liveSession.getMyRoster();
        return myself != null ? myself.getParticipantId() : null;
    }

    /**
     * The engine is kept until cleanup. quitCoBrowse leaves it in place, so a later start or join
     * reuses the same instance and its event listener.
     */
    private CBProvider getCBProvider() {
        if (cbProvider == null) {
            cbProvider = new CBProvider(context, cbEventListener);
        }
        return cbProvider;
    }

    /**
     * On success, onSuccess runs before the caller hears of completion, so state such as
     * componentValid is already set by then. On failure only the caller is told, with the engine
     * code mapped through SessionErrorImp. Either argument may be null.
     */
    private static CBProvider.ApiCallback toCBCallback(final ApiCallback<Void> callback, final Runnable onSuccess) {
        return new CBProvider.ApiCallback() {
            @Override
            public void onSuccess() {
                if (onSuccess != null) {
                    onSuccess.run();
                }
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onFailed(CBProvider.CBErrorCode errorCode) {
                if (callback != null) {
                    callback.onFailed(SessionErrorImp.fromCBErrorCode(errorCode));
                }
            }
        };
    }

    /**
     * Starts co-browsing as the sharer. When the session is already being recorded, co-browse
     * recording is started too.
     */
    public void startCoBrowse(Config config, OnConnectionListener listener, ApiCallback<Void> callback) {
        postLogToServer("startCoBrowse");
        // The listener is stored before the engine call, so a disconnect that arrives while
        // connecting still reaches it.
        connectionListener = listener;
        getCBProvider().startCoBrowse(liveSession.getSessionKey(), getMyRosterId(),
                MXProxyInfoUtil.getInstance().buildNetworkProxy(), toCBCallback(callback, () -> {
                    componentValid = true;
                    // valueOf returns null for a state it does not list, which counts as not
                    // recording. Example: with state STARTED, startRecording(null) runs after
                    // componentValid became true, so its validity check passes.
                    MxRecordingStatus status = MxRecordingStatus.valueOf(liveSession.getRecordingState());
                    if (status == MxRecordingStatus.STARTED || status == MxRecordingStatus.RESUMED) {
                        startRecording(null);
                    }
                }));
    }

    public void joinCoBrowse(Config config, OnConnectionListener listener, ApiCallback<Void> callback) {
        postLogToServer("joinCoBrowse");
        // Same flow as startCoBrowse, but success only marks the component valid and never starts
        // recording.
        connectionListener = listener;
        getCBProvider().joinCoBrowse(liveSession.getSessionKey(), getMyRosterId(),
                MXProxyInfoUtil.getInstance().buildNetworkProxy(), toCBCallback(callback, () -> componentValid = true));
    }

    /**
     * A failed leave is reported as completed.
     */
    @Override
    public void quitCoBrowse(final ApiCallback<Void> callback) {
        postLogToServer("quitCoBrowse");
        // Validity and listener are cleared before leaving, so a disconnect caused by the leave
        // itself is reported to no one.
        componentValid = false;
        connectionListener = null;
        // With no engine ever created there is nothing to leave, and the call completes at once.
        if (cbProvider == null) {
            if (callback != null) {
                callback.onCompleted(null);
            }
            return;
        }
        cbProvider.leaveCoBrowse(new CBProvider.ApiCallback() {
            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onFailed(CBProvider.CBErrorCode errorCode) {
                // The failure is only logged; the caller sees completion either way.
                postLogToServer("quitCoBrowse failed code=" + errorCode);
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }
        });
    }

    public void startRecording(ApiCallback<Void> callback) {
        postLogToServer("startRecording");
        // Without an engine, or after a disconnect or quit, this fails with SessionErrorImp error
        // 260, the same error stopRecording uses.
        if (cbProvider == null || !componentValid) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(260));
            }
            return;
        }
        // No onSuccess step is passed because recording does not change this component's state.
        cbProvider.startRecording(toCBCallback(callback, null));
    }

    public void stopRecording(ApiCallback<Void> callback) {
        postLogToServer("stopRecording");
        if (cbProvider == null || !componentValid) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(260));
            }
            return;
        }
        cbProvider.stopRecording(toCBCallback(callback, null));
    }

    @Override
    public void cleanup() {
        Log.i(TAG, "cleanup");
        componentValid = false;
        if (cbProvider != null) {
            cbProvider.release();
            cbProvider = null;
        }
        connectionListener = null;
        // Once liveSession is null, postLogToServer in the base class logs locally instead of
        // posting to the server.
        liveSession = null;
        binderSdk = null;
    }

}
