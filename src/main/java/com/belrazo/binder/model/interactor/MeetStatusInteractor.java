package com.belrazo.binder.model.interactor;

/**
 * Interactor that follows the status of one meet for the current user.
 */
public interface MeetStatusInteractor {

    void init(String meetKey, OnMeetStatusCallback callback);

    void subscribe();

    void unsubscribe();

    void cleanup();

    interface OnMeetStatusCallback {

        void onUserNotJoin(int status, long updatedTime);

        void onMeetEnded();

        void onUserDeclined();

        void onUserJoined();

        void onRSVPStatusChanged(int rsvpStatus);
    }
}
