package com.belrazo.meetsdk;

import android.app.Application;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.entity.PhoneNumberInfo;
import com.belrazo.meetsdk.internal.MxSessionManager;
import com.belrazo.sdk.Logger;
import com.belrazo.util.Log;

import java.util.List;

public abstract class MxSession {
    /**
     * Set only after the manager's initialize returns without throwing. The join methods refuse to
     * run until then.
     */
    private static boolean initialized;

    public static class GhostSession {
        public boolean mIsHost;
        public long mEnqueueTime;
        public String mSessionId;

        /**
         * Plain value holder with public mutable fields.
         */
        public GhostSession(boolean mIsHost, long mEnqueueTime, String mSessionId) {
            this.mIsHost = mIsHost;
            this.mEnqueueTime = mEnqueueTime;
            this.mSessionId = mSessionId;
        }

        /**
         * Equality compares only the host flag and the session id. mEnqueueTime is not compared.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            GhostSession that = (GhostSession) o;

            if (mIsHost != that.mIsHost) return false;
            return mSessionId != null ? mSessionId.equals(that.mSessionId) : that.mSessionId == null;
        }

        @Override
        public int hashCode() {
            int result = (mIsHost ? 1 : 0);
            result = 31 * result + (mSessionId != null ? mSessionId.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "GhostSession{" +
                    "mIsHost=" + mIsHost +
                    ", mEnqueueTime=" + mEnqueueTime +
                    ", mSessionId='" + mSessionId + '\'' +
                    '}';
        }
    }

    /**
     * Unlike the other callbacks, onSessionLockStateChange receives no session argument.
     */
    public interface OnSessionEventListener {
        void onSessionStartReconnecting(MxSession session);
        void onSessionReconnected(MxSession session);
        void onSessionReconnectTimeout(MxSession session);
        void onRecordingStatusChanged(MxSession session, RecordingStatus status);
        void onComponentStarted(MxSession session, ComponentType component);
        void onComponentStopped(MxSession session, ComponentType component);
        void onParticipantJoined(MxSession session, Participant participant);
        void onParticipantUpdated(MxSession session, Participant participant);
        void onParticipantLeft(MxSession session, Participant participant);
        void onSessionEnded(MxSession session);
        void onSessionLockStateChange(boolean isLocked);
    }

    @SuppressWarnings("unused")
    public enum RecordingStatus{
        None,
        Started,
        Paused
    }

    @SuppressWarnings("unused")
    public enum ComponentType {
        Chat,
        Audio,
        Video,
        ScreenShare,
        FilePresenting,
        CoBrowse,
    }

    /**
     * Initialize the MxSession. Must be called off the main thread before other APIs.
     * @param mainApp               android application
     */
    @SuppressWarnings("unused")
    public static void initialize(Application mainApp) throws Exception {
        // The thread check comes first, so a main-thread call throws before the manager is touched
        // and the flag stays false.
        MxSessionManager.assertNonMainThread();
        MxSessionManager.getInstance().initialize(mainApp);
        initialized = true;
    }

    @SuppressWarnings("unused")
    public static void setLoggerListener(final LoggerListener listener) {
        if (listener == null) {
            Log.setLogger(null);
        } else {
            Log.setLogger(new Logger() {
                @Override
                public void v (String tag, String msg) {

                }

                @Override
                public void v(String tag, String msg, Throwable tr) {

                }

                @Override
                public void d(String tag, String msg) {
                    listener.d(tag, msg);
                }

                @Override
                public void d(String tag, String msg, Throwable tr) {

                }

                @Override
                public void i(String tag, String msg) {
                    listener.i(tag, msg);
                }

                @Override
                public void i(String tag, String msg, Throwable tr) {

                }

                @Override
                public void w(String tag, String msg) {
                    listener.w(tag, msg);
                }

                @Override
                public void w(String tag, String msg, Throwable tr) {

                }

                @Override
                public void e(String tag, String msg) {
                    listener.e(tag, msg);
                }

                @Override
                public void e(String tag, String msg, Throwable tr) {

                }

            });
        }
    }

    @SuppressWarnings("unused")
    public static void setLogger(Logger logger) {
        // Passes the logger through unchanged. Unlike setLoggerListener, Throwable and verbose
        // calls are not filtered here.
        Log.setLogger(logger);
    }

    @SuppressWarnings("unused")
    public static void joinSessionWithUniqueId(String sessionKey, String firstName, String lastName, String email, String phone, String uniqueId, OnSessionEventListener listener, ApiCallback<MxSession> callback) throws Exception {
        // A missing initialize is reported before a missing listener or callback. Both checks
        // throw before the main-thread check.
        if (listener == null || !initialized || callback == null) {
            if(!initialized) {
                throw new Exception("MxSession.Initialize must be called firstly");
            } else {
                throw new Exception("listener/callback is required!");
            }
        }

        // Joining must not run on the main thread. This check comes after the argument checks, so
        // their exceptions win.
        MxSessionManager.assertNonMainThread();
        MxSessionManager.getInstance().joinWithUniqueId(sessionKey, firstName, lastName, email, phone, uniqueId, listener, callback);
    }

    @SuppressWarnings("unused")
    public static void joinSessionWithAccessToken(String accessToken, String sessionId, String uniqueId, OnSessionEventListener listener, ApiCallback<MxSession> callback) throws Exception {
        // Same precondition order as joinSessionWithUniqueId: initialized first, then listener and
        // callback, then the thread check.
        if (listener == null || !initialized || callback == null) {
            if(!initialized) {
                throw new Exception("MxSession.Initialize must be called firstly");
            } else {
                throw new Exception("listener/callback is required!");
            }
        }

        MxSessionManager.assertNonMainThread();
        MxSessionManager.getInstance().joinSessionWithAccessToken(accessToken, sessionId, uniqueId, listener, callback);
    }

    @SuppressWarnings("unused")
    public static void joinSessionAsAnonymousUser(String accessToken, String firstName, OnSessionEventListener listener, ApiCallback<MxSession> callback) throws Exception {
        // Same precondition order as the other join methods. Here the access token and first name
        // are forwarded without checks.
        if (listener == null || !initialized || callback == null) {
            if(!initialized) {
                throw new Exception("MxSession.Initialize must be called firstly");
            } else {
                throw new Exception("listener/callback is required!");
            }
        }

        MxSessionManager.assertNonMainThread();
        MxSessionManager.getInstance().joinSessionAsAnonymousUser(accessToken, firstName, listener, callback);
    }

    /**
     * Chat events reach the listener; the callback delivers the ChatProvider once joined.
     */
    @SuppressWarnings("unused")
    public abstract void joinChat(ChatProvider.OnChatEventListener listener, ApiCallback<ChatProvider> callback) throws Exception;

    /**
     * The muted flag sets the initial microphone state when joining VoIP.
     */
    @SuppressWarnings("unused")
    public abstract  void joinAudioWithVoip(boolean muted, VoipProvider.OnVoipEventListener listener, ApiCallback<VoipProvider> callback) throws Exception;

    @SuppressWarnings("unused")
    public abstract void joinVideo(VideoProvider.OnVideoEventListener listener, ApiCallback<VideoProvider> callback) throws Exception;

    /**
     * params is untyped here and passed straight to the implementation.
     */
    @SuppressWarnings("unused")
    public abstract void startScreenShare(Object params, ScreenShareProvider.OnScreenShareEventListener listener, ApiCallback<ScreenShareProvider> callback) throws Exception;

    @SuppressWarnings("unused")
    public abstract void joinScreenShare(ScreenShareProvider.OnScreenShareEventListener listener, ApiCallback<ScreenShareProvider> callback) throws Exception;

    @SuppressWarnings("unused")
    public abstract void joinFilePresenting(FilePresentingProvider.OnFilePresentingEventListener listener, ApiCallback<FilePresentingProvider> callback) throws Exception;

    /**
     * Start CoBrowse
     * @param config specific connection config
     * @param listener specific connection event listener
     * @param callback joining callback
     */
    @SuppressWarnings("unused")
    public abstract void startCoBrowse(@NonNull CoBrowseProvider.Config config, @NonNull CoBrowseProvider.OnConnectionListener listener, @NonNull ApiCallback<CoBrowseProvider> callback) throws Exception;

    /**
     * Join CoBrowse
     * @param config specific connection config
     * @param listener specific connection event listener
     * @param callback joining callback
     */
    @SuppressWarnings("unused")
    public abstract void joinCoBrowse(@NonNull CoBrowseProvider.Config config, @NonNull CoBrowseProvider.OnConnectionListener listener, @NonNull ApiCallback<CoBrowseProvider> callback) throws Exception;

    /**
     * Mute participants.
     * @param participants participants to mute
     * @param callback callback is required for knowing result of this API
     */
    @SuppressWarnings("unused")
    public abstract void mutePeers(List<Participant> participants, ApiCallback<Void> callback);

    /**
     * Unmute participants.
     * @param participants participants to unmute
     * @param callback callback is required for knowing result of this API
     */
    @SuppressWarnings("unused")
    public abstract void unmutePeers(List<Participant> participants, ApiCallback<Void> callback);

    /**
     * Mute all participants.
     * @param callback callback is required for knowing result of this API
     */
    @SuppressWarnings("unused")
    public abstract void muteAllPeers(ApiCallback<Void> callback);

    /**
     * Set a participant's tag.
     * @param participant participant to tag
     * @param tag tag value to set
     * @param callback callback is required for knowing result of this API
     */
    @SuppressWarnings("unused")
    public abstract void setParticipantTag(Participant participant, int tag, ApiCallback<Void> callback);

    /**
     * Start recording.
     * @param callback callback is required for knowing result of this API
     */
    @SuppressWarnings("unused")
    public abstract void startRecording(ApiCallback<String> callback);

    /**
     * Pause recording.
     * @param callback callback is required for knowing result of this API
     */
    @SuppressWarnings("unused")
    public abstract void pauseRecording(ApiCallback<Void> callback);

    /**
     * Resume recording.
     * @param callback callback is required for knowing result of this API
     */
    @SuppressWarnings("unused")
    public abstract void resumeRecording(ApiCallback<Void> callback);

    /**
     * Quit this session.
     * @param callback The callback is required for knowing when quit session success.
     */
    @SuppressWarnings("unused")
    public abstract void quitSession(ApiCallback<Void> callback);

    /**
     * Force end this session.
     * @param callback callback is required for knowing result of this API
     */
    @SuppressWarnings("unused")
    public abstract void forceEndSession(ApiCallback<Void> callback);

    /**
     * Get version string of MxSession SDK.
     * @return return the version string of MxSession SDK
     */
    @SuppressWarnings("unused")
    public abstract String getVersion();

    @SuppressWarnings("unused")
    public abstract String getSessionId();

    @SuppressWarnings("unused")
    public abstract List<Participant> getParticipants();

    @SuppressWarnings("unused")
    public abstract Participant getMyself();

    @SuppressWarnings("unused")
    public abstract boolean isComponentStarted(ComponentType componentType);

    @SuppressWarnings("unused")
    public abstract RecordingStatus getRecordingStatus();

    /**
     * Get telephony call-in phone numbers.
     * @return list of phone number info
     */
    @SuppressWarnings("unused")
    public abstract List<PhoneNumberInfo> getTelephonyCallinNumbers();

}
