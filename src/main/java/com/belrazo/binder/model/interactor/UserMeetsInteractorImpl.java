/*
 * Sends the current user's meet operations (schedule, update, delete, invite, RSVP, dismiss,
 * reminders, list queries) to the binder SDK as JSON requests and reports each reply through an
 * Interactor.Callback. Two subscriptions, one on the meets property and one on scheduled_boards,
 * each register a listener under a fresh UUID that is also the RETRIEVE_LIST request id. The first
 * reply of each fills a cache map through handleBoardList, and later pushes are split into ADD,
 * UPDATE and DELETE batches for the matching listener. The userBinders and scheduledBoards maps
 * are shared by the subscription handlers, the list calls and the meet-tag query. Set the push
 * listeners before pushes arrive if they must be reported, because a push with no listener set
 * still changes the maps but is not reported.
 */
package com.belrazo.binder.model.interactor;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.core.MEPCoreManager;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance takes its SDK from SdkFactory when it is built and keeps its own caches and
 * subscription ids. Results are returned asynchronously through callbacks rather than as return
 * values, and every request gets a new random request id except the two subscription requests,
 * which reuse their listener id.
 */
public class UserMeetsInteractorImpl implements UserMeetsInteractor {

    /**
     * The SDK handles every request and listener registration. It is fetched once in the
     * constructor and never replaced.
     */
    private MxBinderSdk sdk;
    /**
     * Holds the UUID of every subscription opened by subscribeMeets or
     * subscribeScheduleWorkspacesInRange. Each id is both the listener key and the request id, and
     * unsubscribe walks this list to unregister them. Calling a subscribe method twice adds a
     * second id and a second listener.
     */
    private List<String> subscribeListenerIds;
    /**
     * Meet cache keyed by the id string. It is filled by the meets subscription's first list and
     * its ADD pushes, by the meets array of retrieveMeetList and by fetchAllMeetsHasSameMeetTag.
     * DELETE pushes remove entries and cleanup clears it. UPDATE pushes never add an unknown id.
     */
    private Map<String, UserBinder> userBinders;
    /**
     * Receives the created, updated and deleted batches from handleMeetsUpdate. When null, pushes
     * still change userBinders, but nothing is reported.
     */
    private OnUserMeetCallback userMeetCallback;
    /* value of MEET_STATE_UPTODATE from the last meet list response */
    private boolean meetStateUpToDate = true;

    /**
     * Receives the workspace batches from handleWorkspacesUpdate. cleanup sets it back to null.
     */
    private OnScheduleWorkCallback scheduleWorkCallback;

    /**
     * Told of each RSVP change that updateRSVPStatus sends successfully, whether or not the caller
     * passed its own callback. updateAOSMStatus results never reach it. cleanup sets it back to
     * null.
     */
    private OnRSVPStatusCallback rsvpStatusCallback;

    /**
     * Keyed by board id. Filled by retrieveMeetList with schedule boards, by the workspace list
     * response and by workspace ADD pushes. Entries are removed only by DELETE pushes.
     */
    private Map<String, UserBinder> scheduledBoards = new HashMap<>();

    /**
     * Only sets up empty state. No request goes out until a subscribe, list or action method is
     * called.
     */
    public UserMeetsInteractorImpl() {
        userBinders = new HashMap<String, UserBinder>();
        subscribeListenerIds = new ArrayList<String>();
        sdk = SdkFactory.getBinderSdk();
    }

    /**
     * Returns the flag stored by the last successful retrieveMeetList reply. Before any such reply
     * it is true, and failed replies leave it unchanged.
     */
    @Override
    public boolean isMeetStateUpToDate() {
        return meetStateUpToDate;
    }

    /**
     * Replaces any earlier listener. Passing null stops push reports, but the subscription keeps
     * updating userBinders.
     */
    @Override
    public void setOnUserMeetCallback(OnUserMeetCallback callback) {
        this.userMeetCallback = callback;
    }

    /**
     * Passing 0 for both bounds gets past the range check, and the positive-only test in the full
     * overload then leaves the range out, so this subscription has no time limit.
     */
    @Override
    public void subscribeMeets(final Interactor.Callback<Collection<UserBinder>> callback) {
        subscribeMeets(0, 0, callback);
    }

    /**
     * Registers the subscribe listener before sending the request, so a reply under this id has a
     * handler to reach. onExecute gets the first list and hands it to handleBoardList together
     * with userBinders and the caller's callback. onResponse gets each later push and hands it to
     * handleMeetsUpdate. The caller's callback fires only for the first list; pushes go to
     * userMeetCallback instead.
     */
    @Override
    public void subscribeMeets(long fromTimestamp, long toTimestamp, final Interactor.Callback<Collection<UserBinder>> callback) {
        // Equal bounds pass, including 0 and 0. Only a start after the end throws, and it throws
        // before any listener is registered or id stored, so a rejected call leaves no state
        // behind.
        if (fromTimestamp > toTimestamp) {
            throw new IllegalArgumentException("subscribeMeets(), <startTime> is greater than <endTime>");
        }

        // The same UUID becomes the listener key below and the request id of the RETRIEVE_LIST
        // request, pairing the two. It is stored so that unsubscribe can later unregister it.
        final String subscribeListenerId = UUID.randomUUID().toString();
        subscribeListenerIds.add(subscribeListenerId);
        sdk.registerSubscribeListener(subscribeListenerId, new MxBinderSdk.OnSubscribeListener() {

            @Override
            public void onResponse(JsonResponse response, String errorMsg) {
                handleMeetsUpdate(response);
            }

            @Override
            public void onExecute(JsonResponse response, String errorMsg) {
                handleBoardList(response, "meets", userBinders, callback);
            }
        });

        // No per-request response listener is passed to sendLongRequest. Replies to this
        // subscribed request are handled only through the subscribe listener registered above.
        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(subscribeListenerId);
        request.setSubscribe(true);
        request.setObjectId(sdk.getUserId());
        request.addDataItem("property", "meets");
        // The range is sent as options, and only when both ends are positive. For example, 1000 to
        // 5000 sends both, while 0 to 5000 passes the check above but sends no range, and the
        // subscription is then unbounded.
        if (fromTimestamp > 0 && toTimestamp > 0) {
            request.addOptionItem("from_timestamp", fromTimestamp);
            request.addOptionItem("to_timestamp", toTimestamp);
        }
        Log.d("UserMeetsInteractor", "subscribeMeets(), request={}", request);
        sdk.sendLongRequest(request);
    }

    /**
     * Along with the defaults noted inside, this overload passes a null agenda, no recording after
     * the meet and a waiting room that is on with audience 0. Validation and sending follow the
     * full overload, so an empty topic or a zero time still throws.
     */
    @Override
    @Deprecated
    public void scheduleMeet(String meetTopic, long startTime, long endTime, String timezone, final Interactor.Callback<UserBinder> callback) {
        //Publicly visible and No password by default
        scheduleMeet(meetTopic, startTime, endTime, timezone, null, false, false, false, true, 0, callback);
    }

    /**
     * Fills the newer parameters with empty values: no origin board, recurrence rule, tags,
     * original meet id, password, location or vendor data, a reminder interval of 0 and silent set
     * to false. With null vendor data no vendor fields are sent.
     */
    @Override
    @Deprecated
    public void scheduleMeet(String meetTopic, long startTime, long endTime, String timezone,
                             String agenda, boolean recordAfterMeet, boolean isPrivate,
                             boolean isPasswordProtected, boolean enableWaitingRoom,
                             int waitingRoomAudience, final Interactor.Callback<UserBinder> callback) {

        scheduleMeet(meetTopic, startTime, endTime, timezone, null, agenda,
                recordAfterMeet, null, 0, isPrivate, isPasswordProtected,
                enableWaitingRoom, waitingRoomAudience, null, null, false, null,
                null, null, callback);
    }

    /**
     * The same as the full overload, with no original meet id and no password, so neither key's
     * value comes from the caller.
     */
    @Override
    public void scheduleMeet(String meetTopic, long startTime, long endTime, String timezone,
                             String originBoardId, String agenda, boolean recordAfterMeet,
                             String rrule, long reminderInterval, boolean isPrivate, boolean isPasswordProtected,
                             boolean enableWaitingRoom, int waitingRoomAudience,
                             Map<String, String> tags, boolean silent, String location,
                             VendorMeetServiceData serviceData, final Interactor.Callback<UserBinder> callback) {

        scheduleMeet(meetTopic, startTime, endTime, timezone, originBoardId, agenda,
                recordAfterMeet, rrule, reminderInterval, isPrivate, isPasswordProtected,
                enableWaitingRoom, waitingRoomAudience, tags, null, silent, null,
                location, serviceData, callback);
    }

    /**
     * Builds and sends the request through sendScheduleMeetRequest, which throws
     * IllegalArgumentException before anything is sent if the topic is empty or either time is 0.
     * handleScheduleMeetResponse turns the reply into a bare UserBinder for the callback.
     */
    @Override
    public void scheduleMeet(String meetTopic, long startTime, long endTime, String timezone,
                             String originBoardId, String agenda, boolean recordAfterMeet,
                             String rrule, long reminderInterval, boolean isPrivate, boolean isPasswordProtected,
                             boolean enableWaitingRoom, int waitingRoomAudience, Map<String, String> tags,
                             String originalMeetId, boolean silent, String password, String location,
                             VendorMeetServiceData serviceData, final Interactor.Callback<UserBinder> callback) {

        sendScheduleMeetRequest(meetTopic, startTime, endTime, timezone, originBoardId, agenda,
                recordAfterMeet, rrule, reminderInterval, isPrivate, isPasswordProtected,
                enableWaitingRoom, waitingRoomAudience, tags, originalMeetId, silent, password,
                location, serviceData, new MxBinderSdk.OnResponseListener() {

                    @Override
                    public void onResponse(JsonResponse response, String errorMsg) {
                        handleScheduleMeetResponse(response, callback);
                    }
                });
    }

    /**
     * Also passes no original board id and false for resetMemberStatus and silent. The only thing
     * that can still silence this update is the per-binder notification check in
     * sendUpdateMeetRequest.
     */
    @Override
    public void updateMeet(final UserBinder meet, String meetTopic, long meetStartTime, long meetEndTime, String timezone, String agenda,
                           Boolean recordAfterMeet, String rrule, String exdate, Long reminderInterval,
                           Boolean isPrivate, Boolean isPasswordProtected, Boolean enableWaitingRoom,
                           Integer waitingRoomAudience, final Interactor.Callback<UserBinder> callback) {

        // The three video and mute arguments are null, so this overload leaves out
        // host_video_on, participant_video_on and mute_participants_upon_entry.
        // Location is null, both session timestamps are 0 and sendEmail is null, so those are left
        // out.
        updateMeet(meet, null, meetTopic, meetStartTime, meetEndTime, timezone,
                agenda, recordAfterMeet, rrule, exdate, false, false,
                null, null, reminderInterval, null, isPrivate,
                isPasswordProtected, enableWaitingRoom, waitingRoomAudience, null,
                0, 0, null, callback);
    }

    /**
     * On success the callback gets back the meet object that was passed in. Nothing from the reply
     * is read into it, so its fields are as they were before the call. On failure the reply's
     * error code and description are passed on.
     */
    @Override
    public void updateMeet(final UserBinder meet, String originalBoardId, String meetTopic, long meetStartTime,
                           long meetEndTime, String timezone, String agenda, Boolean recordAfterMeet,
                           String rrule, String exdate, boolean resetMemberStatus, boolean silent,
                           Boolean hostVideoOn, Boolean participantVideoOn, Long reminderInterval, Boolean muteParticipants,
                           Boolean isPrivate, Boolean isPasswordProtected, Boolean enableWaitingRoom,
                           Integer waitingRoomAudience, String location, long sessionUpdatedTimestamp,
                           long sessionCanceledTimestamp, Boolean sendEmail, final Interactor.Callback<UserBinder> callback) {

        sendUpdateMeetRequest(meet, originalBoardId, meetTopic, meetStartTime, meetEndTime, timezone,
                agenda, recordAfterMeet, rrule, exdate, resetMemberStatus, silent,
                hostVideoOn, participantVideoOn, reminderInterval, muteParticipants,
                isPrivate, isPasswordProtected, enableWaitingRoom, waitingRoomAudience,
                location, sessionUpdatedTimestamp, sessionCanceledTimestamp, sendEmail,
                new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String errorMsg) {
                Log.d("UserMeetsInteractor", "updateMeet(), response={}", response);
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(meet);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Sends DELETE_USERBOARD against the meet's object id, with its id as userboard_id. On success
     * the callback gets back the same meet object. The meet is not removed from userBinders here;
     * removal happens when a DELETE push arrives on the subscription.
     */
    @Override
    public void deleteMeet(final UserBinder meet, final Interactor.Callback<UserBinder> callback) {
        JsonRequest request = new JsonRequest("DELETE_USERBOARD");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(meet.getObjectId());
        request.addDataItem("userboard_id", meet.getId());
        // 3: MS Teams meet
        if (meet.getVendorServiceType() == 3) {
            // Lists the meet owner's user id under skip_email_sms_user_ids. getOwner() must return
            // non-null for this meet type, or this line throws NullPointerException before the
            // request is sent.
            JSONArray arr = new JSONArray();
            arr.put(meet.getOwner().getUserId());
            request.addDataItem("skip_email_sms_user_ids", arr);
        }

        Log.d("UserMeetsInteractor", "deleteMeet(), request={}", request);
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String errorMsg) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(meet);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Invites without sending directly, with email and SMS left on, no RSVP preset and no original
     * meet id, so original_board_id is sent as an empty string.
     */
    @Override
    public void inviteToMeet(UserBinder meet, String meetTopic, InviteesVO invitees, final Interactor.Callback<Void> callback) {
        inviteToMeet(meet, meetTopic, invitees, false, false, false, null, callback);
    }

    /**
     * Sends MEET_INVITE against the meet's binder id with all five invitee lists. The meetTopic
     * argument is not put into the request. On success the callback completes with null, since
     * nothing in the reply is read.
     */
    @Override
    public void inviteToMeet(UserBinder meet, String meetTopic, InviteesVO invitees,
                             boolean isInviteDirectly, boolean isDisable,
                             boolean setRsvpAccepted, String originalMeetId,
                             final Interactor.Callback<Void> callback) {

        JsonRequest request = new JsonRequest("MEET_INVITE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(meet.getBinderId());

        // The per-binder setting can only switch silence on. The silent option added below is a
        // separate flag worked out from the arguments, and neither one overrides the other here.
        if (sdk.isSendNotificationOff(meet.getBinderId())) {
            request.setSilent(true);
        }

        // The five lists are added as InviteesVO returns them, whether null or empty, with no
        // filtering or merging in this method.
        List<String> emails = invitees.getEmails();
        List<String> userIds = invitees.getUserIds();
        List<String> teamIds = invitees.getTeamIds();
        List<String> phones = invitees.getPhoneNumbers();
        List<String> uniqueNames = invitees.getUniqueIds();

        // A null or empty originalMeetId becomes an empty string, so the key is present in every
        // invite request.
        request.addDataItem("original_board_id", TextUtils.isEmpty(originalMeetId) ? "" : originalMeetId);
        request.addDataItem("emails", emails);
        request.addDataItem("user_ids", userIds);
        request.addDataItem("team_ids", teamIds);
        request.addDataItem("phone_nums", phones);
        request.addDataItem("unique_ids", uniqueNames);

        request.addOptionItem("invite_directly", isInviteDirectly);
        // The request is silent when notifications are turned off or when RSVP is preset to
        // accepted. For example, isDisable false with setRsvpAccepted true gives silent true,
        // while email_off and sms_off both stay false.
        request.addOptionItem("silent", isDisable || setRsvpAccepted);
        request.addOptionItem("email_off", isDisable);
        request.addOptionItem("sms_off", isDisable);

        // One flag fills both is_instant_meet and set_rsvp_accepted, so presetting RSVP to
        // accepted always marks the invite as an instant meet as well.
        request.addDataItem("is_instant_meet", setRsvpAccepted);
        request.addDataItem("set_rsvp_accepted", setRsvpAccepted);

        Log.d("UserMeetsInteractor", "inviteToMeet(), request={}", request);
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse response, String errorMsg) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    // RSVP status values: 10 accepted, 20 declined, 30 dismissed
    @Override
    public void acceptMeet(UserBinder meet, final Interactor.Callback<Void> callback) {
        // Sends the scheduled start and end times with no rrule. acceptMeets differs only in
        // adding the meet's recurrence rule.
        updateRSVPStatus(meet, Constants.RSVPStatus.RSVP_ACCEPTED, meet.getScheduledStartTime(),
                meet.getScheduledEndTime(), null, callback);
    }

    /**
     * Identical to acceptMeet except for the declined status constant.
     */
    @Override
    public void declineMeet(UserBinder meet, final Interactor.Callback<Void> callback) {
        updateRSVPStatus(meet, Constants.RSVPStatus.RSVP_DECLINED, meet.getScheduledStartTime(),
                meet.getScheduledEndTime(), null, callback);
    }

    /**
     * Passes the literal 30 as the status. Unlike acceptMeet and declineMeet, this method takes
     * its times from getMeetStartTime and getMeetEndTime rather than from the scheduled times.
     */
    @Override
    public void dismissMeet(@NonNull UserBinder meet, @Nullable final Interactor.Callback<Void> callback) {
        updateRSVPStatus(meet, 30, meet.getMeetStartTime(),
                meet.getMeetEndTime(), null, callback);
    }

    /**
     * Adds the meet's rrule. If that rrule is null or empty, updateRSVPStatus leaves it out and
     * the request becomes the same as acceptMeet's.
     */
    @Override
    public void acceptMeets(UserBinder meet, Interactor.Callback<Void> callback) {
        updateRSVPStatus(meet, Constants.RSVPStatus.RSVP_ACCEPTED, meet.getScheduledStartTime(),
                meet.getScheduledEndTime(), meet.getRRule(), callback);
    }

    /**
     * Identical to acceptMeets except for the declined status constant.
     */
    @Override
    public void declineMeets(UserBinder meet, Interactor.Callback<Void> callback) {
        updateRSVPStatus(meet, Constants.RSVPStatus.RSVP_DECLINED, meet.getScheduledStartTime(),
                meet.getScheduledEndTime(), meet.getRRule(), callback);
    }

    /**
     * Uses the literal 30 like dismissMeet, but with the scheduled times and the rrule, as in
     * acceptMeets, instead of the meet start and end times.
     */
    @Override
    public void dismissMeets(UserBinder meet, Interactor.Callback<Void> callback) {
        updateRSVPStatus(meet, 30, meet.getScheduledStartTime(),
                meet.getScheduledEndTime(), meet.getRRule(), callback);
    }

    /**
     * Unsubscribes first, so that no meets push is handled by this instance after the cache is
     * cleared. It then empties userBinders and drops the workspace and RSVP listeners.
     * scheduledBoards, userMeetCallback and meetStateUpToDate are not touched.
     */
    @Override
    public void cleanup() {
        unsubscribe();
        userBinders.clear();
        scheduleWorkCallback = null;
        rsvpStatusCallback = null;
    }

    /**
     * Unregisters every listener opened by the subscribe methods and forgets their ids, so a
     * repeated call does nothing more. Caches and callbacks are left as they are, and a later
     * subscribe call registers afresh.
     */
    @Override
    public void unsubscribe() {
        Log.d("UserMeetsInteractor", "unsubscribe: ");
        if (subscribeListenerIds != null) {
            for (String listenerId : subscribeListenerIds) {
                sdk.unregisterSubscribeListener(listenerId);
            }

            subscribeListenerIds.clear();
        }
    }

    /**
     * The literal null cannot be a boolean, so it resolves to the String overload: no original
     * board filter, and schedule boards are not included.
     */
    @Override
    public void retrieveMeetList(long fromTimestamp, long toTimestamp, final Interactor.Callback<Collection<UserBinder>> callback) {
        retrieveMeetList(fromTimestamp, toTimestamp, null, callback);
    }

    /**
     * When includeScheduleBoard is true, schedule boards come back in the same collection after
     * the meets and are also stored in scheduledBoards. No original board filter is sent.
     */
    @Override
    public void retrieveMeetList(long fromTimestamp, long toTimestamp, boolean includeScheduleBoard, final Interactor.Callback<Collection<UserBinder>> callback) {
        sendRetrieveMeetList(fromTimestamp, toTimestamp, null, includeScheduleBoard, callback);
    }

    /**
     * Filters by originalBoardId when it is non-empty. Schedule boards are never requested through
     * this overload.
     */
    @Override
    public void retrieveMeetList(long fromTimestamp, long toTimestamp, @Nullable String originalBoardId, final Interactor.Callback<Collection<UserBinder>> callback) {
        sendRetrieveMeetList(fromTimestamp, toTimestamp, originalBoardId, false, callback);
    }

    /**
     * Queries meets by original_session_key for the current user. On success each entry becomes a
     * bare UserBinder that is both put into userBinders and added to a fresh list for the
     * callback. A reply without a meets array completes with an empty list.
     */
    @Override
    public void fetchAllMeetsHasSameMeetTag(@NonNull String meetTag, @Nullable final Interactor.Callback<Collection<UserBinder>> callback) {
        JsonRequest request = new JsonRequest("QUERY_MEET_BY_ORIGINAL_SESSION_KEY");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(sdk.getUserId());
        request.addDataItem("original_session_key", meetTag);

        Log.d("UserMeetsInteractor", "fetchAllMeetsHasSameMeetTag(), request={}", request);
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String s) {
                Log.d("UserMeetsInteractor", "fetchAllMeetsHasSameMeetTag(), response={}", response);
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    final List<UserBinder> result = new ArrayList<>();
                    List<JsonResponseData> datas = response.getDatas().datasWithKey("meets");
                    if (datas != null) {
                        for (JsonResponseData data : datas) {
                            // Each entry's id is read from userboard_id, while the list and push
                            // replies elsewhere in this class use id.
                            String meetId = data.stringValueWithKey("userboard_id");
                            UserBinder meet = new UserBinder();
                            meet.setId(meetId);
                            meet.setObjectId(sdk.getUserId());
                            result.add(meet);
                            userBinders.put(meetId, meet);
                        }
                    }
                    if (callback != null) {
                        callback.onCompleted(result);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Sends DISMISS_MEET against the current user, with the meet's binder id as board_id and
     * dismissed_time fixed at 0. The binder id is the only thing taken from the meet argument.
     */
    @Override
    public void updateDismissedTime(@NonNull UserBinder meet, @Nullable final Interactor.Callback<Void> callback) {
        JsonRequest request = new JsonRequest("DISMISS_MEET");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(sdk.getUserId());
        request.addDataItem("board_id", meet.getBinderId());
        request.addDataItem("dismissed_time", 0L);

        Log.d("UserMeetsInteractor", "updateDismissedTime(), request={}", request);
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String s) {
                Log.d("UserMeetsInteractor", "updateDismissedTime(), response={}", response);
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * The interval is sent exactly as given, with no range check. The three reminder methods all
     * target the current user's object id and name the meet by its binder id under board_id.
     */
    @Override
    public void createMeetReminder(@NonNull UserBinder binder, long interval, @Nullable final Interactor.Callback<Void> callback) {
        JsonRequest request = new JsonRequest("CREATE_MEET_REMINDER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(sdk.getUserId());
        request.addDataItem("board_id", binder.getBinderId());
        request.addDataItem("reminder_interval", interval);

        Log.d("UserMeetsInteractor", "createMeetReminder(), request={}", request);
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String s) {
                Log.d("UserMeetsInteractor", "createMeetReminder(), response={}", response);
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Same request shape as createMeetReminder, sent under UPDATE_MEET_REMINDER, with the interval
     * passed unchanged.
     */
    @Override
    public void updateMeetReminder(@NonNull UserBinder binder, long interval, @Nullable final Interactor.Callback<Void> callback) {
        JsonRequest request = new JsonRequest("UPDATE_MEET_REMINDER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(sdk.getUserId());
        request.addDataItem("board_id", binder.getBinderId());
        request.addDataItem("reminder_interval", interval);

        Log.d("UserMeetsInteractor", "updateMeetReminder(), request={}", request);
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String s) {
                Log.d("UserMeetsInteractor", "updateMeetReminder(), response={}", response);
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Sends only the board id and no interval. On success the callback completes with null.
     */
    @Override
    public void deleteMeetReminder(@NonNull UserBinder binder, @Nullable final Interactor.Callback<Void> callback) {
        JsonRequest request = new JsonRequest("DELETE_MEET_REMINDER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(sdk.getUserId());
        request.addDataItem("board_id", binder.getBinderId());

        Log.d("UserMeetsInteractor", "deleteMeetReminder(), request={}", request);
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String s) {
                Log.d("UserMeetsInteractor", "deleteMeetReminder(), response={}", response);
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Unlike updateRSVPStatus, this sends no start time, end time or rrule, and it never notifies
     * rsvpStatusCallback. With no callback the reply is only logged.
     */
    @Override
    public void updateAOSMStatus(@NonNull String upgId, int rsvp, @Nullable final Interactor.Callback<Void> callback) {
        JsonRequest request = new JsonRequest("UPDATE_RSVP_STATUS");
        request.setRequestId(UUID.randomUUID().toString());
        // The object id is the given upgId, not a binder id. is_aosm true marks this apart from
        // updateRSVPStatus, which sends false.
        request.setObjectId(upgId);
        request.addDataItem("is_aosm", Boolean.TRUE);
        request.addDataItem("rsvp_status", rsvp);

        Log.d("UserMeetsInteractor", "updateAOSMStatus(), request={}", request);
        sdk.sendRequest(request, (response, s) -> {
            Log.d("UserMeetsInteractor", "updateAOSMStatus(), response={}", response);
            // Returning early on a null callback keeps the null check in one place for both the
            // success and the error branch.
            if (callback == null) return;

            if (response.isRequestSuccess()) {
                callback.onCompleted(null);
            } else {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        });
    }

    /**
     * Replaces any earlier workspace listener. Set it again after cleanup, because cleanup resets
     * it to null.
     */
    @Override
    public void setOnScheduleWorkCallback(OnScheduleWorkCallback callback) {
        this.scheduleWorkCallback = callback;
    }

    /**
     * Replaces any earlier RSVP listener. Set it again after cleanup, because cleanup resets it to
     * null.
     */
    @Override
    public void setOnRSVPStatusCallback(OnRSVPStatusCallback callback) {
        this.rsvpStatusCallback = callback;
    }

    /**
     * A 0,0 range passes the check and sends no range, so the workspace subscription has no time
     * limit.
     */
    @Override
    public void subscribeScheduleWorkspaces(Interactor.Callback<Collection<UserBinder>> callback) {
        subscribeScheduleWorkspacesInRange(0, 0, callback);
    }

    /**
     * Builds a sparse UPDATE_MEET request in which each field is added only when given: a non-null
     * object, a non-empty topic or timezone, or a positive time or timestamp. A null, empty or
     * zero argument therefore leaves that field out. The four option flags and original_board_id
     * are always present. The agenda is checked only for null, so an empty agenda string is sent,
     * while an empty topic is dropped.
     */
    private void sendUpdateMeetRequest(final UserBinder meet, String originalBoardId, String meetTopic, long meetStartTime,
                                        long meetEndTime, String timezone, String agenda, Boolean recordAfterMeet,
                                        String rrule, String exdate, boolean resetMemberStatus, boolean silent,
                                        Boolean hostVideoOn, Boolean participantVideoOn, Long reminderInterval,
                                        Boolean muteParticipants, Boolean isPrivate, Boolean isPasswordProtected,
                                        Boolean enableWaitingRoom, Integer waitingRoomAudience, String location,
                                        long sessionUpdatedTimestamp, long sessionCanceledTimestamp, Boolean sendEmail,
                                        MxBinderSdk.OnResponseListener responseLis) {

        JsonRequest request = new JsonRequest("UPDATE_MEET");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(meet.getBinderId());

        // Turning notifications off for the binder forces setSilent here whatever the silent
        // argument is. The silent, email_off and sms_off options below still carry the argument.
        if (sdk.isSendNotificationOff(meet.getBinderId())) {
            request.setSilent(true);
        }

        // A null or empty original board id is sent as an empty string rather than being left out.
        request.addDataItem("original_board_id", StringUtils.isEmpty(originalBoardId)?"":originalBoardId);
        if (!StringUtils.isEmpty(meetTopic))
            request.addDataItem("topic", meetTopic);
        if (!StringUtils.isEmpty(timezone))
            request.addDataItem("timezone", timezone);
        if (agenda != null)
            request.addDataItem("agenda", agenda);
        // Start and end times are checked separately, so either one can be sent without the other.
        // A value of 0 or below is simply not sent.
        if (meetStartTime > 0)
            request.addDataItem("scheduled_start_time", meetStartTime);
        if (rrule != null)
            request.addDataItem("rrule", rrule);
        if (exdate != null)
            request.addDataItem("exdate", exdate);

        if (meetEndTime > 0)
            request.addDataItem("scheduled_end_time", meetEndTime);

        // auto_recording is only sent when recording is requested or the ACL does not auto-record meets
        if (recordAfterMeet != null && (!MEPCoreManager.getInstance().getACLManager().autoRecordMeet() || recordAfterMeet))
            request.addDataItem("auto_recording", recordAfterMeet ? "1" : "0");

        // The Long wrapper lets null leave the interval out, while 0 is sent as 0.
        if (reminderInterval != null) {
            request.addDataItem("reminder_interval", reminderInterval);
        }

        // These four options are added on every update. The one silent argument switches off email
        // and SMS as well.
        request.addOptionItem("reset_member_status", resetMemberStatus);
        request.addOptionItem("silent", silent);
        request.addOptionItem("email_off", silent);
        request.addOptionItem("sms_off", silent);

        // The Boolean wrappers let null leave a setting out, while false is sent as false.
        if (hostVideoOn != null)
            request.addDataItem("host_video_on", hostVideoOn);

        if (participantVideoOn != null)
            request.addDataItem("participant_video_on", participantVideoOn);

        if (muteParticipants != null)
            request.addDataItem("mute_participants_upon_entry", muteParticipants);

        if (isPrivate != null)
            request.addDataItem("is_private", isPrivate);

        if (isPasswordProtected != null)
            request.addDataItem("is_password_protected", isPasswordProtected);

        if (enableWaitingRoom != null)
            request.addDataItem("enable_waiting_room", enableWaitingRoom);

        if (waitingRoomAudience != null) {
            request.addDataItem("waiting_room_audience", waitingRoomAudience);
        }

        // A non-null location is sent even when it is empty, since only null is checked.
        if (location != null) {
            request.addDataItem("location", location);
        }

        // The session timestamps are added only when positive, so 0 leaves each one out.
        if (sessionUpdatedTimestamp > 0) {
            request.addDataItem("session_updated_timestamp", sessionUpdatedTimestamp);
        }

        if (sessionCanceledTimestamp > 0) {
            request.addDataItem("session_canceled_timestamp", sessionCanceledTimestamp);
        }

        // 3: MS Teams meet
        if (meet.getVendorServiceType() == 3) {
            // As in deleteMeet, the owner's user id is listed under skip_email_sms_user_ids.
            // getOwner() must return non-null for this meet type.
            JSONArray arr = new JSONArray();
            arr.put(meet.getOwner().getUserId());
            request.addDataItem("skip_email_sms_user_ids", arr);
        }

        if (sendEmail != null) {
            request.addDataItem("send_email", sendEmail);
        }

        Log.d("UserMeetsInteractor", "sendUpdateMeetRequest(), request={}", request);
        // The caller's listener handles the reply. updateMeet wraps it so the callback gets back
        // the meet object.
        sdk.sendRequest(request, responseLis);
    }

    /**
     * Used by the meet and scheduled workspace subscriptions for their initial list. Entries under
     * key are merged into cache, and the callback gets the values() view of the whole cache, not
     * just this response. That view is live, so later puts and removes show through it. On failure
     * the error code is always 0 and the description is the whole response text.
     */
    private void handleBoardList(JsonResponse response, String key, Map<String, UserBinder> cache,
                                 Interactor.Callback<Collection<UserBinder>> callback) {
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<JsonResponseData> datas = response.getDatas().datasWithKey(key);
            if (datas != null) {
                for (JsonResponseData data : datas) {
                    // Each entry becomes a bare UserBinder with only its id and the current user
                    // as object id. put replaces any cached object with the same id by this new
                    // one.
                    String meetId = data.stringValueWithKey("id");
                    UserBinder meet = new UserBinder();
                    meet.setId(meetId);
                    meet.setObjectId(sdk.getUserId());
                    cache.put(meetId, meet);
                }
            }

            if (callback != null) {
                callback.onCompleted(cache.values());
            }
        } else {
            if (callback != null) {
                callback.onError(0, response.toString());
            }
        }
    }

    /**
     * Applies one push reply to userBinders and reports it in up to three batches, in the order
     * created, updated, deleted, each only when non-empty. Entries whose operation is none of the
     * three are skipped. A failed reply, or one without a meets array, changes nothing and reports
     * nothing.
     */
    private void handleMeetsUpdate(JsonResponse response) {
        Log.d("UserMeetsInteractor", "handleMeetsUpdate response = {}", response);
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<JsonResponseData> datas = response.getDatas().datasWithKey("meets");
            List<UserBinder> addeds = null;
            List<UserBinder> updateds = null;
            List<UserBinder> deleteds = null;
            if(datas != null) {
                for (JsonResponseData data : datas) {
                    String meetId = data.stringValueWithKey("id");

                    String pushType = data.stringValueWithKey("operation");
                    // ADD reuses the cached object when the id is already known, so a repeated ADD
                    // reports the same instance and does not replace it.
                    if ("ADD".equals(pushType)) {
                        UserBinder meet = userBinders.get(meetId);
                        if (meet == null) {
                            meet = new UserBinder();
                            meet.setId(meetId);
                            meet.setObjectId(sdk.getUserId());
                            userBinders.put(meetId, meet);
                        }

                        if (addeds == null) {
                            addeds = new ArrayList<UserBinder>();
                        }
                        addeds.add(meet);
                    } else if ("UPDATE".equals(pushType)) {
                        // An UPDATE for an unknown id builds a new object that is reported but not
                        // put into userBinders.
                        UserBinder meet = userBinders.get(meetId);
                        if (meet == null) {
                            meet = new UserBinder();
                            meet.setId(meetId);
                            meet.setObjectId(sdk.getUserId());
                        }

                        if (updateds == null) {
                            updateds = new ArrayList<UserBinder>();
                        }

                        // clearCache runs on each updated object, whether cached or newly built,
                        // before it is added to the batch.
                        meet.clearCache();
                        updateds.add(meet);
                    } else if ("DELETE".equals(pushType)) {
                        // remove both drops the entry and returns it, so listeners get the same
                        // object that was cached. An unknown id gets a new object with just its id
                        // and owner, so the delete is still reported.
                        UserBinder meet = userBinders.remove(meetId);
                        if (meet == null) {
                            meet = new UserBinder();
                            meet.setId(meetId);
                            meet.setObjectId(sdk.getUserId());
                        }

                        if (deleteds == null) {
                            deleteds = new ArrayList<UserBinder>();
                        }
                        deleteds.add(meet);
                    }
                }

                // Each batch is a separate listener call, so one push that mixes operations
                // results in up to three calls.
                if (userMeetCallback != null) {
                    if (addeds != null && !addeds.isEmpty()) {
                        userMeetCallback.onMeetsCreated(addeds);
                    }

                    if (updateds != null && !updateds.isEmpty()) {
                        userMeetCallback.onMeetsUpdated(updateds);
                    }

                    if (deleteds != null && !deleteds.isEmpty()) {
                        userMeetCallback.onMeetsDeleted(deleteds);
                    }
                }
            }
        }
    }

    /**
     * Checks the required fields, then builds SCHEDULE_MEET with its flags, ids, agenda, reminder
     * and recording always present. The optional parts are the times, rrule, vendor data, tags and
     * password. Any IllegalArgumentException is thrown before a request is built or sent.
     */
    private void sendScheduleMeetRequest(String meetTopic, long startTime, long endTime, String timezone,
                                          String originBoardId, String agenda, boolean recordAfterMeet,
                                          String rrule, long reminderInterval, boolean isPrivate,
                                          boolean isPasswordProtected, boolean enableWaitingRoom,
                                          int waitingRoomAudience, Map<String, String> tags,
                                          String originalMeetId, boolean silent, String password,
                                          String location, VendorMeetServiceData serviceData,
                                          MxBinderSdk.OnResponseListener responseLis) {

        // Only exact zeros are rejected. A negative time passes this check and is then left out by
        // the positive checks below; for example, endTime -1 sends no scheduled_end_time.
        if (TextUtils.isEmpty(meetTopic) || startTime == 0 || endTime == 0) {
            throw new IllegalArgumentException("<topic>, <startTime> or <endTime> must be specified");
        }

        JsonRequest request = new JsonRequest("SCHEDULE_MEET");
        request.setRequestId(UUID.randomUUID().toString());

        // The one silent argument sets all three options, so a silent schedule also switches off
        // email and SMS.
        request.addOptionItem("silent", silent);
        request.addOptionItem("email_off", silent);
        request.addOptionItem("sms_off", silent);

        request.addDataItem("topic", meetTopic);
        // The timezone is added as given, even when null or empty, while the topic has already
        // been checked above.
        request.addDataItem("timezone", timezone);
        // Null or empty ids and agenda become empty strings, so these three keys are always
        // present.
        request.addDataItem("original_meet_id", TextUtils.isEmpty(originalMeetId) ? "" : originalMeetId);
        request.addDataItem("original_board_id", TextUtils.isEmpty(originBoardId) ? "" : originBoardId);
        request.addDataItem("agenda", TextUtils.isEmpty(agenda) ? "" : agenda);
        // is_flexible is a constant true for every scheduled meet.
        request.addDataItem("is_flexible", Boolean.TRUE);
        request.addDataItem("is_private", isPrivate);
        request.addDataItem("is_password_protected", isPasswordProtected);
        request.addDataItem("enable_waiting_room", enableWaitingRoom);
        request.addDataItem("waiting_room_audience", waitingRoomAudience);

        if (startTime > 0) {
            request.addDataItem("scheduled_start_time", startTime);
        }

        if (endTime > 0) {
            request.addDataItem("scheduled_end_time", endTime);
        }

        // reminder_interval is sent even when 0, unlike sendUpdateMeetRequest, where only null
        // leaves it out.
        request.addDataItem("reminder_interval", reminderInterval);
        // auto_recording is sent as the string "1" or "0" with no ACL check, unlike
        // sendUpdateMeetRequest.
        request.addDataItem("auto_recording", recordAfterMeet ? "1" : "0");

        if (!TextUtils.isEmpty(rrule)) {
            request.addDataItem("rrule", rrule);
        }

        // vendor_service_type: 1 Zoom, 2 offline, 3 MS Teams, 20 other vendors
        if (serviceData != null && Objects.equals(serviceData.getServiceType(), "SERVICE_OFFLINE")) {
            // The offline branch sends only the type and the location. For every other service
            // type the location argument is not used.
            request.addDataItem("vendor_service_type", 2);
            request.addDataItem("location", location);
        } else if (serviceData != null && !Objects.equals(serviceData.getServiceType(), "SERVICE_DEFAULT")) {
            // A null serviceData, or the SERVICE_DEFAULT type, adds no vendor fields at all. A
            // type that matches none of the names below gets the generic value 20, but its URLs
            // and meet id are still sent.
            if ("SERVICE_ZOOM".equals(serviceData.getServiceType())) {
                request.addDataItem("vendor_service_type", 1);
            } else if ("SERVICE_MSTEAM".equals(serviceData.getServiceType())) {
                request.addDataItem("vendor_service_type", 3);
                JSONArray arr = new JSONArray();
                // Here the skip list holds the current user's id from MyProfileInteractorImpl,
                // whereas the update and delete paths use the meet owner's id.
                arr.put(MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId());
                request.addDataItem("skip_email_sms_user_ids", arr);
                // The occurrence id is added only when present, and only for this service type.
                if (serviceData.getVendorMeetOccurrenceId() != null) {
                    request.addDataItem("vendor_occurrence_id", serviceData.getVendorMeetOccurrenceId());
                }
            } else {
                request.addDataItem("vendor_service_type", 20);
            }
            // These three vendor fields are added even when null, while the service owner is added
            // only when non-empty.
            request.addDataItem("vendor_start_meet_url", serviceData.getStartMeetUrl());
            request.addDataItem("vendor_join_meet_url", serviceData.getJoinMeetUrl());
            request.addDataItem("vendor_meet_id", serviceData.getMeetId());
            if (!TextUtils.isEmpty(serviceData.getServiceOwner())) {
                request.addDataItem("vendor_service_owner", serviceData.getServiceOwner());
            }
        }

        // Entries with an empty key or value are dropped, and each kept entry becomes an object
        // with key and value fields. If a JSONException interrupts the loop, the objects built
        // before it are still sent.
        if (tags != null && !tags.isEmpty()) {
            List<JSONObject> list = new ArrayList<>();
            try {
                for (Map.Entry<String, String> entry : tags.entrySet()) {
                    if (!TextUtils.isEmpty(entry.getKey()) && !TextUtils.isEmpty(entry.getValue())) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("key", entry.getKey());
                        jsonObject.put("value", entry.getValue());
                        list.add(jsonObject);
                    }
                }
            } catch (JSONException e) {
                Log.w("UserMeetsInteractor", "", e);
            }
            // A tags map whose entries were all dropped still sends an empty tags list.
            request.addDataItem("tags", list);
        }

        Log.d("UserMeetsInteractor", "sendScheduleMeetRequest(), request={}", request);

        // added after logging so the meet password does not end up in the log
        if (!TextUtils.isEmpty(password)) {
            request.addDataItem("password", password);
        }

        sdk.sendRequest(request, responseLis);
    }

    /**
     * On success the callback gets a bare UserBinder holding only the new id from the reply and
     * the current user as object id. It is not put into userBinders here. On failure the reply's
     * error code and description are passed on.
     */
    private void handleScheduleMeetResponse(JsonResponse response, Interactor.Callback<UserBinder> callback) {
        Log.d("UserMeetsInteractor", "scheduleMeet(), response={}", response);
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            String meetId = response.getDatas().stringValueWithKey("id");
            UserBinder meet = new UserBinder();
            meet.setId(meetId);
            meet.setObjectId(sdk.getUserId());
            if (callback != null) {
                callback.onCompleted(meet);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Sends USER_LOAD_DURATION_MEETINGS. On success it stores MEET_STATE_UPTODATE, caches meets in
     * userBinders and schedule boards in scheduledBoards, and completes with one list that holds
     * the meets first and then the boards. Unlike the subscriptions, the callback gets a fresh
     * list with only this reply's entries.
     */
    private void sendRetrieveMeetList(long fromTimestamp, long toTimestamp, @Nullable String originalBoardId, boolean includeScheduleBoard, final Interactor.Callback<Collection<UserBinder>> callback) {
        JsonRequest request = new JsonRequest("USER_LOAD_DURATION_MEETINGS");

        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(sdk.getUserId());
        // Both bounds must be positive for the range to be sent. Here they go in as data items,
        // while the subscriptions send them as options.
        if (fromTimestamp > 0 && toTimestamp > 0) {
            request.addDataItem("from_timestamp", fromTimestamp);
            request.addDataItem("to_timestamp", toTimestamp);
        }
        if (!TextUtils.isEmpty(originalBoardId)) {
            request.addDataItem("original_board_id", originalBoardId);
        }

        // include_schedule_boards is added on every list request and is false unless it was asked
        // for.
        request.addDataItem("include_schedule_boards", includeScheduleBoard);

        Log.d("UserMeetsInteractor", "retrieveMeetList(), request={}", request);
        sdk.sendRequest(request, (response, errorMsg) -> {
            if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                final List<UserBinder> result = new ArrayList<UserBinder>();
                JsonResponseData datas = response.getDatas();

                // Overwritten on every successful reply. A failed reply keeps the previous value.
                meetStateUpToDate = datas.boolValueWithKey("MEET_STATE_UPTODATE");

                Log.d("UserMeetsInteractor", "retrieveMeetList(), mMeetStateUpToDate={}", meetStateUpToDate);

                List<JsonResponseData> retrievedDatas = datas.datasWithKey("meets");
                if (retrievedDatas != null) {
                    for (JsonResponseData data : retrievedDatas) {
                        String meetId = data.stringValueWithKey("id");
                        final UserBinder meet = new UserBinder();
                        meet.setId(meetId);
                        meet.setObjectId(sdk.getUserId());
                        result.add(meet);
                        userBinders.put(meetId, meet);
                    }
                }

                // The variable is reused for the second array. Each board is added to the result
                // list after all the meets and is cached only in scheduledBoards.
                retrievedDatas = datas.datasWithKey("scheduled_boards");
                if (retrievedDatas != null) {
                    for (JsonResponseData data : retrievedDatas) {
                        String meetId = data.stringValueWithKey("id");
                        final UserBinder meet = new UserBinder();
                        meet.setId(meetId);
                        meet.setObjectId(sdk.getUserId());
                        result.add(meet);
                        scheduledBoards.put(meetId, meet);
                    }
                }

                if (callback != null) {
                    callback.onCompleted(result);
                }
            } else {
                if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    /**
     * Shared by the six accept, decline and dismiss methods. It sends the status together with the
     * given start and end times against the meet's binder id, with is_aosm set to false, and adds
     * the rrule only when it is non-empty.
     */
    private void updateRSVPStatus(@NonNull UserBinder meet, int rsvpStatus,
                                  long dtstart, long dtend, @Nullable String rrule,
                                  @Nullable final Interactor.Callback<Void> callback) {
        JsonRequest request = new JsonRequest("UPDATE_RSVP_STATUS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(meet.getBinderId());

        request.addDataItem("is_aosm", Boolean.FALSE);
        request.addDataItem("rsvp_status", rsvpStatus);
        request.addDataItem("dtstart", dtstart);
        request.addDataItem("dtend", dtend);

        if (!TextUtils.isEmpty(rrule)) {
            request.addDataItem("rrule", rrule);
        }

        Log.d("UserMeetsInteractor", "updateRSVPStatus(), request={}", request);
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String s) {
                Log.d("UserMeetsInteractor", "updateRSVPStatus(), response={}", response);
                // When no callback is passed and the request failed there is nothing else to do.
                // The RSVP listener hears about every successful change.
                if (callback == null && !response.isRequestSuccess()) return;

                // On success the caller's callback runs first, then rsvpStatusCallback, which gets
                // the meet and the status that was sent.
                if (response.isRequestSuccess()) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                    if (rsvpStatusCallback != null) {
                        rsvpStatusCallback.onRSVPStatusChanged(meet, rsvpStatus);
                    }
                } else {
                    // The callback cannot be null here, because the early return above already
                    // handled a failed reply that has no callback.
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    /**
     * Same flow as subscribeMeets, but for the scheduled_boards property. A 0,0 range means
     * unbounded, and the initial list goes through handleBoardList into scheduledBoards.
     */
    private void subscribeScheduleWorkspacesInRange(long fromTimestamp, long toTimestamp, Interactor.Callback<Collection<UserBinder>> callback) {
        // Same rule as subscribeMeets: equal bounds pass, and an error is thrown before any
        // listener is registered.
        if (fromTimestamp > toTimestamp) {
            throw new IllegalArgumentException("subscribeScheduleWorkspaces(), <startTime> is greater than <endTime>");
        }

        final String subscribeListenerId = UUID.randomUUID().toString();
        subscribeListenerIds.add(subscribeListenerId);
        sdk.registerSubscribeListener(subscribeListenerId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onResponse(JsonResponse response, String s) {
                handleWorkspacesUpdate(response);
            }

            @Override
            public void onExecute(JsonResponse response, String s) {
                handleBoardList(response, "scheduled_boards", scheduledBoards, callback);
            }
        });

        // Asks for the scheduled_boards property instead of meets. Otherwise the request matches
        // subscribeMeets, including the positive-only range options.
        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(subscribeListenerId);
        request.setSubscribe(true);
        request.setObjectId(sdk.getUserId());
        request.addDataItem("property", "scheduled_boards");
        if (fromTimestamp > 0 && toTimestamp > 0) {
            request.addOptionItem("from_timestamp", fromTimestamp);
            request.addOptionItem("to_timestamp", toTimestamp);
        }

        Log.d("UserMeetsInteractor", "subscribeScheduleWorkspaces(), request={}", request);
        sdk.sendLongRequest(request);
    }

    /**
     * Mirrors handleMeetsUpdate, but works on scheduledBoards and reports to scheduleWorkCallback.
     * ADD caches ids it has not seen before, UPDATE clears the cache of a known object or of a new
     * object that is not stored, and DELETE removes and reports. Unknown operations, failed
     * replies and replies without a scheduled_boards array are ignored.
     */
    private void handleWorkspacesUpdate(JsonResponse response) {
        Log.d("UserMeetsInteractor", "handleWorkspacesUpdate response = {}", response);
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<JsonResponseData> datas = response.getDatas().datasWithKey("scheduled_boards");
            List<UserBinder> addeds = null;
            List<UserBinder> updateds = null;
            List<UserBinder> deleteds = null;
            if(datas != null) {
                for (JsonResponseData data : datas) {
                    String boardId = data.stringValueWithKey("id");

                    String pushType = data.stringValueWithKey("operation");
                    if ("ADD".equals(pushType)) {
                        // A known id reuses its cached board, so a repeated ADD reports the same
                        // instance.
                        UserBinder board = scheduledBoards.get(boardId);
                        if (board == null) {
                            board = new UserBinder();
                            board.setId(boardId);
                            board.setObjectId(sdk.getUserId());
                            scheduledBoards.put(boardId, board);
                        }

                        if (addeds == null) {
                            addeds = new ArrayList<>();
                        }
                        addeds.add(board);
                    } else if ("UPDATE".equals(pushType)) {
                        // An unknown id gives a new board that is reported but not stored, just as
                        // in the meets handler.
                        UserBinder board = scheduledBoards.get(boardId);
                        if (board == null) {
                            board = new UserBinder();
                            board.setId(boardId);
                            board.setObjectId(sdk.getUserId());
                        }

                        if (updateds == null) {
                            updateds = new ArrayList<>();
                        }

                        board.clearCache();
                        updateds.add(board);
                    } else if ("DELETE".equals(pushType)) {
                        // Removes the board and reports it. An unknown id still gets a bare
                        // object, so the delete is reported.
                        UserBinder board = scheduledBoards.remove(boardId);
                        if (board == null) {
                            board = new UserBinder();
                            board.setId(boardId);
                            board.setObjectId(sdk.getUserId());
                        }

                        if (deleteds == null) {
                            deleteds = new ArrayList<>();
                        }
                        deleteds.add(board);
                    }
                }

                // With no listener set, nothing is reported, but the map changes above have
                // already happened.
                if (scheduleWorkCallback != null) {
                    if (addeds != null && !addeds.isEmpty()) {
                        scheduleWorkCallback.onScheduleWorkspacesCreated(addeds);
                    }

                    if (updateds != null && !updateds.isEmpty()) {
                        scheduleWorkCallback.onScheduleWorkspacesUpdated(updateds);
                    }

                    if (deleteds != null && !deleteds.isEmpty()) {
                        scheduleWorkCallback.onScheduleWorkspacesDeleted(deleteds);
                    }
                }
            }
        }
    }

}
