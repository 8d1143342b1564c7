/*
 * Runs one meeting session on top of a LiveSessionInteractor: it starts or joins the meet, then
 * creates the chat, VoIP audio, video, screen-share, file-presenting and co-browse providers on
 * demand. Each active provider is kept both in its own field and in the components list, so that
 * reconnect events can reach it. Interactor callbacks arrive through the three listener interfaces
 * this class implements, and are forwarded to the app listeners after local state such as VoIP
 * status is refreshed. Nearly every public call is gated on sessionValid, which only
 * setSessionValid turns on. Teardown goes through quitSession (leave), forceEndSession (end for
 * all) or cleanup (release everything).
 */
package com.belrazo.meetsdk.internal;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.audio.AudioRoster;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.PhoneNumberInfo;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.binder.model.interactor.LiveSessionInteractorImpl;
import com.belrazo.binder.model.interactor.OnRequestPublicViewUrlCallback;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.util.TextUtils;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.ChatProvider;
import com.belrazo.meetsdk.CoBrowseProvider;
import com.belrazo.meetsdk.FilePresentingProvider;
import com.belrazo.meetsdk.MxSession;
import com.belrazo.meetsdk.Participant;
import com.belrazo.meetsdk.ScreenShareProvider;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.meetsdk.VideoProvider;
import com.belrazo.meetsdk.VoipProvider;
import com.belrazo.meetsdk.audio.AudioProviderImpl;
import com.belrazo.meetsdk.audio.MxVoipProvider;
import com.belrazo.meetsdk.chat.ChatProviderImpl;
import com.belrazo.meetsdk.cobrowse.CoBrowseProviderImpl;
import com.belrazo.meetsdk.error.SessionErrorImp;
import com.belrazo.meetsdk.fileshare.FilePresentingProviderImpl;
import com.belrazo.meetsdk.screenshare.MxScreenShareProviderImpl;
import com.belrazo.meetsdk.video.MxVideoProviderImp;
import com.belrazo.mxtracer.MXTracer;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
* The implement of MxSession
*/
public class MxSessionCoreImpl extends MxSession implements MxSessionProvider, LiveSessionInteractor.OnLiveSessionEventListener, LiveSessionInteractor.OnSessionRosterEventsListener, LiveSessionInteractor.ComponentStatusListener {
    /**
     * Used as the tag for local log lines and as the type for most server log entries.
     */
    private final static String TAG = "MxSessionProvider";
    /**
     * True from the moment a leave or end request is sent until its callback runs. cleanup also
     * resets it. Callers read it through isEnding() to tell that a teardown is in flight.
     */
    private boolean isEnding;

    /**
     * Sends the raw JsonRequests for recording, muting and tagging, and reads binder properties.
     * It is handed to every provider and is null after cleanup.
     */
    private MxBinderSdk binderSdk;
    private Context context;
    /**
     * Created in init and set to null in cleanup. Most getters check it for null and return a
     * default (false, null, empty or STOPPED) once it is gone.
     */
    LiveSessionInteractor liveSession;

    /**
     * Set by joinSession. It receives participant, component, recording, lock and reconnect
     * events, and is cleared by cleanup.
     */
    private OnSessionEventListener sessionEventListener;
    /**
     * Told when the session ended or failed to end, whether the end was requested here or came
     * from the interactor.
     */
    private OnLifeCycleEventListener lifeCycleListener;
    private OnRosterRoleChangedListener rosterRoleListener;
    private MxSessionEventListener mxSessionEventListener;

    // true when the session is valid
    private boolean sessionValid = false;
    /**
     * Set to true when a VoIP or video join begins, before its result is known. Only cleanup sets
     * these back to false.
     */
    private boolean onceJoinedAudio = false;
    private boolean onceJoinedVideo = false;

    /**
     * Each provider field is non-null only while its feature is active here. The join and start
     * methods refuse to create a second one, and the matching reset method removes it from
     * components, cleans it up and sets the field to null.
     */
    private ChatProviderImpl chatProvider;
    private AudioProviderImpl audioProvider;
    private MxVideoProviderImp videoProvider;
    private MxScreenShareProviderImpl screenShareProvider;
    private FilePresentingProviderImpl filePresentingProvider;
    private CoBrowseProviderImpl coBrowseProvider;
    /**
     * Holds the same provider objects as the fields above, so that onSessionDisconnected,
     * onSessionReconnected and the timeout can loop over the active ones. It must be kept in step
     * with the fields.
     */
    private ArrayList<MxComponent> components = new ArrayList<>();
    /**
     * Stored once the start or join request succeeds. It stays pending until onSessionReady
     * completes it with the session key, and is then dropped so it fires only once.
     */
    private ApiCallback<String> joinCallback;

    /**
     * Set by quitSession and endSession. While it is set, the interactor's own onSessionEnded is
     * not forwarded, because the leave or end callback already reports the end through
     * notifySessionEnded.
     */
    private boolean suppressEndCallbacks = false;
    /**
     * Makes sure onSessionUpToDate reaches the MxSessionEventListener only on the first
     * onSessionUpdated after init.
     */
    private boolean meetInfoUpdated;

    /**
     * Keeps the context for the providers that need it, then builds and wires the interactor in
     * init.
     */
    public MxSessionCoreImpl(Context context, MxBinderSdk session, String sessionId) {
        Log.i(TAG, "MxSessionCoreImpl context=" + context);
        this.context = context;
        init(session);
    }

    /**
     * Creates a fresh LiveSessionInteractorImpl and registers this object as its session, roster
     * and component-status listener. Events only start flowing once this has run.
     */
    private void init(MxBinderSdk session) {
        Log.w(TAG, "init sdk=" + session);
        this.binderSdk = session;
        this.liveSession = new LiveSessionInteractorImpl();
        this.liveSession.init(this.binderSdk, this, this);
        liveSession.setOnComponentStatusListener(this);
        meetInfoUpdated = false;

        // The lambda reads the liveSession field on every call. For that reason cleanup clears
        // this listener before it sets the field to null.
        MXTracer.setServerLogListener((tag, level, msg) -> liveSession.postServerLog(tag, msg));
    }

    /**
     * Sends SET_RECORDING_STATE for the current binder, with the enum's value and a new UUID as
     * request id. A successful response completes the callback. If this user is presenter and
     * co-browse is active, the change is then mirrored to co-browse recording: STARTED or RESUMED
     * starts it, PAUSED or STOPPED stops it. A finished but unsuccessful response fails with error
     * 1795 and the server's description. Responses that are neither successful nor done are
     * ignored.
     */
    private void setRecordingStatus(MxRecordingStatus status, ApiCallback<Void> callback) {
        JsonRequest request = new JsonRequest("SET_RECORDING_STATE");
        request.setObjectId(liveSession.getBinderId());
        request.setRequestId(UUID.randomUUID().toString());
        request.addDataItem("state", status.value());
        binderSdk.sendRequest(request, (response, error) -> {
            if (response.isRequestSuccess()) {
                if (callback != null) {
                    callback.onCompleted(null);
                }
                // Only the presenter drives co-browse recording, so the other participants leave
                // their co-browse provider alone here.
                if (coBrowseProvider != null && isPresenter()) {
                    switch (status) {
                        case STARTED:
                        case RESUMED:
                            coBrowseProvider.startRecording(null);
                            break;
                        case PAUSED:
                        case STOPPED:
                            coBrowseProvider.stopRecording(null);
                            break;
                    }
                }
            } else if (response.isRequestDone()) {
                // Reached when the server has finished the request without success.
                postServerLog("MxSessionCoreImpl", "setRecordingState failed with response=" + response);
                Log.e(TAG, "Failed to set recording status and error code is " + response.getErrorCode() + ", error message is " + response.getErrorDescription());
                if (callback != null) {
                    callback.onFailed(SessionErrorImp.getError(1795, response.getErrorDescription()));
                } else {
                    Log.e(TAG, "setRecordingState failed. response=" + response);
                }
            }
        });
    }

    /**
     * Asks each active provider to quit its feature, passing no callback, then empties components.
     * quitSession calls it before leaving the meet so that the features are closed while the
     * session is still joined. Only the co-browse provider also gets cleanup() here.
     */
    private void quitComponents() {
        postServerLog(TAG, "quitComponents");
        if (chatProvider != null) {
            chatProvider.quitChat(null);
            chatProvider = null;
        }
        if (audioProvider != null) {
            audioProvider.quitVoip(null);
            audioProvider = null;
        }
        if (videoProvider != null) {
            videoProvider.quitVideo(null);
            videoProvider = null;
        }
        if (screenShareProvider != null) {
            screenShareProvider.quitShare(null);
        }
        if (filePresentingProvider != null) {
            filePresentingProvider.quitShare(null);
            filePresentingProvider = null;
        }
        if (coBrowseProvider != null) {
            coBrowseProvider.quitCoBrowse(null);
            coBrowseProvider.cleanup();
            coBrowseProvider = null;
        }
        // The fields are set to null again after the list is cleared, so none of the quit
        // providers stays reachable through them.
        components.clear();
        audioProvider = null;
        videoProvider = null;
        filePresentingProvider = null;
        chatProvider = null;
    }

    /**
     * Ends the meet for everyone through endMeet. The co-browse provider is reset first, and the
     * save-meet-files listener is detached so no file prompt follows. On success
     * notifySessionEnded tells the lifecycle listener and the callback. On error the lifecycle
     * listener gets a GhostSession (true, current time, session key) with the code, and the
     * callback fails. Without an interactor the session is simply reported as ended.
     */
    private void endSession(ApiCallback<Void> callback) {
        resetCoBrowseProvider();
        if (liveSession != null) {
            postServerLog(TAG, "endSession callback=" + callback);
            // Must be set before endMeet so that an onSessionEnded arriving from the interactor
            // during the request is not reported twice.
            suppressEndCallbacks = true;
            isEnding = true;
            Log.i(TAG, "endSession: remove OnSaveMeetFilesListener");
            liveSession.setSaveMeetFilesListener(null);
            Log.i(TAG, "endSession: mIsEnding={}", isEnding);
            liveSession.endMeet(new Interactor.Callback<Boolean>() {
                @Override
                public void onCompleted(Boolean result) {
                    Log.i(TAG, "endMeet: completed");
                    isEnding = false;
                    notifySessionEnded(callback);
                } // end of onCompleted

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "onSessionLeaveFailed, code=" + errorCode + " message=" + message);
                    isEnding = false;
                    if (lifeCycleListener != null) {
                        GhostSession ghostSession = new GhostSession(true, System.currentTimeMillis(), liveSession.getSessionKey());
                        lifeCycleListener.onSessionEndFailed(ghostSession, errorCode, message);
                    }
                    if (callback != null) {
                        callback.onFailed(SessionErrorImp.getError(errorCode, message));
                    }
                }
            });
        } else {
            notifySessionEnded(callback);
            Log.w(TAG, "endSession, session isn't in progress!");
        }
    }

    /**
     * Converts the interactor's raw recording state into the public RecordingStatus. STOPPED and
     * any unknown value give None, STARTED and RESUMED both give Started, and PAUSED gives Paused.
     * For example, a resumed recording reads as Started, the same as one freshly started.
     */
    private RecordingStatus toRecordingStatus(int status) {
        if (MxRecordingStatus.valueOf(status) == MxRecordingStatus.STOPPED) {
            return RecordingStatus.None;
        } else if (MxRecordingStatus.valueOf(status) == MxRecordingStatus.RESUMED
                || MxRecordingStatus.valueOf(status) == MxRecordingStatus.STARTED) {
            return RecordingStatus.Started;
        } else if (MxRecordingStatus.valueOf(status) == MxRecordingStatus.PAUSED) {
            return RecordingStatus.Paused;
        } else {
            return RecordingStatus.None;
        }
    }

    /**
     * Resets all six providers. Each one that exists is removed from components, cleaned up and
     * set to null, and missing ones are skipped.
     */
    private void clearComponentsBeforeFinish() {
        String tag = "clearComponentsBeforeFinish";
        Log.w(TAG, tag);
        postServerLog(TAG, tag + " ");

        resetVideoProvider();
        resetChatProvider();
        resetVoipProvider();
        resetScreenShareProvider();
        resetFileShareProvider();
        resetCoBrowseProvider();
    }

    /**
     * Reports the end to the lifecycle listener first and then to the callback. Either one may be
     * null.
     */
    private void notifySessionEnded(ApiCallback<Void> callback) {
        if (lifeCycleListener != null) {
            lifeCycleListener.onSessionEnded();
        }

        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    @Override
    public void cleanup() {
        // Level 500 is logged locally at debug level.
        logByLevel(500, "cleanup");
        //clear temp data
        isEnding = false;
        // Invalidating first makes every gated public call refuse while teardown runs.
        this.sessionValid = false;
        this.setOnceJoinedAudio(false);
        this.setOnceJoinedVideo(false);
        // Cleared before liveSession is set to null, so that tracer output cannot reach a missing
        // interactor.
        MXTracer.setServerLogListener(null);

        if (this.liveSession != null) {
            this.liveSession.cleanup();
            this.liveSession = null;
        }

        // Runs after liveSession is null, so the server log lines posted by the reset methods fall
        // back to a local error line in postServerLog.
        clearComponentsBeforeFinish();
        components.clear();

        this.sessionEventListener = null;
        this.lifeCycleListener = null;
        this.binderSdk = null;
    }

    /**
     * Copies the audio provider's view of this participant's VoIP status onto the roster. With no
     * audio provider the status is set to null, so participants show no VoIP state once audio is
     * left.
     */
    private void updateVoipStatusFromComponent(SessionRoster roster) {
        Log.d(TAG, "updateVoipStatusFromComponent according to mAudioProvider=" + audioProvider);
        if (null != audioProvider) {
            Participant.VoipStatus status = audioProvider.getAudioStatus(roster.getParticipantId());
            postServerLog(TAG, "updateVoipStatusFromComponent newStatus=" + status);
            roster.updateAudioComponentStatus(status);
        } else {
            roster.updateAudioComponentStatus(null);
        }
    }

    /**
     * The same pattern as the other reset methods. It is safe to call repeatedly, because it does
     * nothing once the field is null.
     */
    private void resetVoipProvider() {
        Log.w(TAG, "resetVoipProvider mAudioProvider=" + audioProvider);
        postServerLog(TAG, "resetVoipProvider mAudioProvider=" + audioProvider);
        if (null != audioProvider) {
            components.remove(audioProvider);
            audioProvider.cleanup();
            audioProvider = null;
        }
    }

    private void resetChatProvider() {
        if (null != chatProvider) {
            components.remove(chatProvider);
            chatProvider.cleanup();
            chatProvider = null;
        }
    }

    private void resetVideoProvider() {
        Log.i(TAG, "resetVideoProvider mVideoProvider=" + videoProvider);
        if (null != videoProvider) {
            components.remove(videoProvider);
            videoProvider.cleanup();
            videoProvider = null;
        }
    }

    private void resetScreenShareProvider() {
        Log.i(TAG, "resetScreenShareProvider mSShareProvider=" + screenShareProvider);
        if (null != screenShareProvider) {
            components.remove(screenShareProvider);
            screenShareProvider.cleanup();
            screenShareProvider = null;
        }
    }

    private void resetFileShareProvider() {
        Log.i(TAG, "resetFileShareProvider mFilePresentingProvider=" + filePresentingProvider);
        if (null != filePresentingProvider) {
            components.remove(filePresentingProvider);
            filePresentingProvider.cleanup();
            filePresentingProvider = null;
        }
    }

    private void resetCoBrowseProvider() {
        Log.d(TAG, "resetCoBrowseProvider mCoBrowseProvider=" + coBrowseProvider);
        if (null != coBrowseProvider) {
            components.remove(coBrowseProvider);
            coBrowseProvider.cleanup();
            coBrowseProvider = null;
        }
    }

    /**
     * Posts this user's roster id and the host, presenter and guest flags to the server log. It
     * returns quietly when the interactor or own roster is missing.
     */
    private void logMyRoster() {
        if (this.liveSession == null) {
            return;
        }
        SessionRoster mineRoster = (SessionRoster) this.liveSession.getMyRoster();

        if (mineRoster == null) {
            return;
        }

        String msg = "rosterId:" + mineRoster.getParticipantId() + " isHost:" + mineRoster.isHost()
                + " isPresenter:" + mineRoster.isPresenter() + " isGuest:" + mineRoster.isAnonymous();
        postServerLog("User Info", msg);
    }

    /**
     * Returns true, and fails the optional callback with error 5, when called off the main thread.
     * Callers must return at once when it does. The null callback passed by getParticipants is
     * allowed.
     */
    private boolean failIfNotMainThread(String msg, ApiCallback<Void> callback) {
        if (!MxSessionManager.isInMainThread()) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(5));
            }
            Log.e(TAG, msg);
            return true;
        }
        return false;
    }

    /**
     * Sends one DTMF character through the VoIP provider. Success and failure are only logged.
     * Without an active VoIP provider nothing is sent.
     */
    public void sendDtmfCode(char code) {
        Log.i(TAG, "sendDtmfCode: code={}", code);
        if (audioProvider != null) {
            audioProvider.sendDTMF(code, new ApiCallback<Boolean>() {
                @Override
                public void onCompleted(Boolean sucess) {
                    Log.i(TAG, "sendDTMF: completed");
                }

                @Override
                public void onFailed(SessionError error) {
                    Log.e(TAG, "sendDTMF: error={}", error);
                }
            });
        } else {
            Log.w(TAG, "sendDtmfCode: audio provider is invalid");
        }
    }

    /**
     * Wraps the public SessionConfig in an MxSessionConfig and takes the same path as the overload
     * below.
     */
    @Override
    public void joinSession(SessionConfig config, @NonNull ApiCallback<String> callback,
                            @NonNull OnSessionEventListener listener) {
        Log.w(TAG, "joinSession with SessionConfig");
        joinSession(new MxSessionConfig(config), callback, listener);
    }

    /**
     * The gate checked by the join, mute, recording and quit calls. Only cleanup turns it back
     * off.
     */
    @Override
    public void setSessionValid(boolean sessionValid) {
        this.sessionValid = sessionValid;
    }

    /**
     * An empty sessionId starts a new meet with the whole config; otherwise the existing meet is
     * joined with its id, username, email and password. In both cases the callback is not
     * completed when the request finishes. It is parked in joinCallback and completed by
     * onSessionReady with the session key, while a request error fails it directly. The listener
     * is stored first so that events during the join reach it.
     */
    @Override
    public void joinSession(MxSessionConfig config, ApiCallback<String> callback,
                            OnSessionEventListener listener) {
        logByLevel(500, "joinSession config=" + config + " callback=" + callback);
        this.sessionEventListener = listener;

        if (TextUtils.isEmpty(config.sessionId)) {
            Log.i(TAG, "joinSession(), start Meet");
            // Auto start meet
            postServerLog("MxSessionCoreImpl", "Try to Start Meet");
            liveSession.startMeet(config, new Interactor.Callback<String>() {
                @Override
                public void onCompleted(String result) {
                    postServerLog("MxSessionCoreImpl", "Meet is started.");
                    // Completing here would be too early, because the session becomes usable only
                    // when onSessionReady arrives.
                    joinCallback = callback;
                    String msg = "Session is started sessionKey=" + result;
                    logByLevel(500, msg);
                }

                @Override
                public void onError(int errorCode, String message) {
                    if (callback != null) {
                        callback.onFailed(SessionErrorImp.getError(errorCode, message));
                    } else {
                        Log.e(TAG, "Session failed to start code" + errorCode + " message=" + message);
                    }
                }
            });
        } else {
            Log.i(TAG, "joinSession(), an existed session, sessionId=" + config.sessionId);
            // Join Meet
            postServerLog("MxSessionCoreImpl", "Try to Join Meet");
            liveSession.joinMeet(config.sessionId, config.username, config.email, config.password, new Interactor.Callback<String>() {
                @Override
                public void onCompleted(String result) {
                    postServerLog("MxSessionCoreImpl", "Meet is joined.");
                    // Same deferral as the start path: onSessionReady delivers the key.
                    joinCallback = callback;

                    String msg = "Session is joined sessionKey=" + result;
                    logByLevel(500, msg);
                }

                @Override
                public void onError(int errorCode, String message) {
                    if (callback != null) {
                        callback.onFailed(SessionErrorImp.getError(errorCode, message));
                    } else {
                        Log.w(TAG, "joinMeet failed code=" + errorCode + " message=" + message);
                    }
                }
            });
        }
    }

    /**
     * Must run off the main thread, and throws for a null callback or listener. It fails with 259
     * when the session is invalid and with 1537 when chat is already active. The provider is
     * stored and added to components before joining, so that a failure or a chat-left event can
     * reset it.
     */
    @Override
    public void joinChat(ChatProvider.OnChatEventListener listener, ApiCallback<ChatProvider> callback) throws Exception {
        postServerLog("MxSessionCoreImpl", "joinChat mSessionValid=" + sessionValid);
        MxSessionManager.assertNonMainThread();

        if (null == callback || null == listener) {
            postServerLog("MxSessionCoreImpl", "joinChat Callback and listen can not be null while join component!");
            throw new Exception("Callback and listen can not be null while join component!");
        }

        if (!sessionValid) {
            callback.onFailed(SessionErrorImp.getError(259));
            Log.e(TAG, "Join chat failed because of invalid session");
            return;
        }

        if (null != chatProvider) {
            callback.onFailed(SessionErrorImp.getError(1537));
            logByLevel(200, "joinChat chat_already_in_progress");
            return;
        }

        logByLevel(500, "joinChat start");
        chatProvider = new ChatProviderImpl(binderSdk, liveSession);
        components.add(chatProvider);
        // When the chat ends from the provider's side, the field and list entry are dropped so a
        // later joinChat can create a new provider.
        chatProvider.setChatLeftListener(() -> {
            resetChatProvider();
        });

        chatProvider.joinChat(listener, new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                callback.onCompleted(chatProvider);
                String msg = "joinChat completed";
                logByLevel(500, msg);
            }

            @Override
            public void onFailed(SessionError error) {
                // Reset before reporting, so the caller may retry from inside onFailed.
                resetChatProvider();
                callback.onFailed(error);
                String msg = "joinChat failed";
                logByLevel(200, msg);
            }
        });
    }

    /**
     * Has the same thread and argument rules as joinChat, and fails with 1026 when VoIP is already
     * active. The provider is created, registered and bound to the SDK and interactor before its
     * left listener, roster listener and join are set up. On success the own roster is refreshed,
     * and then the provider is handed to the callback.
     */
    @Override
    public void joinAudioWithVoip(boolean muted, VoipProvider.OnVoipEventListener listener, ApiCallback<VoipProvider> callback) throws Exception {
        postServerLog("MxSessionCoreImpl", "joinAudioWithVoip isMuted=" + muted);
        MxSessionManager.assertNonMainThread();
        if (null == callback || null == listener) {
            throw new Exception("Callback and listen can not be null while join component!");
        }
        if (!sessionValid) {
            callback.onFailed(SessionErrorImp.getError(259));
            Log.e(TAG, "Join audio with voip failed because of invalid session");
            return;
        }
        if (null != audioProvider) {
            callback.onFailed(SessionErrorImp.getError(1026));
            return;
        }
        // Set before the outcome is known, so a failed join still counts as once joined.
        setOnceJoinedAudio(true);
        logByLevel(500, "joinAudioWithVoip start");
        audioProvider = new AudioProviderImpl(context);
        components.add(audioProvider);
        audioProvider.initWith(binderSdk, liveSession);
        // After VoIP ends, the provider is dropped first. The own roster is then re-sent, so
        // updateVoipStatusFromComponent clears its audio status and the app is told.
        audioProvider.setOnLeftListener(provider -> {
            postServerLog(TAG, "onVoipLeft");
            resetVoipProvider();
            onRosterUpdate(getMyself());
            // this will notify on audio status update when Left.
        });

        // Maps audio-server roster events to session rosters and sends each one through
        // onRosterUpdate, which refreshes VoIP status and notifies the app.
        MxVoipProvider.OnVoipRosterEventListener voipRosterEventListener = new MxVoipProvider.OnVoipRosterEventListener() {
            @Override
            public void onVoipRostersUpdated(List<AudioRoster> updatedRosters) {
                if (null == liveSession) {
                    return;
                }

                for (AudioRoster audioRoster : updatedRosters) {
                    // Checked on every pass, because the provider can be reset while the list is
                    // being walked; the rest of the list is then dropped.
                    if (null == audioProvider) {
                        return;
                    }
                    // Rosters are matched by rosterId here, but by SSRC in onVoipRostersLeft.
                    SessionRoster roster = (SessionRoster) liveSession.getParticipantByRosterId(audioRoster.rosterId);
                    if (null != roster) {
                        onRosterUpdate(roster);
                        postServerLog("MxSessionCoreImpl", "onVoipRostersUpdated roster=" + roster.toDesensitizedString());
                    } else {
                        postServerLog("MxSessionCoreImpl", "onVoipRostersUpdated: cannot find the user by " + audioRoster.ssrc);
                    }
                }
            }

            @Override
            public void onVoipRostersLeft(List<AudioRoster> leftRosters) {
                postServerLog("MxSessionCoreImpl", "onVoipRostersLeft roster=");
                if (null == liveSession) {
                    return;
                }

                for (AudioRoster audioRoster : leftRosters) {
                    SessionRoster roster = null;
                    Log.d(TAG, "mAudioProvider==" + audioProvider);
                    if (null == audioProvider) {
                        return;
                    }
                    // A left entry with this device's own SSRC clears the own roster's audio
                    // status directly. Other entries are looked up by SSRC and may not be found.
                    if (audioProvider.getSelfSSRC() == audioRoster.ssrc) {
                        roster = (SessionRoster) liveSession.getMyRoster();
                        roster.updateAudioComponentStatus(null);
                    } else {
                        roster = (SessionRoster) liveSession.getParticipantBySSRC(audioRoster.ssrc);
                    }

                    if (null != roster) {
                        onRosterUpdate(roster);
                        postServerLog("MxSessionCoreImpl", "onVoipRostersLeft roster=" + roster.toDesensitizedString());
                    }
                }
            }
        };

        // Registered before joinVoip so that roster updates during the join are not lost.
        audioProvider.setOnRosterEventListener(voipRosterEventListener);
        MxVoipProvider.VoipConfig config = new MxVoipProvider.VoipConfig();
        config.isMuted = muted;
        audioProvider.joinVoip(config, listener, new ApiCallback<Void>() {
            @Override
            public void onFailed(SessionError error) {
                // Drops the half-built provider so a retry is accepted instead of failing with
                // 1026.
                resetVoipProvider();
                callback.onFailed(error);
                String msg = "Join audio failed and error code is " + error.getErrorCode()
                        + ", error message is " + error.getErrorMessage();
                logByLevel(200, msg);
            }

            @Override
            public void onCompleted(Void result) {
                // refresh my roster's voip status
                if (null != liveSession) {
                    // Refreshing the own roster before completing lets the app see its new audio
                    // state no later than the provider.
                    SessionRoster myRoster = (SessionRoster) liveSession.getMyRoster();
                    onRosterUpdate(myRoster);
                }
                callback.onCompleted(audioProvider);
                String msg = "Join audio with voip successfully";
                logByLevel(500, msg);
            }
        });
    }

    /**
     * Follows the same pattern as joinAudioWithVoip, with error 1282 when video is already active.
     * Unlike audio, the video left listener only resets the provider and sends no roster update.
     */
    @Override
    public void joinVideo(VideoProvider.OnVideoEventListener listener, ApiCallback<VideoProvider> callback) throws Exception {
        postServerLog("MxSessionCoreImpl", "joinVideo mSessionValid=" + sessionValid);
        MxSessionManager.assertNonMainThread();

        if (null == callback || null == listener) {
            throw new Exception("Callback and listen can not be null while join component!");
        }
        if (!sessionValid) {
            callback.onFailed(SessionErrorImp.getError(259));
            Log.e(TAG, "Join video failed because of invalid session");
            return;
        }

        if (null != videoProvider) {
            callback.onFailed(SessionErrorImp.getError(1282));
            return;
        }
        // Like the audio flag, this is set before the join result.
        setOnceJoinedVideo(true);
        logByLevel(500, "joinVideo start");
        this.videoProvider = new MxVideoProviderImp(context);
        components.add(videoProvider);

        this.videoProvider.initWith(binderSdk, liveSession);
        this.videoProvider.setOnLeftListener(provider -> {
            postServerLog(TAG, "onVideoLeft");
            resetVideoProvider();
        });

        this.videoProvider.joinVideo(listener, new ApiCallback<Void>() {
            @Override
            public void onFailed(SessionError error) {
                resetVideoProvider();
                callback.onFailed(error);
                String msg = "Failed to joinVideo and error code is " + error.getErrorCode()
                        + ", error message is " + error.getErrorMessage();
                logByLevel(200, msg);
            }

            @Override
            public void onCompleted(Void result) {
                callback.onCompleted(videoProvider);
                String msg = "joinVideo successfully";
                logByLevel(500, msg);
            }
        });
    }

    // Posts the message to the server log and logs it locally: 200 error, 300 warn, 400 info, 500 debug.
    private void logByLevel(int level, String msg) {
        postServerLog(TAG, msg);
        switch (level) {
            case 400:
                Log.i(TAG, msg);
                break;
            case 200:
                Log.e(TAG, msg);
                break;
            case 300:
                Log.w(TAG, msg);
                break;
            case 500:
                Log.d(TAG, msg);
                break;
        }
    }

    /**
     * Starts sharing this device's screen with the given app data. It fails with 514 when a
     * screen-share provider already exists. init() must run before startScreenShare. The lifecycle
     * listener resets the provider when the share stops, so a new share can be started.
     */
    @Override
    public void startScreenShare(Object appData, ScreenShareProvider.OnScreenShareEventListener listener, ApiCallback<ScreenShareProvider> callback) throws Exception {
        postServerLog("MxSessionCoreImpl", "startScreenShare mSessionValid=" + sessionValid);
        MxSessionManager.assertNonMainThread();
        if (null == callback || null == listener) {
            throw new Exception("Callback and listen can not be null while start component!");
        }
        if (!sessionValid) {
            callback.onFailed(SessionErrorImp.getError(259));
            Log.e(TAG, "Start screen share failed because of invalid session");
            return;
        }
        if (null != screenShareProvider) {
            callback.onFailed(SessionErrorImp.getError(514));
            return;
        }
        postServerLog(TAG, "startScreenShare create Provider");
        this.screenShareProvider = new MxScreenShareProviderImpl(context, binderSdk, liveSession);
        components.add(screenShareProvider);
        // Without this reset, any later screen-share call would keep failing with 514.
        this.screenShareProvider.setOnLifeCycleEventListener(() -> {
            Log.w(TAG, "onScreenShareStopped");
            postServerLog(TAG, "onScreenShareStopped");
            resetScreenShareProvider();
        });
        this.screenShareProvider.init();
        this.screenShareProvider.startScreenShare(appData, listener, new ApiCallback<Void>() {
            @Override
            public void onFailed(SessionError error) {
                resetScreenShareProvider();
                callback.onFailed(error);
                String msg = "Failed to start screen share and error code is " + error.getErrorCode()
                        + ", error message is " + error.getErrorMessage();
                postServerLog(TAG, msg);
                Log.e(TAG, msg);
            }

            @Override
            public void onCompleted(Void result) {
                callback.onCompleted(screenShareProvider);
                String msg = "Start screen share successfully";
                postServerLog(TAG, msg);
                Log.i(TAG, "StartScreenShare successfully");

            }
        });
    }

    /**
     * Joins a screen share already running, as a viewer. The checks, error codes and lifecycle
     * handling match startScreenShare; only the final provider call differs, and it takes no app
     * data.
     */
    @Override
    public void joinScreenShare(ScreenShareProvider.OnScreenShareEventListener listener, ApiCallback<ScreenShareProvider> callback) throws Exception {
        postServerLog("MxSessionCoreImpl", "joinScreenShare mSessionValid=" + sessionValid);
        MxSessionManager.assertNonMainThread();
        if (null == callback || null == listener) {
            throw new Exception("Callback and listen can not be null while join component!");
        }
        if (!sessionValid) {
            callback.onFailed(SessionErrorImp.getError(259));
            Log.e(TAG, "Join screen share failed because of invalid session");
            return;
        }
        if (null != screenShareProvider) {
            callback.onFailed(SessionErrorImp.getError(514));
            return;
        }
        postServerLog(TAG, "joinScreenShare create Provider");
        this.screenShareProvider = new MxScreenShareProviderImpl(context, binderSdk, liveSession);
        components.add(screenShareProvider);
        this.screenShareProvider.setOnLifeCycleEventListener(() -> {
            Log.w(TAG, "onScreenShareStopped");
            postServerLog(TAG, "onScreenShareStopped");
            resetScreenShareProvider();
        });
        this.screenShareProvider.init();
        this.screenShareProvider.joinScreenShare(listener, new ApiCallback<Void>() {
            @Override
            public void onFailed(SessionError error) {
                resetScreenShareProvider();
                callback.onFailed(error);
                String msg = "Failed to join screen share and error code is " + error.getErrorCode()
                        + ", error message is " + error.getErrorMessage();
                postServerLog(TAG, msg);
                Log.e(TAG, msg);
            }

            @Override
            public void onCompleted(Void result) {
                callback.onCompleted(screenShareProvider);
                String msg = "Join screen share successfully";
                postServerLog(TAG, msg);
                Log.i(TAG, "JoinScreenShare successfully");
            }
        });
    }

    /**
     * Joins file presenting under the usual thread, argument and session checks, and fails with
     * 769 when a provider already exists. When presenting stops, the provider is reset.
     * onComponentStarted may also stop and reset it when another participant starts sharing.
     */
    @Override
    public void joinFilePresenting(FilePresentingProvider.OnFilePresentingEventListener listener, ApiCallback<FilePresentingProvider> callback) throws Exception {
        postServerLog("MxSessionCoreImpl", "joinFilePresenting mSessionValid=" + sessionValid);
        MxSessionManager.assertNonMainThread();
        Log.i(TAG, "joinFilePresenting listener=" + listener);
        if (null == callback || null == listener) {
            throw new Exception("Callback and listen can not be null while join component!");
        }
        if (!sessionValid) {
            callback.onFailed(SessionErrorImp.getError(259));
            Log.e(TAG, "Join file presenting failed because of invalid session");
            return;
        }
        if (null != filePresentingProvider) {
            callback.onFailed(SessionErrorImp.getError(769));
            return;
        }
        this.filePresentingProvider = new FilePresentingProviderImpl(context, binderSdk, liveSession);
        components.add(filePresentingProvider);
        this.filePresentingProvider.setLifecycleListener(() -> {
            Log.w(TAG, "onFilePresentingStopped");
            resetFileShareProvider();
        });

        this.filePresentingProvider.init();
        this.filePresentingProvider.joinShare(listener, new ApiCallback<Void>() {
            @Override
            public void onFailed(SessionError error) {
                resetFileShareProvider();
                callback.onFailed(error);
                String msg = "Failed to join File presenting and error code is " + error.getErrorCode()
                        + ", error message is " + error.getErrorMessage();
                postServerLog(TAG, msg);
                Log.e(TAG, msg);
            }

            @Override
            public void onCompleted(Void result) {
                callback.onCompleted(filePresentingProvider);
                Log.i(TAG, "JoinFilePresenting successfully");
                String msg = "JoinFilePresenting successfully";
                postServerLog(TAG, msg);
            }
        });
    }

    /**
     * Has no thread assertion and no null-argument exception, unlike the other start calls, and
     * fails with 2050 when co-browse is already active. The caller's connection listener is
     * wrapped, so a disconnect first resets the provider and only then reports onDisconnected.
     */
    @Override
    public void startCoBrowse(@NonNull CoBrowseProvider.Config config, @NonNull CoBrowseProvider.OnConnectionListener connectionListener, @NonNull ApiCallback<CoBrowseProvider> callback) throws Exception {
        String tag = "startCoBrowse";
        postServerLog(TAG, tag + " mSessionValid=" + sessionValid);
        if (!sessionValid) {
            callback.onFailed(SessionErrorImp.getError(259));
            Log.w(TAG, "Start co-browse failed because of invalid session");
            return;
        }
        if (null != coBrowseProvider) {
            callback.onFailed(SessionErrorImp.getError(2050));
            return;
        }

        postServerLog(TAG, tag + " create Provider");
        coBrowseProvider = new CoBrowseProviderImpl(context, binderSdk, liveSession);
        components.add(coBrowseProvider);
        // Resetting before reporting lets the app start a new co-browse from inside
        // onDisconnected.
        CoBrowseProvider.OnConnectionListener listener = error -> {
            resetCoBrowseProvider();
            connectionListener.onDisconnected(error);
        };

        this.coBrowseProvider.startCoBrowse(config, listener, new ApiCallback<Void>() {
            @Override
            public void onFailed(SessionError error) {
                resetCoBrowseProvider();
                callback.onFailed(error);
                String msg = "Failed to start co-browse and error code is " + error.getErrorCode()
                        + ", error message is " + error.getErrorMessage();
                postServerLog(TAG, msg);
                Log.e(TAG, msg);
            }

            @Override
            public void onCompleted(Void result) {
                callback.onCompleted(coBrowseProvider);
                postServerLog(TAG, "Start co-browse successfully");
                Log.d(TAG, tag + " successfully");
            }
        });
    }

    /**
     * Joins an existing co-browse session. The checks, the 2050 duplicate error and the disconnect
     * wrapping are the same as in startCoBrowse.
     */
    @Override
    public void joinCoBrowse(@NonNull CoBrowseProvider.Config config, @NonNull CoBrowseProvider.OnConnectionListener connectionListener, @NonNull ApiCallback<CoBrowseProvider> callback) throws Exception {
        String tag = "joinCoBrowse";
        postServerLog(TAG, tag + " mSessionValid=" + sessionValid);
        if (!sessionValid) {
            callback.onFailed(SessionErrorImp.getError(259));
            Log.w(TAG, "Join co-browse failed because of invalid session");
            return;
        }
        if (null != coBrowseProvider) {
            callback.onFailed(SessionErrorImp.getError(2050));
            return;
        }
        postServerLog(TAG, tag + " create Provider");

        coBrowseProvider = new CoBrowseProviderImpl(context, binderSdk, liveSession);
        components.add(coBrowseProvider);
        CoBrowseProvider.OnConnectionListener listener = error -> {
            resetCoBrowseProvider();
            connectionListener.onDisconnected(error);
        };

        this.coBrowseProvider.joinCoBrowse(config, listener, new ApiCallback<Void>() {
            @Override
            public void onFailed(SessionError error) {
                resetCoBrowseProvider();
                callback.onFailed(error);
                String msg = "Failed to join co-browse and error code is " + error.getErrorCode()
                        + ", error message is " + error.getErrorMessage();
                postServerLog(TAG, msg);
                Log.e(TAG, msg);
            }

            @Override
            public void onCompleted(Void result) {
                callback.onCompleted(coBrowseProvider);
                postServerLog(TAG, "Join co-browse successfully");
                Log.d(TAG, tag + " successfully");
            }
        });
    }

    /**
     * Main-thread only. It fails with 259 for an invalid session and with 2 for a null or empty
     * list. While VoIP is active, each participant is muted by participant id through the audio
     * provider, and the callback completes once every request is sent. Otherwise a single MUTE_V2
     * request lists the roster ids for the binder.
     */
    @Override
    public void mutePeers(List<Participant> participants, ApiCallback<Void> callback) {
        String msg = "Mute peers failed because of not in main thread";
        if (failIfNotMainThread(msg, callback)) {
            return;
        }
        if (!sessionValid) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(259));
            }
            Log.e(TAG, "Mute peers failed because of invalid session");
            return;
        }
        if (participants == null || participants.isEmpty()) {
            Log.e(TAG, "Mute peers failed because of participant list is empty");
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(2));
            }
            return;
        }

        if (null != audioProvider) {
            Log.d(TAG, "mutePeers going through Audio Server");
            for (Participant p : participants) {
                postServerLog(TAG, "mutePeers going through Audio Server p=" + p);
                audioProvider.mutePeer(p.getParticipantId(), new ApiCallback<Boolean>() {
                    @Override
                    public void onCompleted(Boolean result) {

                    }

                    @Override
                    public void onFailed(SessionError error) {
                        if (callback != null) {
                            callback.onFailed(null);
                        }
                    }
                });
            }
            if (callback != null) {
                callback.onCompleted(null);
            }
            return;
        }

        Log.i(TAG, "mutePeers: send mute request to biz.");
        JsonRequest request = new JsonRequest("MUTE_V2");
        request.setObjectId(liveSession.getBinderId());
        request.setRequestId(UUID.randomUUID().toString());
        List<String> ids = new ArrayList<>();
        for (Participant p : participants) {
            // The cast means that every entry must be a SessionRoster, as the interactor's
            // participant lists supply.
            ids.add(((SessionRoster) p).getId());
        }
        request.addDataItem("roster_ids", ids);
        // A successful response completes the callback. A finished failure passes on the server's
        // code and description, and intermediate responses are ignored.
        binderSdk.sendRequest(request, (response, error) -> {
            if (response.isRequestSuccess()) {
                if (callback != null) {
                    callback.onCompleted(null);
                } else {
                    Log.i(TAG, "Mute peers successfully");
                }
            } else if (response.isRequestDone()) {
                if (callback != null) {
                    callback.onFailed(SessionErrorImp.getError(response.getErrorCode(), response.getErrorDescription()));
                } else {
                    Log.e(TAG, "Failed to mute peers and error code is" + response.getErrorCode() + ", error message is " + response.getErrorDescription());
                }
            }
        });
    }

    /**
     * Mirrors mutePeers with unmutePeer calls on the audio path and UNMUTE_V2 on the server path,
     * using the same checks and error codes.
     */
    @Override
    public void unmutePeers(List<Participant> participants, ApiCallback<Void> callback) {
        String msg = "unmute peers failed because of not in main thread";
        if (failIfNotMainThread(msg, callback)) {
            return;
        }
        if (!sessionValid) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(259));
            }
            Log.e(TAG, "unmute peers failed because of invalid session");
            return;
        }
        if (participants == null || participants.isEmpty()) {
            Log.e(TAG, "Unmute peers failed because of invalid participant list");
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(2));
            }
            return;
        }

        if (null != audioProvider) {
            Log.i(TAG, "unmutePeers: send unmute request to mms.");
            for (Participant p : participants) {
                postServerLog(TAG, "unmutePeer going through Audio Server p=" + p);
                audioProvider.unmutePeer(p.getParticipantId(), new ApiCallback<Boolean>() {
                    @Override
                    public void onCompleted(Boolean result) {
                        Log.i(TAG, "unmutePeers onCompleted");
                    }

                    @Override
                    public void onFailed(SessionError error) {
                        if (callback != null) {
                            callback.onFailed(null);
                        }
                    }
                });
            }
            if (callback != null) {
                callback.onCompleted(null);
            }
            return;
        }

        Log.i(TAG, "unmutePeers: send unmute request to biz.");
        JsonRequest request = new JsonRequest("UNMUTE_V2");
        request.setObjectId(liveSession.getBinderId());
        request.setRequestId(UUID.randomUUID().toString());
        List<String> ids = new ArrayList<>();
        for (Participant p : participants) {
            ids.add(((SessionRoster) p).getId());
        }
        request.addDataItem("roster_ids", ids);

        binderSdk.sendRequest(request, (response, error) -> {
            if (response.isRequestSuccess()) {
                if (callback != null) {
                    callback.onCompleted(null);
                } else {
                    Log.i(TAG, "unmutePeers successfully");
                }
            } else if (response.isRequestDone()) {
                if (callback != null) {
                    callback.onFailed(SessionErrorImp.getError(response.getErrorCode(), response.getErrorDescription()));
                } else {
                    Log.e(TAG, "Failed to unmute peers and error code is " + response.getErrorCode() + ", error message is " + response.getErrorDescription());
                }
            }
        });
    }

    /**
     * Main-thread only. With VoIP active it waits for the audio provider's muteAll result before
     * completing. Otherwise it sends MUTE_ALL_V2, which carries only the binder id and request id,
     * with no participant list.
     */
    @Override
    public void muteAllPeers(ApiCallback<Void> callback) {
        String msg = "mute all peers failed because of not in main thread";
        if (failIfNotMainThread(msg, callback)) {
            return;
        }

        Log.i(TAG, "muteOthers()");
        if (!sessionValid) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(259));
            }
            Log.e(TAG, "Mute all failed because of invalid session");
            return;
        }
        if (null != audioProvider) {
            postServerLog(TAG, "muteAllPeers going through Audio Server ");
            audioProvider.muteAll(new ApiCallback<Boolean>() {
                @Override
                public void onCompleted(Boolean result) {
                    Log.i(TAG, "muteAllPeers successfully!");
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                }

                @Override
                public void onFailed(SessionError error) {
                    Log.e(TAG, "muteAllPeers, fail to muteAllPeers...");
                    postServerLog(TAG, "muteAllPeers going through Audio Server error=" + error);
                    if (callback != null) {
                        callback.onFailed(error);
                    }
                }
            });
            return;
        }

        postServerLog(TAG, "muteAllPeers going through BIZ Server ");
        JsonRequest request = new JsonRequest("MUTE_ALL_V2");
        request.setObjectId(liveSession.getBinderId());
        request.setRequestId(UUID.randomUUID().toString());
        binderSdk.sendRequest(request, (response, error) -> {
            if (response.isRequestSuccess()) {
                if (callback != null) {
                    callback.onCompleted(null);
                } else {
                    Log.i(TAG, "muteAllPeers successfully");
                }
                postServerLog(TAG, "muteAllPeers successfully going through BIZ Server ");
            } else if (response.isRequestDone()) {
                Log.e(TAG, "onResponse, fail to muteAllPeers...");
                postServerLog(TAG, "muteAllPeers going through BIZ Server error=" + response.getErrorCode());
                if (callback != null) {
                    callback.onFailed(SessionErrorImp.getError(response.getErrorCode(), response.getErrorDescription()));
                } else {
                    Log.e(TAG, "Failed to mute all peers and error code is " + response.getErrorCode() + ", error message is " + response.getErrorDescription());
                }
            }
        });
    }

    /**
     * Sends ROSTER_SET_TAG, using the roster's object id as the target and its id as the item. The
     * tag goes as a decimal string; for example, 7 is sent as "7". It fails with 2 for a null
     * participant, and the participant must be a SessionRoster.
     */
    @Override
    public void setParticipantTag(Participant participant, int tag, ApiCallback<Void> callback) {
        String msg = "setParticipantTag failed because of not in main thread";
        if (failIfNotMainThread(msg, callback)) {
            return;
        }

        if (!sessionValid) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(259));
            }
            Log.e(TAG, "set participant tag failed because of invalid session");
            return;
        }
        if (participant == null) {
            Log.e(TAG, "set participant tag failed because of null participant");
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(2));
            }
            return;
        }

        JsonRequest request = new JsonRequest("ROSTER_SET_TAG");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(((SessionRoster) participant).getObjectId());
        request.setItemId(((SessionRoster) participant).getId());
        request.addDataItem("tag", String.valueOf(tag));
        binderSdk.sendRequest(request, (response, error) -> {
            if (response.isRequestSuccess()) {
                if (callback != null) {
                    callback.onCompleted(null);
                }
            } else if (response.isRequestDone()) {
                if (callback != null) {
                    callback.onFailed(SessionErrorImp.getError(response.getErrorCode(), response.getErrorDescription()));
                } else {
                    Log.e(TAG, "Failed to set participant tag and error code is " + response.getErrorCode() + ", error message is " + response.getErrorDescription());
                }
            }
        });
    }

    /**
     * Checks the main thread inline, because failIfNotMainThread takes an ApiCallback of Void. It
     * fails with 1793 when the interactor's state is not STOPPED. It then asks for STARTED, and on
     * success completes with an empty string.
     */
    @Override
    public void startRecording(ApiCallback<String> callback) {
        postServerLog("MxSessionCoreImpl", "startRecording mSessionValid=" + sessionValid);
        String msg = "startRecording failed not in main thread";
        if (!MxSessionManager.isInMainThread()) {
            if (null != callback) {
                callback.onFailed(SessionErrorImp.getError(5));
            }
            Log.e(TAG, msg);
            return;
        }

        if (!sessionValid) {
            if (null != callback) {
                callback.onFailed(SessionErrorImp.getError(259));
            }
            Log.e(TAG, "Start recording failed because of invalid session");
            return;
        }
        Log.w(TAG, "startRecording callback=" + callback);
        MxRecordingStatus recordingState = MxRecordingStatus.valueOf(liveSession.getRecordingState());
        if (recordingState != MxRecordingStatus.STOPPED && null != callback) {
            callback.onFailed(SessionErrorImp.getError(1793));
            return;
        }
        setRecordingStatus(MxRecordingStatus.STARTED, new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (callback != null) {
                    callback.onCompleted("");
                }
            }

            @Override
            public void onFailed(SessionError error) {
                if (callback != null) {
                    callback.onFailed(error);
                }
            }
        });
    }

    /**
     * Sends PAUSED without checking the current state and leaves any rejection to the server.
     */
    @Override
    public void pauseRecording(ApiCallback<Void> callback) {
        postServerLog("MxSessionCoreImpl", "pauseRecording mSessionValid=" + sessionValid);
        String msg = "pauseRecording failed because of not in main thread";
        if (failIfNotMainThread(msg, callback)) {
            return;
        }
        if (!sessionValid) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(259));
            }
            Log.e(TAG, "Pause recording failed because of invalid session");
            return;
        }
        Log.w(TAG, "pauseRecording callback=" + callback);
        setRecordingStatus(MxRecordingStatus.PAUSED, callback);
    }

    /**
     * Sends RESUMED with the same checks as pauseRecording.
     */
    @Override
    public void resumeRecording(ApiCallback<Void> callback) {
        postServerLog("MxSessionCoreImpl", "resumeRecording mSessionValid=" + sessionValid);
        String msg = "resumeRecording failed because of not in main thread";
        if (failIfNotMainThread(msg, callback)) {
            return;
        }
        if (!sessionValid) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(259));
            }
            Log.e(TAG, "Resume recording failed because of invalid session");
            return;
        }
        Log.w(TAG, "resumeRecording callback=" + callback);
        setRecordingStatus(MxRecordingStatus.RESUMED, callback);
    }

    /**
     * Sends STOPPED. It shares the thread and session checks of the other recording calls.
     */
    public void stopRecording(ApiCallback<Void> callback) {
        postServerLog("MxSessionCoreImpl", "stopRecording mSessionValid=" + sessionValid);
        String msg = "stopRecording failed because of not in main thread";
        if (failIfNotMainThread(msg, callback)) {
            return;
        }
        if (!sessionValid) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(259));
            }
            Log.e(TAG, "Stop recording failed because of invalid session");
            return;
        }
        Log.w(TAG, "stopRecording callback=" + callback);
        setRecordingStatus(MxRecordingStatus.STOPPED, callback);
    }

    /**
     * Leaves the meet for this user only. isEnding and suppressEndCallbacks are set, the features
     * are quit, and leaveMeet is sent. Both outcomes complete the callback. On error 3000 the
     * lifecycle listener gets a GhostSession (false, current time, session key), while any other
     * error is reported to it as a normal end.
     */
    @Override
    public void quitSession(ApiCallback<Void> callback) {
        String msg = "quitSession failed because of not in main thread";
        if (failIfNotMainThread(msg, callback)) {
            return;
        }
        postServerLog("MxSessionCoreImpl", "quitSession mSessionValid=" + sessionValid);
        if (!sessionValid) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(259));
            }
            Log.e(TAG, "Quit session failed because of invalid session");
            return;
        }
        Log.w(TAG, "quitSession callback=" + callback);

        if (liveSession != null) {
            // Set before quitComponents, so provider teardown triggered there already sees the
            // session as ending.
            isEnding = true;
        }

        quitComponents();
        if (liveSession != null) {
            postServerLog(TAG, "quitSession callback=" + callback);
            suppressEndCallbacks = true;
            Log.i(TAG, "quitSession: remove OnSaveMeetFilesListener");
            liveSession.setSaveMeetFilesListener(null);
            Log.i(TAG, "quitSession: mIsEnding={}", isEnding);
            liveSession.leaveMeet(new Interactor.Callback<Boolean>() {
                @Override
                public void onCompleted(Boolean result) {
                    Log.i(TAG, "leaveMeet: completed");
                    isEnding = false;
                    notifySessionEnded(callback);
                } // end of onCompleted

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "onSessionLeaveFailed, code=" + errorCode + " message=" + message);
                    isEnding = false;
                    if (lifeCycleListener != null) {
                        // Only this code gets a GhostSession, flagged false, where endSession uses
                        // true.
                        if (liveSession != null && errorCode == 3000) {
                            GhostSession ghostSession = new GhostSession(false, System.currentTimeMillis(), liveSession.getSessionKey());
                            lifeCycleListener.onSessionEndFailed(ghostSession, errorCode, message);
                        } else {
                            lifeCycleListener.onSessionEnded();
                        }
                    }
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                }
            });
        } else {
            notifySessionEnded(callback);
            Log.w(TAG, "quitSession, session isn't in progress, don't leave session!");
        }
    }

    /**
     * The callback is required here, since the invalid-session path calls it without a null check.
     * The end itself is delegated to endSession.
     */
    @Override
    public void forceEndSession(@NonNull ApiCallback<Void> callback) {
        String msg = "forceEndSession failed because of not in main thread";
        if (failIfNotMainThread(msg, callback)) {
            return;
        }
        postServerLog("MxSessionCoreImpl", "forceEndSession mSessionValid=" + sessionValid);
        if (!sessionValid) {
            callback.onFailed(SessionErrorImp.getError(259));
            Log.e(TAG, "Force end session failed because of invalid session");
            return;
        }
        Log.i(TAG, "forceEndSession start");
        endSession(callback);
    }

    @Override
    public String getVersion() {
        // Formats the three fixed parts as a dotted string, giving 3.0.3.
        return String.format("%d.%d.%d", 3, 0, 3);
    }

    @Override
    public String getSessionTopic() {
        if (liveSession != null) {
            return liveSession.getSessionTopic();
        }
        // An empty topic stands for a missing interactor.
        return "";
    }

    @Override
    public void setOnLifeCycleEventListener(OnLifeCycleEventListener listener) {
        lifeCycleListener = listener;
    }

    @Override
    public void setOnRosterRoleChangedListener(OnRosterRoleChangedListener listener) {
        this.rosterRoleListener = listener;
    }

    @Override
    public void setMxSessionEventListener(MxSessionEventListener listener) {
        this.mxSessionEventListener = listener;
    }

    /**
     * Returns an empty string when the session is invalid and null when the interactor is gone, so
     * callers must handle both.
     */
    @Override
    public String getSessionId() {
        if (!sessionValid) {
            Log.e(TAG, "Get Session Id failed because of invalid session");
            return "";
        }
        if (liveSession != null) {
            return liveSession.getSessionKey();
        }
        return null;
    }

    /**
     * Returns null off the main thread or without an interactor, and an empty list when the
     * session is invalid.
     */
    @Override
    public List<Participant> getParticipants() {
        String msg = "forceEndSession failed because of not in main thread";
        if (failIfNotMainThread(msg, null)) {
            return null;
        }
        if (!sessionValid) {
            Log.e(TAG, "Get participants failed because of invalid session");
            return new ArrayList<>();
        }
        if (liveSession != null) {
            return liveSession.getParticipants();
        }
        return null;
    }

    /**
     * Each readiness check below returns false once the interactor is gone.
     */
    @Override
    public boolean isAudioConfReady() {
        if (liveSession != null) {
            return liveSession.isAudioConfReady();
        }
        return false;
    }

    @Override
    public boolean isVideoConfReady() {
        if (liveSession == null) {
            return false;
        }
        return liveSession.isVideoConfReady();
    }

    @Override
    public boolean isScreenShareConfReady() {
        if (liveSession == null) {
            return false;
        }
        return liveSession.isScreenShareConfReady();
    }

    /**
     * Returns null when the session is invalid or torn down, so callers such as the VoIP left
     * listener can pass null on.
     */
    @Override
    public Participant getMyself() {
        if (!sessionValid) {
            Log.e(TAG, "Get myself failed because of invalid session");
            return null;
        }
        if (liveSession == null) {
            return null;
        }
        return liveSession.getMyRoster();
    }

    /**
     * Returns null under the same conditions as getMyself.
     */
    public Participant getHostRoster() {
        if (!sessionValid) {
            Log.e(TAG, "Get host roster failed because of invalid session");
            return null;
        }
        if (liveSession == null) {
            return null;
        }
        return liveSession.getHostRoster();
    }

    /**
     * Reads the interactor's state of the meet, not whether a provider is held here, so a feature
     * started by another participant also reports true. It returns false when the session is
     * invalid or gone.
     */
    @Override
    public boolean isComponentStarted(ComponentType type) {
        if (!sessionValid) {
            Log.e(TAG, "Get component status because of invalid session");
            return false;
        }
        boolean isStarted = false;
        if (liveSession == null) {
            return isStarted;
        }
        switch (type) {
            case Chat:
                isStarted = liveSession.isChatStarted();
                break;
            case Audio:
                isStarted = liveSession.isAudioStarted();
                break;
            case Video:
                isStarted = liveSession.isVideoStarted();
                break;
            case FilePresenting:
                isStarted = liveSession.isFileShareStarted();
                break;
            case ScreenShare:
                isStarted = liveSession.isScreenShareStarted();
                break;
            case CoBrowse:
                isStarted = liveSession.isCoBrowseStarted();
                break;
        }
        Log.d(TAG, "isComponentStarted type = {} isStarted = {}", type, isStarted);
        postServerLog("MxSessionCoreImpl", "isComponentStarted type=" + type + "\uff0c isStarted=" + isStarted);
        return isStarted;
    }

    /**
     * Returns the coarse public status through toRecordingStatus, defaulting to None.
     */
    @Override
    public RecordingStatus getRecordingStatus() {
        if (!sessionValid) {
            Log.e(TAG, "Get recording status failed because of invalid session");
            return RecordingStatus.None;
        }
        if (liveSession == null) {
            return RecordingStatus.None;
        }
        return toRecordingStatus(liveSession.getRecordingState());
    }

    /**
     * Returns the raw state as an MxRecordingStatus, defaulting to STOPPED. This keeps RESUMED
     * distinct from STARTED.
     */
    @Override
    public MxRecordingStatus getMxRecordingStatus() {
        if (!sessionValid) {
            Log.e(TAG, "Get recording status failed because of invalid session");
            return MxRecordingStatus.STOPPED;
        }
        if (liveSession == null) {
            return MxRecordingStatus.STOPPED;
        }
        return MxRecordingStatus.valueOf(liveSession.getRecordingState());
    }

    /**
     * Parses the binder's telephone_conf property as JSON with a numbers array. In each entry,
     * is_default and location are optional, defaulting to false and an empty string, but number is
     * required. A missing number throws, and the list built so far is returned. For example, a
     * valid entry followed by one with no number yields a single entry. An empty property yields
     * an empty list.
     */
    @Override
    public List<PhoneNumberInfo> getTelephonyCallinNumbers() {
        postServerLog("MxSessionCoreImpl", "getTelephonyCallinNumbers mSessionValid=" + sessionValid);
        if (!sessionValid) {
            Log.e(TAG, "Get phone number info failed because of invalid session");
            return new ArrayList<>();
        }
        List<PhoneNumberInfo> numbers = new ArrayList<>();
        if (liveSession == null) {
            Log.e(TAG, "getNumbersInfo: the mLiveSession is invalid!");
            return numbers;
        }
        String jsonStringPhoneNumbers = binderSdk.getPropertyStringValue(liveSession.getBinderId(), null, "telephone_conf");
        Log.i(TAG, "jsonStringPhoneNumbers = " + jsonStringPhoneNumbers);
        postServerLog("MxSessionCoreImpl", "getTelephonyCallinNumbers jsonStringPhoneNumbers=" + jsonStringPhoneNumbers);
        try {
            if (!TextUtils.isEmpty(jsonStringPhoneNumbers)) {
                JSONObject jsonPhoneNumbers = new JSONObject(jsonStringPhoneNumbers);
                JSONArray jsonNumbers = jsonPhoneNumbers.optJSONArray("numbers");
                // A missing numbers array leaves the loop at once and returns an empty list.
                for (int i = 0; jsonNumbers != null && i < jsonNumbers.length(); i++) {
                    PhoneNumberInfo numberInfo = new PhoneNumberInfo();
                    JSONObject obj = jsonNumbers.optJSONObject(i);
                    numberInfo.setIs_default(obj.optBoolean("is_default"));
                    numberInfo.setLocation(obj.optString("location"));
                    numberInfo.setNumber(obj.getString("number"));
                    numbers.add(numberInfo);
                }
                return numbers;
            }
        } catch (JSONException e) {
            Log.w(TAG, "", e);
            Log.e(TAG, "getNumbersInfo: the mLiveSession is invalid!");
        }
        return numbers;
    }

    /**
     * Returns null while no screen share is active here.
     */
    public MxScreenShareProviderImpl getScreenShareProvider() {
        Log.i(TAG, "getScreenShareProvider mSShareProvider=" + screenShareProvider);
        return this.screenShareProvider;
    }

    public FilePresentingProviderImpl getFilePresentingProvider() {
        return filePresentingProvider;
    }

    /**
     * Reports the interactor's state, which is also true for file presenting started by others.
     */
    @Override
    public boolean isFilePresenting() {
        if (liveSession != null) {
            return liveSession.isFileShareStarted();
        }
        return false;
    }

    @Override
    public boolean isScreenSharing() {
        if (liveSession != null) {
            return liveSession.isScreenShareStarted();
        }
        return false;
    }

    /**
     * A single page that is a screen-share page does not count as something to save; otherwise any
     * page does. For example, only a screen-share page gives false, that page plus a document page
     * gives true, and no pages gives false.
     */
    @Override
    public boolean hasFilesToSave() {
        if (liveSession == null) {
            return false;
        }

        // check if not only the screen share
        if (liveSession.getAllPages().size() == 1) {
            return !((BinderPage) liveSession.getAllPages().get(0)).isScreenShare();
        } else {
            return !liveSession.getAllPages().isEmpty();
        }
    }

    /**
     * This getter and the next three return null once the interactor is gone.
     */
    @Override
    public List<EntityBase> getAllPages() {
        if (liveSession != null) {
            return liveSession.getAllPages();
        }
        return null;
    }

    @Override
    public List<BinderFile> getAllFiles() {
        if (liveSession != null) {
            return liveSession.getAllFiles();
        }
        return null;
    }

    @Override
    public BinderObject getBinderObject() {
        if (liveSession != null) {
            return liveSession.getBinderObject();
        }
        return null;
    }

    @Override
    public UserBinder getUserBinder() {
        if (liveSession != null) {
            return liveSession.getUserBinder();
        }
        return null;
    }

    /**
     * Forwards the elapsed time, in seconds, to the MxSessionEventListener when one is set.
     */
    @Override
    public void onSessionTimeElapsed(long timeInSeconds) {
        String msg = "onSessionTimeElapsed timeInSeconds=" + timeInSeconds;
        postServerLog(TAG, msg);
        if (mxSessionEventListener != null) {
            mxSessionEventListener.onSessionTimeElapsed(this, timeInSeconds);
        }
    }

    /**
     * Only the first update is forwarded. If no listener is set yet, the flag stays false, so the
     * first update after a listener is set is still delivered.
     */
    @Override
    public void onSessionUpdated() {
        postServerLog(TAG, "onSessionUpdated mIsMeetInfoUpdated=" + meetInfoUpdated);
        Log.w(TAG, "onSessionUpdated");
        if (mxSessionEventListener != null) {
            if (!meetInfoUpdated) {
                mxSessionEventListener.onSessionUpToDate(this);
                meetInfoUpdated = true;
            }
        }
    }

    /**
     * An end reported by the interactor itself, for example when someone else ends the meet. It is
     * skipped after a local quit or end, whose own callbacks already report it.
     */
    @Override
    public void onSessionEnded() {
        Log.w(TAG, "onSessionEnded");
        postServerLog(TAG, "onSessionEnded ");
        if (!suppressEndCallbacks) {
            if (sessionEventListener != null) {
                sessionEventListener.onSessionEnded(this);
            }
            if (lifeCycleListener != null) {
                lifeCycleListener.onSessionEnded();
            }
        }
    }

    /**
     * Forwards the interactor's current lock state.
     */
    @Override
    public void onSessionLockStateChange() {
        if (sessionEventListener != null) {
            sessionEventListener.onSessionLockStateChange(liveSession.isMeetLocked());
        }
    }

    /**
     * Completes the join callback parked by joinSession with the session key, then clears it so
     * later ready events do not call it again.
     */
    @Override
    public void onSessionReady(String sessionKey) {
        if (null != joinCallback) {
            joinCallback.onCompleted(sessionKey);
            joinCallback = null;
        }
        logMyRoster();
    }

    @Override
    public void onSessionExpired() {
        Log.w(TAG, "onSessionExpired");
        postServerLog(TAG, "onSessionExpired ");
        if (mxSessionEventListener != null) {
            mxSessionEventListener.onSessionExpired(this);
        }
    }

    /**
     * The app hears about the reconnect first, and then every active provider through components.
     */
    @Override
    public void onSessionDisconnected() {
        postServerLog(TAG, "onSessionDisconnected ");
        if (sessionEventListener != null) {
            sessionEventListener.onSessionStartReconnecting(this);
        }
        Iterator<MxComponent> iterator = components.iterator();
        while (iterator.hasNext()) {
            iterator.next().onSessionReconnecting();
        }
    }

    @Override
    public void onSessionReconnected() {
        postServerLog(TAG, "onSessionReconnected ");
        if (sessionEventListener != null) {
            sessionEventListener.onSessionReconnected(this);
        }
        Iterator<MxComponent> iterator = components.iterator();
        while (iterator.hasNext()) {
            iterator.next().onSessionReconnected();
        }
    }

    /**
     * After telling the app and the providers, the lifecycle listener is also told the session
     * ended. This happens regardless of suppressEndCallbacks.
     */
    @Override
    public void onSessionReconnectingTimeout() {
        postServerLog(TAG, "onSessionReconnectingTimeout ");
        if (sessionEventListener != null) {
            sessionEventListener.onSessionReconnectTimeout(this);
        }
        Iterator<MxComponent> iterator = components.iterator();
        while (iterator.hasNext()) {
            iterator.next().onSessionReconnectingTimeout();
        }

        if (lifeCycleListener != null) {
            lifeCycleListener.onSessionEnded();
        }
    }

    /**
     * Raw states are converted with toRecordingStatus, so RESUMED arrives as Started.
     */
    @Override
    public void onSessionRecordStateChanged(int state) {
        postServerLog(TAG, "onSessionRecordStateChanged state=" + state);
        if (sessionEventListener != null) {
            sessionEventListener.onRecordingStatusChanged(this, toRecordingStatus(state));
        }
    }

    /**
     * The file-presenting provider is told as well, so it can react to the new presenter.
     */
    @Override
    public void onPresenterChanged() {
        postServerLog(TAG, "onPresenterChanged ");
        if (rosterRoleListener != null) {
            rosterRoleListener.onPresenterChanged();
        }
        if (null != filePresentingProvider) {
            filePresentingProvider.onPresenterChanged();
        }
    }

    @Override
    public void onHostChanged() {
        postServerLog(TAG, "onPresenterChanged ");
        if (rosterRoleListener != null) {
            rosterRoleListener.onHostChanged();
        }
    }

    /**
     * VoIP status is refreshed before the app sees the new participant.
     */
    @Override
    public void onRosterEnter(Participant p) {
        postServerLog(TAG, "onRosterEnter participant=" + (p != null ? p.toDesensitizedString() : null));
        Log.d(TAG, "onRosterEnter participant=" + p);
        if (null != p) {
            SessionRoster roster = (SessionRoster) p;
            updateVoipStatusFromComponent(roster);
        }
        if (sessionEventListener != null) {
            sessionEventListener.onParticipantJoined(this, p);
        }
    }

    /**
     * Also called from the VoIP listeners and after leaving audio, so the audio status shown stays
     * in line with the provider.
     */
    @Override
    public void onRosterUpdate(Participant p) {
        postServerLog(TAG, "onRosterUpdate participant=" + (p != null ? p.toDesensitizedString() : null));
        Log.d(TAG, "onRosterUpdate participant=" + p);
        if (null != p) {
            SessionRoster roster = (SessionRoster) p;
            updateVoipStatusFromComponent(roster);
        }
        if (sessionEventListener != null) {
            sessionEventListener.onParticipantUpdated(this, p);
        }
    }

    /**
     * The participant is passed on unchanged, without a VoIP status refresh.
     */
    @Override
    public void onRosterLeft(Participant p) {
        postServerLog(TAG, "onRosterLeft participant=" + (p != null ? p.toDesensitizedString() : null));
        Log.d(TAG, "onRosterLeft participant=" + p);
        if (sessionEventListener != null) {
            sessionEventListener.onParticipantLeft(this, p);
        }
    }

    @Override
    public boolean isHost() {
        if (liveSession == null) {
            return false;
        }
        return liveSession.isHost();
    }

    @Override
    public boolean isPresenter() {
        if (liveSession == null) {
            return false;
        }
        return liveSession.isPresenter();
    }

    /**
     * Anyone who is not host, the presenter included.
     */
    @Override
    public boolean isAttendee() {
        return !isHost();
    }

    @Override
    public boolean isFlexible() {
        if (liveSession == null) {
            return false;
        }
        return liveSession.isFlexible();
    }

    @Override
    public SessionRoster getPresenter() {
        if (liveSession == null) {
            return null;
        }
        return (SessionRoster) liveSession.getPresenter();
    }

    @Override
    public boolean isOtherVideoStarted() {
        if (liveSession == null) {
            return false;
        }
        return liveSession.isOtherVideoStarted();
    }

    @Override
    public LiveSessionInteractor getLiveSessionInteractor() {
        return liveSession;
    }

    /**
     * Reads the field once into a local, so it cannot turn null between the check and the call.
     * Without an interactor the line only goes to the local error log.
     */
    @Override
    public void postServerLog(String type, String content) {
        LiveSessionInteractor lsi = liveSession;
        if (null != lsi) {
            lsi.postServerLog(type, content);
        } else {
            Log.e(TAG, "postServerLog fail to post server log because of mLiveSessionInteractor is null!");
        }
    }

    /**
     * The outcome is only logged, and the caller gets no result.
     */
    @Override
    public void setHostTo(Participant participant) {
        String msg = "setHostTo participant=" + (participant != null ? participant.toDesensitizedString() : null);
        postServerLog(TAG, msg);
        liveSession.setHostTo(participant, new Interactor.Callback<Boolean>() {
            @Override
            public void onCompleted(Boolean result) {

            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "setHostTo code={},message={}", errorCode, message);
            }
        });
    }

    /**
     * As with setHostTo, errors are only logged.
     */
    @Override
    public void setPresenterTo(Participant participant) {
        String msg = "setPresenterTo participant=" + (participant != null ? participant.toDesensitizedString() : null);
        postServerLog(TAG, msg);
        liveSession.setPresenterTo(participant, new Interactor.Callback<Boolean>() {
            @Override
            public void onCompleted(Boolean result) {

            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "setPresenterTo code={},message={}", errorCode, message);
            }
        });
    }

    /**
     * Passes the interactor's result to the optional callback, and only logs an error when no
     * callback is given.
     */
    @Override
    public void reclaimHost(ApiCallback<Void> callback) {
        String msg = "reclaimHost ";
        postServerLog(TAG, msg);
        liveSession.reclaimHost(new Interactor.Callback<Boolean>() {
            @Override
            public void onCompleted(Boolean result) {
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (callback != null) {
                    callback.onFailed(SessionErrorImp.getError(errorCode, message));
                } else {
                    Log.e(TAG, "reclaimHost onError code=" + errorCode + " message=" + message);
                }
            }
        });
    }

    /**
     * With no interactor the call is dropped and the callback is never invoked.
     */
    @Override
    public void IsSameUser(SessionRoster first, SessionRoster second, Interactor.Callback<Void> callback) {
        if (null != liveSession) {
            liveSession.sameUser(first, second, callback);
        }
    }

    /**
     * Like IsSameUser, it does nothing, and never calls back, once the interactor is gone.
     */
    @Override
    public void fetchMeetRecordingPublicViewUrl(OnRequestPublicViewUrlCallback callback) {
        if (null != liveSession) {
            liveSession.fetchMeetRecordingPublicViewUrl(callback);
        }
    }

    @Override
    public BinderPage getSharingPage() {
        if (liveSession == null) {
            return null;
        }
        return liveSession.getSharingPage();
    }

    /**
     * Forwards the invitation lists to the interactor. Error code 429 is reported to the caller as
     * completion, and every other error as failure. With no interactor nothing is sent and the
     * callback is never called.
     */
    @Override
    public void inviteToMeet(@Nullable List<String> guests, @Nullable List<String> fllows, @Nullable List<String> accessoptions,
                             @Nullable List<String> emails, @Nullable List<String> phonenumbers, @Nullable Map<String, List<String>> metadata,
                             @Nullable String message, @Nullable ApiCallback<Void> callback) {
        if (liveSession != null) {
            liveSession.inviteToMeet(guests, fllows, accessoptions, emails, phonenumbers, metadata, message, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Log.d(TAG, "inviteToMeet() onCompleted");

                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "inviteToMeet() onError(), errorCode={}, message={}", errorCode, errorMessage);

                    if (callback != null) {
                        if (errorCode != 429) {
                            callback.onFailed(SessionErrorImp.getError(errorCode, errorMessage));
                        } else {
                            callback.onCompleted(null);
                        }
                    }
                }
            });
        }
    }

    /**
     * The lock helpers below do nothing, or report unlocked, once the interactor is gone.
     */
    public void lockMeet(Interactor.Callback<Void> callback) {
        if (liveSession != null) {
            liveSession.lockMeet(callback);
        }
    }

    public void unlockMeet(Interactor.Callback<Void> callback) {
        if (liveSession != null) {
            liveSession.unlockMeet(callback);
        }
    }

    public boolean isMeetLocked() {
        if (liveSession != null) {
            return liveSession.isMeetLocked();
        }
        return false;
    }

    /**
     * Forwards the removal of the given roster to the interactor, and silently drops it when the
     * interactor is gone.
     */
    public void expelUser(SessionRoster sessionRoster, Interactor.Callback<Void> callback) {
        if (liveSession != null) {
            liveSession.expelUser(sessionRoster, callback);
        }
    }

    public List<SessionRoster> getLeftRosters() {
        if (liveSession != null) {
            return liveSession.getLeftRosters();
        }
        return null;
    }

    /**
     * Returns null when no screen-share provider is active here.
     */
    @Override
    public Bitmap getMonitorBitmap() {
        if (null != screenShareProvider) {
            return screenShareProvider.getMonitorBitmap();
        }
        return null;
    }

    public boolean isEnding() {
        Log.i(TAG, "isEnding: {}", isEnding);
        return isEnding;
    }

    /**
     * Decides whether the app hears about a feature that started. It is told when no provider of
     * that type exists here, meaning the start came from elsewhere, since local starts already
     * answered through their own callbacks. If file presenting is active here and the share action
     * came from another participant, local presenting is stopped, its provider reset, and the app
     * is always told.
     */
    @Override
    public void onComponentStarted(ComponentType type) {
        Participant participant = liveSession.getMyRoster();
        String actionRosterId = liveSession.getMeetShareActionRosterId();
        // Compares this user's participant id with the roster id of the last share action, to tell
        // whether this device started it.
        boolean isMyself = android.text.TextUtils.equals(participant.getParticipantId(), actionRosterId);
        Log.d(TAG, "onComponentStarted actionRosterId = {} isMyself = {}", actionRosterId, isMyself);

        // For example, Video starting while videoProvider is set is not forwarded, because
        // joinVideo has already reported it.
        boolean shouldNotify = (type == ComponentType.Audio && audioProvider == null)
                || (type == ComponentType.Video && videoProvider == null)
                || (type == ComponentType.ScreenShare && screenShareProvider == null)
                || (type == ComponentType.FilePresenting && filePresentingProvider == null)
                || (type == ComponentType.Chat && chatProvider == null)
                || (type == ComponentType.CoBrowse && coBrowseProvider == null);
        if (filePresentingProvider != null && !isMyself) {
            Log.d(TAG, "onComponentStarted: not start by me, stop it.");
            filePresentingProvider.onFilePresentingStopped();
            resetFileShareProvider();
            shouldNotify = true;
        }

        if (sessionEventListener != null && shouldNotify) {
            sessionEventListener.onComponentStarted(this, type);
        }
    }

    /**
     * Only co-browse drops its provider here, so a later startCoBrowse is not refused with 2050.
     * Every stop is then forwarded to the app.
     */
    @Override
    public void onComponentStopped(ComponentType componentType) {
        if (componentType == ComponentType.CoBrowse) {
            resetCoBrowseProvider();
        }

        sessionEventListener.onComponentStopped(this, componentType);
    }

    /**
     * Reads the binder's co-browsing property.
     *
     * @return true if co-browsing is in progress
     */
    public boolean isCoBrowsingInProgress() {
        if (binderSdk != null && liveSession != null) {
            return binderSdk.getPropertyBoolValue(liveSession.getBinderId(), "", "desktop_share__is_cobrowsing");
        }
        return false;
    }

    /**
     * The three helpers below go through isComponentStarted, so they return false for an invalid
     * session.
     */
    public boolean isCoBrowseStarted() {
        return isComponentStarted(ComponentType.CoBrowse);
    }

    public boolean isFileSharingStarted() {
        return isComponentStarted(ComponentType.FilePresenting);
    }

    public boolean isScreenSharingStarted() {
        return isComponentStarted(ComponentType.ScreenShare);
    }

    /**
     * True when any one of file sharing, screen sharing or co-browse is running in the meet.
     */
    public boolean isSharingInProgress() {
        return isFileSharingStarted() || isScreenSharingStarted() || isCoBrowseStarted();
    }

    public boolean isOnceJoinedAudio() {
        return onceJoinedAudio;
    }

    /**
     * Only the join methods set these flags, and only cleanup clears them.
     */
    public void setOnceJoinedAudio(boolean audioOnceJoined) {
        Log.d(TAG, "setOnceJoinedAudio: onceJoined={}", audioOnceJoined);
        if (onceJoinedAudio != audioOnceJoined)
            onceJoinedAudio = audioOnceJoined;
    }

    public boolean isOnceJoinedVideo() {
        return onceJoinedVideo;
    }

    public void setOnceJoinedVideo(boolean videoOnceJoined) {
        Log.d(TAG, "setOnceJoinedVideo: onceJoined={}", videoOnceJoined);
        if (onceJoinedVideo != videoOnceJoined)
            onceJoinedVideo = videoOnceJoined;
    }
}
