package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.meetsdk.MxSession;
import com.belrazo.meetsdk.Participant;
import com.belrazo.meetsdk.internal.MxSessionProvider;

import java.util.List;
import java.util.Map;

/**
 * Interactor for one live meet session: starting, joining, leaving and ending it, its rosters,
 * its shared files and pages, and the state of its components.
 */
public interface LiveSessionInteractor {

    /**
     * Events of the session itself.
     */
    interface OnLiveSessionEventListener {

        void onSessionTimeElapsed(long timeInSeconds);

        void onSessionUpdated();

        void onSessionEnded();

        void onSessionLockStateChange();

        /**
         * @param sessionKey the key of the session that is ready
         */
        void onSessionReady(String sessionKey);

        void onSessionExpired();

        void onSessionDisconnected();

        void onSessionReconnected();

        void onSessionReconnectingTimeout();

        void onSessionRecordStateChanged(int state);

        void onPresenterChanged();

        void onHostChanged();
    }

    /**
     * Participants entering, changing and leaving the session.
     */
    interface OnSessionRosterEventsListener {

        void onRosterEnter(Participant participant);

        void onRosterUpdate(Participant participant);

        void onRosterLeft(Participant participant);
    }

    /**
     * Components of the session started or stopped by any participant.
     */
    interface ComponentStatusListener {

        void onComponentStarted(MxSession.ComponentType type);

        void onComponentStopped(MxSession.ComponentType type);
    }

    /**
     * Told whether the files of an ended meet were saved.
     */
    interface SaveMeetFilesHandler {

        void handle(boolean result);
    }

    /**
     * Files and pages shared in the session.
     */
    interface OnFilePageEventListener {

        void onFileCreated(BinderFile file);

        void onFileUpdated(BinderFile file);

        void onFileDeleted(BinderFile file);

        void onFileConvertFailed(BinderFile file);

        void onPageCreated(List<BinderPage> pages);

        void onPageDeleted(List<BinderPage> pages);
    }

    void init(MxBinderSdk sdk, OnLiveSessionEventListener sessionListener,
              OnSessionRosterEventsListener rosterListener);

    void setOnComponentStatusListener(ComponentStatusListener listener);

    /**
     * Start a new meet. The callback gets the session key.
     */
    void startMeet(MxSessionProvider.MxSessionConfig config, Interactor.Callback<String> callback);

    /**
     * Join the meet with the given key. The callback gets the session key.
     */
    void joinMeet(String meetKey, String username, String email, String password,
                  Interactor.Callback<String> callback);

    void leaveMeet(Interactor.Callback<Boolean> callback);

    void endMeet(Interactor.Callback<Boolean> callback);

    void reclaimHost(Interactor.Callback<Boolean> callback);

    void setSaveMeetFilesListener(SaveMeetFilesHandler handler);

    void cleanup();

    void postServerLog(String type, String content);

    String getBinderId();

    String getSessionKey();

    String getSessionTopic();

    SessionRoster getMyRoster();

    SessionRoster getHostRoster();

    SessionRoster getPresenter();

    List<Participant> getParticipants();

    SessionRoster getParticipantByRosterId(String rosterId);

    SessionRoster getParticipantBySSRC(long ssrc);

    List<SessionRoster> getLeftRosters();

    /**
     * @return the roster id of the participant whose share is the current one
     */
    String getMeetShareActionRosterId();

    int getRecordingState();

    List<EntityBase> getAllPages();

    List<BinderFile> getAllFiles();

    BinderObject getBinderObject();

    UserBinder getUserBinder();

    BinderPage getSharingPage();

    boolean isAudioConfReady();

    boolean isVideoConfReady();

    boolean isScreenShareConfReady();

    boolean isChatStarted();

    boolean isAudioStarted();

    boolean isVideoStarted();

    boolean isFileShareStarted();

    boolean isScreenShareStarted();

    boolean isCoBrowseStarted();

    boolean isHost();

    boolean isPresenter();

    boolean isFlexible();

    boolean isOtherVideoStarted();

    boolean isMeetLocked();

    void setHostTo(Participant participant, Interactor.Callback<Boolean> callback);

    void setPresenterTo(Participant participant, Interactor.Callback<Boolean> callback);

    /**
     * Completes when both rosters belong to the same user, fails otherwise.
     */
    void sameUser(SessionRoster first, SessionRoster second, Interactor.Callback<Void> callback);

    void fetchMeetRecordingPublicViewUrl(OnRequestPublicViewUrlCallback callback);

    /**
     * Invite to the meet. Any list may be null.
     *
     * @param guests        user ids to invite
     * @param follows       user ids that follow the invitees
     * @param accessOptions access options given to the invitees
     */
    void inviteToMeet(List<String> guests, List<String> follows, List<String> accessOptions, List<String> emails,
                      List<String> phoneNumbers, Map<String, List<String>> metadata, String message,
                      Interactor.Callback<Void> callback);

    void lockMeet(Interactor.Callback<Void> callback);

    void unlockMeet(Interactor.Callback<Void> callback);

    void expelUser(SessionRoster roster, Interactor.Callback<Void> callback);

    void addOnFilePageEventListener(OnFilePageEventListener listener);
}
