/*
 * Internal contract for a meet session, used alongside the public MxSession API. It covers joining
 * with either of two config forms, registering listeners for lifecycle, role and timing events,
 * and querying state such as conference readiness, recording status, sharing and roles. It also
 * gives access to the session's binder content and declares host, presenter, invite and
 * recording-link actions.
 */
package com.belrazo.meetsdk.internal;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.binder.model.interactor.OnRequestPublicViewUrlCallback;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.MxSession;
import com.belrazo.meetsdk.Participant;

import java.util.List;
import java.util.Map;

/**
 * Session operations used inside the SDK, next to the public MxSession API.
 */
public interface MxSessionProvider {

    /**
     * An empty sessionId starts a new meet; any other value joins that meet.
     */
    class SessionConfig {
        public String sessionId;
    }

    /**
     * Copying from a SessionConfig takes only sessionId and leaves username, email and password
     * null.
     */
    class MxSessionConfig {
        public String sessionId;
        public String username;
        public String email;
        public String password;

        public MxSessionConfig() {
        }

        public MxSessionConfig(SessionConfig config) {
            this.sessionId = config.sessionId;
        }
    }

    interface OnLifeCycleEventListener {
        void onSessionEnded();

        void onSessionEndFailed(MxSession.GhostSession ghostSession, int errorCode, String message);
    }

    interface OnRosterRoleChangedListener {
        void onPresenterChanged();

        void onHostChanged();
    }

    interface MxSessionEventListener {
        void onSessionTimeElapsed(MxSession session, long timeInSeconds);

        void onSessionUpToDate(MxSession session);

        void onSessionExpired(MxSession session);
    }

    void cleanup();

    /**
     * The join result reaches the callback as a String.
     */
    void joinSession(SessionConfig config, ApiCallback<String> callback, MxSession.OnSessionEventListener listener);

    void joinSession(MxSessionConfig config, ApiCallback<String> callback, MxSession.OnSessionEventListener listener);

    void setSessionValid(boolean sessionValid);

    String getSessionTopic();

    void setOnLifeCycleEventListener(OnLifeCycleEventListener listener);

    void setOnRosterRoleChangedListener(OnRosterRoleChangedListener listener);

    void setMxSessionEventListener(MxSessionEventListener listener);

    boolean isAudioConfReady();

    boolean isVideoConfReady();

    boolean isScreenShareConfReady();

    /**
     * MxRecordingStatus lists four states: STOPPED, STARTED, PAUSED and RESUMED.
     */
    MxRecordingStatus getMxRecordingStatus();

    boolean isFilePresenting();

    boolean isScreenSharing();

    boolean hasFilesToSave();

    List<EntityBase> getAllPages();

    List<BinderFile> getAllFiles();

    BinderObject getBinderObject();

    UserBinder getUserBinder();

    BinderPage getSharingPage();

    boolean isHost();

    boolean isPresenter();

    boolean isAttendee();

    boolean isFlexible();

    boolean isOtherVideoStarted();

    SessionRoster getPresenter();

    LiveSessionInteractor getLiveSessionInteractor();

    void postServerLog(String type, String content);

    void setHostTo(Participant participant);

    void setPresenterTo(Participant participant);

    void reclaimHost(ApiCallback<Void> callback);

    /**
     * The answer comes only through completion or error of a Void callback; no value is returned.
     */
    void IsSameUser(SessionRoster first, SessionRoster second, Interactor.Callback<Void> callback);

    void fetchMeetRecordingPublicViewUrl(OnRequestPublicViewUrlCallback callback);

    /**
     * Every list, map, message and the callback are marked nullable, so implementations must
     * accept any of them being absent.
     */
    void inviteToMeet(@Nullable List<String> guests, @Nullable List<String> fllows, @Nullable List<String> accessoptions,
                      @Nullable List<String> emails, @Nullable List<String> phonenumbers, @Nullable Map<String, List<String>> metadata,
                      @Nullable String message, @Nullable ApiCallback<Void> callback);

    Bitmap getMonitorBitmap();
}
