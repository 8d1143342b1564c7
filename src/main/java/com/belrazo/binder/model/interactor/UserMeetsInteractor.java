package com.belrazo.binder.model.interactor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Meets of the logon user: listing, scheduling, updating and replying. Results come back through
 * Interactor.Callback. Change notices go to the three listener interfaces below, and each listener
 * is set by its own setter near the end of this interface.
 */
public interface UserMeetsInteractor {
    /**
     * Registered through setOnScheduleWorkCallback. Each method receives the affected schedule
     * workspaces as a list.
     */
    interface OnScheduleWorkCallback {
        void onScheduleWorkspacesCreated(List<UserBinder> userBinder);

        void onScheduleWorkspacesUpdated(List<UserBinder> userBinder);

        void onScheduleWorkspacesDeleted(List<UserBinder> userBinder);

    }

    /**
     * Registered through setOnUserMeetCallback. Created, updated and deleted meets reach separate
     * methods, each with its own list.
     */
    interface OnUserMeetCallback {
        void onMeetsCreated(List<UserBinder> binders);

        void onMeetsUpdated(List<UserBinder> binders);

        void onMeetsDeleted(List<UserBinder> binders);
    }

    /**
     * Registered through setOnRSVPStatusCallback. myRSVPStatus is a plain int, so its values are
     * fixed by the code that raises the notice, not by this interface.
     */
    interface OnRSVPStatusCallback {
        void onRSVPStatusChanged(UserBinder binder, int myRSVPStatus);
    }

    /**
     * Details of a meet held on an outside service, handed to scheduleMeet. Only
     * vendorMeetOccurrenceId has a setter; every other field stays as constructed.
     */
    class VendorMeetServiceData {

        private String serviceType;

        private String startMeetUrl;

        private String joinMeetUrl;

        private String meetId;

        private String serviceOwner;

        private String vendorMeetOccurrenceId;

        /**
         * No argument is checked. Each value, null included, is stored as given.
         */
        public VendorMeetServiceData(String serviceType, String startMeetUrl, String joinMeetUrl, String meetId, String serviceOwner, String vendorMeetOccurrenceId) {
            this.serviceType = serviceType;
            this.startMeetUrl = startMeetUrl;
            this.joinMeetUrl = joinMeetUrl;
            this.meetId = meetId;
            this.serviceOwner = serviceOwner;
            this.vendorMeetOccurrenceId = vendorMeetOccurrenceId;
        }

        public String getServiceType () {
            return serviceType;
        }

        public String getStartMeetUrl () {
            return startMeetUrl;
        }

        public String getJoinMeetUrl () {
            return joinMeetUrl;
        }

        public String getMeetId () {
            return meetId;
        }

        public String getServiceOwner () {
            return serviceOwner;
        }

        public String getVendorMeetOccurrenceId() {
            return vendorMeetOccurrenceId;
        }

        public void setVendorMeetOccurrenceId (String vendorMeetOccurrenceId) {
            this.vendorMeetOccurrenceId = vendorMeetOccurrenceId;
        }

        @Override
        public String toString () {
            // vendorMeetOccurrenceId is left out of this text, so two instances that differ only
            // in occurrence id print the same. serviceType is printed without quotes, unlike the
            // other fields. The output carries both meet URLs in full.
            return "VendorMeetServiceData{" +
                    "serviceType=" + serviceType +
                    ", startMeetUrl='" + startMeetUrl + '\'' +
                    ", joinMeetUrl='" + joinMeetUrl + '\'' +
                    ", meetId='" + meetId + '\'' +
                    ", serviceOwner='" + serviceOwner + '\'' +
                    '}';
        }

    }

    /**
     * retrieve all meets
     *
     * @param fromDate
     * @param toDate
     * @param callback
     */
    void retrieveMeetList(long fromDate, long toDate, Interactor.Callback<Collection<UserBinder>> callback);

    /**
     * retrieve all meets
     *
     * @param fromDate
     * @param toDate
     * @param isLimit
     * @param callback
     */
    void retrieveMeetList(long fromDate, long toDate, boolean isLimit, Interactor.Callback<Collection<UserBinder>> callback);

    /**
     * retrieve all meets
     *
     * @param fromDate
     * @param toDate
     * @param meetId
     * @param callback
     */
    void retrieveMeetList(long fromDate, long toDate, @Nullable String meetId, Interactor.Callback<Collection<UserBinder>> callback);

    /**
     * vendorMeetTag is required. The callback is marked nullable, so callers that need no result
     * may pass null.
     */
    void fetchAllMeetsHasSameMeetTag(@NonNull String vendorMeetTag, @Nullable Interactor.Callback<Collection<UserBinder>> callback);

    /**
     * subscribe all meets
     *
     * @param callback
     */
    void subscribeMeets(Interactor.Callback<Collection<UserBinder>> callback);

    /**
     * subscribe all meets
     *
     * @param fromDate
     * @param toDate
     * @param callback
     */
    void subscribeMeets(long fromDate, long toDate, Interactor.Callback<Collection<UserBinder>> callback);

    /**
     * schedule a new meet
     *
     * @param name
     * @param from
     * @param to
     * @param description
     * @param callback
     */
    @Deprecated
    void scheduleMeet(String name, long from, long to, String description, Interactor.Callback<UserBinder> callback);

    /**
     * schedule a new meet
     *
     * @param name
     * @param from
     * @param to
     * @param description
     * @param location
     * @param collab
     * @param publicMeet
     * @param muteAudio
     * @param muteVideo
     * @param startReminderTime
     * @param callback
     */
    void scheduleMeet(String name, long from, long to, String description, String location, boolean collab,
                      boolean publicMeet, boolean muteAudio, boolean muteVideo, int startReminderTime,
                      Interactor.Callback<UserBinder> callback);

    /**
     * schedule a new meet
     *
     * @param name
     * @param from
     * @param to
     * @param description
     * @param location
     * @param timeZone
     * @param collab
     * @param repeatRule
     * @param repeatEnd
     * @param grantCollab
     * @param needAuth
     * @param record
     * @param startReminderTime
     * @param ext
     * @param visibleToAll
     * @param vendorMeetTag
     * @param data
     * @param callback
     */
    void scheduleMeet(String name, long from, long to, String description, String location, String timeZone,
                      boolean collab, String repeatRule, long repeatEnd, boolean grantCollab, boolean needAuth,
                      boolean record, int startReminderTime, Map<String, String> ext, boolean visibleToAll,
                      String vendorMeetTag, VendorMeetServiceData data, Interactor.Callback<UserBinder> callback);

    /**
     * schedule a new meet
     *
     * @param name
     * @param from
     * @param to
     * @param description
     * @param location
     * @param timeZone
     * @param collab
     * @param repeatRule
     * @param repeatEnd
     * @param grantCollab
     * @param needAuth
     * @param record
     * @param startReminderTime
     * @param ext
     * @param password
     * @param visibleToAll
     * @param vendorMeetTag
     * @param hostId
     * @param data
     * @param callback
     */
    void scheduleMeet(String name, long from, long to, String description, String location, String timeZone, boolean collab, String repeatRule, long repeatEnd, boolean grantCollab, boolean needAuth, boolean record, int startReminderTime, Map<String, String> ext, String password, boolean visibleToAll, String vendorMeetTag, String hostId, VendorMeetServiceData data, Interactor.Callback<UserBinder> callback);

    /**
     * update a specified meet
     *
     * @param binder
     * @param name
     * @param from
     * @param to
     * @param description
     * @param callback
     */
    void updateMeet(UserBinder binder, String name, long from, long to, String description, String location, Boolean changeCollab, String timeZone, String repeatRule, Long repeatEnd, Boolean grantCollab, Boolean needAuth, Boolean record, Integer startReminderTime, Interactor.Callback<UserBinder> callback);


    /**
     * Several settings here are boxed types, so callers can pass null for them. updateAllSessions
     * and grantCollab are primitives and always carry a value. repeatEnd comes after record in
     * this overload but after repeatRule in the one above. The argument order must therefore be
     * rechecked when a call moves from one overload to the other.
     */
    void updateMeet(UserBinder binder, String name, String vendorMeetTag, long from, long to, String description, String location, Boolean changeCollab, String timeZone, String repeatRule, boolean updateAllSessions, boolean grantCollab, Boolean needAuth, Boolean record, Long repeatEnd, Boolean publicMeet, Boolean showPreMeeting, Boolean joinBeforeHost, Boolean locked, Integer startReminderTime, String password, long rightTimeSpan, long startTimeSpan, Boolean withMeetingNotification, Interactor.Callback<UserBinder> callback);

    /**
     * delete a specified meet which is created by giver user, or invitee user itself.
     *
     * @param binder
     * @param callback
     */
    void deleteMeet(UserBinder binder, Interactor.Callback<UserBinder> callback);

    /**
     * invite a list of users to the specified binder
     */
    void inviteToMeet(UserBinder binder, String message, InviteesVO invitees, Interactor.Callback<Void> callback);

    /**
     * invite a list of users from repeating meeting occurrence to the specified Meet binder
     */
    void inviteToMeet(UserBinder binder, String message, InviteesVO invitees, boolean updateAllSessions, boolean notifyUserRelations, boolean notifyNonUserRelations, String vendorMeetTag, Interactor.Callback<Void> callback);

    /**
     * send a response by the logon user to accept a group meet on the specified PENDING binder
     * which is in the user pending list.
     *
     * @param binder
     * @param callback
     */
    void acceptMeet(UserBinder binder, Interactor.Callback<Void> callback);

    /**
     * send a response by the logon user to decline a group meet on the specified PENDING binder
     * which is in the user pending list.
     *
     * @param binder
     * @param callback
     */
    void declineMeet(UserBinder binder, Interactor.Callback<Void> callback);

    /**
     * send a response by the logon user to dismiss a group meet on the specified PENDING binder
     * which is in the user pending list.
     *
     * @param binder
     * @param callback
     */
    void dismissMeet(@NonNull UserBinder binder, @Nullable Interactor.Callback<Void> callback);

    /**
     * send a response by the logon user to accept a repeating meeting's occurrences (or sessions) that are created under the repeating scheduled meeting
     * @param binder
     * @param callback
     */
    void acceptMeets(UserBinder binder, Interactor.Callback<Void> callback);

    /**
     * send a response by the logon user to decline a repeating meeting's occurrences (or sessions) that are created under the repeating scheduled meeting.
     * @param binder
     * @param callback
     */
    void declineMeets(UserBinder binder, Interactor.Callback<Void> callback);

    /**
     * send a response by the logon user to dismiss a repeating meeting's occurrences.
     * @param binder
     * @param callback
     */
    @Deprecated
    void dismissMeets(UserBinder binder, Interactor.Callback<Void> callback);

    /**
     * update last dismissed time of meet.
     */
    void updateDismissedTime(@NonNull UserBinder binder, @Nullable Interactor.Callback<Void> callback);

    /**
     * create meet reminder.
     */
    void createMeetReminder(@NonNull UserBinder binder, long timeInMs, @Nullable Interactor.Callback<Void> callback);

    /**
     * update meet reminder.
     */
    void updateMeetReminder(@NonNull UserBinder binder, long timeInMs, @Nullable Interactor.Callback<Void> callback);

    /**
     * delete meet reminder.
     */
    void deleteMeetReminder(@NonNull UserBinder binder, @Nullable Interactor.Callback<Void> callback);

    /**
     * clean up to avoid memory leak.
     */
    void cleanup();

    /**
     * AOSM binder meet
     *
     * @param trackId
     * @param action
     */
    void updateAOSMStatus(@NonNull String trackId, int action, @Nullable Interactor.Callback<Void> callback);

    /**
     * @return true if the meet states are up to date.
     */
    boolean isMeetStateUpToDate();

    /**
     * set schedule work notify.
     */
    void setOnScheduleWorkCallback (OnScheduleWorkCallback callback);

    /**
     * set RSVP status change notify.
     */
    void setOnRSVPStatusCallback(OnRSVPStatusCallback callback);

    /**
     * set Meet change notify.
     */
    void setOnUserMeetCallback(OnUserMeetCallback callback);

    /**
     * subscribe Schedule workspaces.
     * @param callback
     */
    void subscribeScheduleWorkspaces(Interactor.Callback<Collection<UserBinder>> callback);

    /**
     * unsubscribe all subscribed.
     */
    void unsubscribe ();
}
