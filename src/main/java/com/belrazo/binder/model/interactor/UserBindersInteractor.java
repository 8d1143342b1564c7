package com.belrazo.binder.model.interactor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.MeetingInfo;
import com.belrazo.binder.model.entity.OrgPublicBinder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Interactor for user binders
 */
public interface UserBindersInteractor extends Interactor {

    /**
     * Receives user binder changes after subscribe(). Each call carries the affected binders as a
     * list.
     */
    interface OnUserBinderCallback {
        void onUserBindersCreated(List<UserBinder> binders);

        void onUserBindersUpdated(List<UserBinder> binders);

        void onUserBindersDeleted(List<UserBinder> binders);
    }

    /**
     * Result of checkIfExistExternalMembers: a restrict flag together with an InviteesVO.
     */
    interface OnRestrictCallback {
        void onCompleted(boolean restrict, InviteesVO result);
    }

    /**
     * Receives org public binder changes after subscribeOrgPublicBinders().
     */
    interface OnOrgPublicBinderCallback {
        void onUpdated(Collection<OrgPublicBinder> binders);
    }

    /**
     * Listener for the events delivered by subscribe().
     */
    void setOnUserBinderCallback(OnUserBinderCallback callback);

    /**
     * Subscribe user binder event listener, notice that we need remember to call {@link #unsubscribe() } if
     * necessary
     *
     * @param supressActivity true will not generate activity feed when subscribe
     * @param callback        the callback will be invoked once the interactor has retrieved all user binders
     */
    void subscribe(boolean supressActivity, Callback<Collection<UserBinder>> callback);

    /**
     * Subscribe user binder event listener, notice that we need remember to call {@link #unsubscribe() } if
     * necessary
     *
     * @param supressActivity    true will not generate activity feed when subscribe
     * @param ignoreDeactivation true will make UserBinder irrelevant with deactivation status, retrieve all UserBinder without
     *                           activation filter
     * @param callback           the callback will be invoked once the interactor has retrieved all user binders
     */
    void subscribe(boolean supressActivity, boolean ignoreDeactivation, Callback<Collection<UserBinder>> callback);

    /**
     * Counterpart of both subscribe() overloads.
     */
    void unsubscribe();

    /**
     * Force retrieve user binders from server and cache. The result should same as subscribe() but it will not setup
     * binder subscription.
     *
     * @param supressActivity true will not generate activity feed when get
     * @param callback        the callback will be invoked once the interactor has retrieved all user binders
     */
    void retrieveBinders(boolean supressActivity, Callback<Collection<UserBinder>> callback);

    /**
     * Returns binders related to the given invitees as a list, not a collection.
     */
    void retrieveSimilarBinders(InviteesVO invitees, Callback<List<UserBinder>> callback);

    /**
     * binderId must not be null.
     */
    void queryBinder(@NonNull String binderId, Callback<UserBinder> callback);

    /**
     * Retrieve binder from server with binder id and user id, it attempts to get Binder cap which is available in this binder.
     * Make sure <code>userId</code> is the member of binder.
     *
     * @param binderId Binder id
     * @param userId   User's ID
     * @param callback the callback will be invoked once the interactor has retrieved binder
     */
    void queryBinderWithUserId(@NonNull String binderId, @Nullable String userId, Callback<UserBinder> callback);

    /**
     * Query meet, see {@link UserBindersInteractor#queryMeet(String, String, String, boolean, Callback)}
     *
     * @param binderId The meet id
     * @param callback The callback
     */
    void queryMeet(@NonNull String binderId, Callback<UserBinder> callback);

    /**
     * Get meet from server and get meeting poll info.
     *
     * @param meetId     Meet id
     * @param sessionKey Meeting session key
     * @param userId     User's ID
     * @param supressActivity True will not generate activity feed when get
     * @param callback   the callback will be invoked once the interactor has retrieved meet
     */
    void queryMeet(@Nullable String meetId, String sessionKey, @Nullable String userId, boolean supressActivity, Callback<UserBinder> callback);

    /**
     * @see #queryMeet(String, String, String, boolean, Callback)
     */
    void queryMeetAnonymous(@NonNull final String meetId, final String sessionKey, @Nullable String userId, Callback<UserBinder> callback);

    /**
     * @see #queryMeet(String, String, String, boolean, Callback)
     */
    void queryMeetAnonymous(@NonNull String meetId, String sessionKey, String displayName, @Nullable String userId, boolean anonymousGuest, Callback<UserBinder> callback);

    /**
     * Both arguments are plain strings with no nullability annotation.
     */
    void queryMeetingInfo(String meetId, String sessionKey, Callback<MeetingInfo> callback);

    /**
     * Same as the four-argument overload with only a display name supplied.
     */
    void createBinder(String displayName, Callback<UserBinder> callback);

    void createBlankWorkflow(String binderName, String binderType, Callback<UserBinder> callback);

    /**
     * Takes no name. The callback receives the created binder.
     */
    void createTempBinder(Callback<UserBinder> callback);

    /**
     * isTemporary and agentBinder select the kind of binder created.
     */
    void createBinder(String displayName, boolean isTemporary, boolean agentBinder, Callback<UserBinder> callback);

    /**
     * Deprecated in favour of the overload that takes supressingFeed.
     */
    @Deprecated
    void startConversation(InviteesVO inviteesVO, Callback<UserBinder> callback);

    /**
     * For existing conversation, will fetch it if not exists. For new conversation, it creates the binder and update into
     * binder list, then call the callback.
     *
     * @param inviteesVO       Invitees info
     * @param supressingFeed   Don't generate feeds
     * @param callback         Callback
     */
    void startConversation(InviteesVO inviteesVO, boolean supressingFeed, Callback<UserBinder> callback);

    /**
     * May yield several binders for the same invitees, unlike startConversation().
     */
    void retrieveConversations(InviteesVO inviteesVO, Callback<List<UserBinder>> callback);

    /**
     * Releases interactor state. It takes no callback.
     */
    void cleanup();

    /**
     * @param binder Binder
     * @param value  is mark as favorite or not
     * @param callback Call back
     */
    void markBinderAsFavorite(UserBinder binder, boolean value, Callback<Void> callback);

    /**
     * Mark binder as read
     *
     * @param binder   Binder
     * @param callback Call back
     */
    void markBinderAsRead(UserBinder binder, Callback<Void> callback);

    /**
     * @param binder   Binder
     * @param muteMode Mute Mode
     * @param callback Call back
     */
    void mute(UserBinder binder, boolean muteMode, Callback<Void> callback);

    /**
     * Accept Binder
     *
     * @param binder   Binder
     * @param callback Call back
     */
    void acceptBinder(UserBinder binder, Callback<Void> callback);

    /**
     * Decline Binder
     *
     * @param binder   Binder
     * @param callback Call back
     */
    void declineBinder(UserBinder binder, Callback<Void> callback);

    /**
     * Delete Binder
     *
     * @param binder   Binder
     * @param callback Call back
     */
    void deleteBinder(UserBinder binder, Callback<Void> callback);

    /**
     * Delete binder
     *
     * @param binderId Binder id
     * @param callback Call back
     */
    void deleteBinder(String binderId, Callback<Void> callback);

    /**
     * Duplicate the Binder
     *
     * @param binder   Binder
     * @param name     copied binder name
     * @param callback Return the response.
     */
    void duplicateBinder(@NonNull UserBinder binder, @NonNull String name, Callback<UserBinder> callback);

    /**
     * Invite the members to join the binder
     *
     * @param binder         The binder to which members invite.
     * @param inviteesVO     The members invitees
     * @param acl            The ACL to the members.
     * @param invitationText The invitation text to the members.
     * @param createContacts Whether to create external user contacts for the specified member invitees.
     * @param callback       Return the response.
     */
    void inviteMembers(@NonNull UserBinder binder, @NonNull InviteesVO inviteesVO, int acl, String invitationText, boolean addToGroup, boolean createContacts, Callback<Void> callback);

    /**
     * Answers through OnRestrictCallback rather than the generic Callback.
     */
    void checkIfExistExternalMembers(InviteesVO inviteesVO, OnRestrictCallback callback);

    /**
     * Fetch user binder with show_member/media_list/media_list_id
     *
     * @param uri      Binder ID
     * @param callback The callback
     */
    void fetchUserBinder(@NonNull String uri, Callback<UserBinder> callback);

    /**
     * Set biner notification setting. When <code>notificationLevel</code> is <code>NOTIFICATION_LEVEL_CUSTOM</code>
     * for binder wall, current setting will be applied into binder notification level
     * {@link com.belrazo.binder.model.entity.BinderMember#NOTIFICATION_LEVEL_ALWAYS},
     * {@link com.belrazo.binder.model.entity.BinderMember#NOTIFICATION_LEVEL_MENTION}
     * or
     * {@link com.belrazo.binder.model.entity.BinderMember#NOTIFICATION_LEVEL_MUTE}
     *
     * @param binder            Binder
     * @param notificationLevel Notification level
     * @param callback          A callback when done
     */
    void setNotificationLevel(UserBinder binder, int notificationLevel, Callback<Void> callback);

    /**
     * Setup callback to listen to org public binder changes
     */
    void setOnOrgPublicBinderCallback(OnOrgPublicBinderCallback callback);

    /**
     * Subscribe org public binder. Notice that we need remember to call {@link #unsubscribeOrgPublicBinders() } if
     * necessary
     *
     * @param orgId    org id
     * @param callback the callback will be invoked once the interactor has retrieved all org public binders
     */
    void subscribeOrgPublicBinders(@NonNull String orgId, Callback<Collection<OrgPublicBinder>> callback);

    /**
     * Unsubscribe org public binders event listener
     */
    void unsubscribeOrgPublicBinders();

    /**
     * Following needs the org id as well as the binder, while unfollowing needs only the binder.
     */
    void followOrgPublicBinder(@NonNull String orgId, @NonNull OrgPublicBinder binder, Callback<Void> callback);

    void unfollowOrgPublicBinder(@NonNull OrgPublicBinder binder, Callback<Void> callback);

    /**
     * Apply default notification setting into a binder
     *
     * @param binder   Binder
     * @param callback A callback when done
     */
    void applyDefaultNotificationSettings(UserBinder binder, Callback<Void> callback);

    /**
     * Create new ACDSR binder
     *
     * @param name         binder name
     * @param description  binder description
     * @param dueTime      binder due time
     * @param temporary    Create Private binder or not
     * @param agentBinder  Create Anonymous binder or not
     */
    void createACDSRBinder(String name, String description, long dueTime, boolean temporary, boolean agentBinder, Callback<UserBinder> callback);

    /**
     * Create new ACDSR binder
     *
     * @param name         binder name
     * @param description  binder description
     * @param dueTime      binder due time
     * @param temporary    Create Private binder or not
     * @param agentBinder  Create Anonymous binder or not
     * @param context      The detail context of input
     * @param source       The source which come from
     * @param extraData    Keep extra data for agent
     * @param variablesList list of parameters needed to run the task
     */
    void createACDSRBinder(String name, String description, long dueTime, boolean temporary, boolean agentBinder, @Nullable String context, @Nullable String source, @Nullable Map<String, String> extraData, List<Variables> variablesList, Callback<UserBinder> callback);

    /**
     * Set binder auto-archive enabled time
     *
     * @param binder      Binder
     * @param enabledTime auto-archive enabled time (UTC)
     * @param callback    A callback when done
     */
    void setEnabledTime(UserBinder binder, long enabledTime, Callback<Void> callback);

    /**
     * Create temp board
     */
    void createTempBoard(Callback<UserBinder> callback);

    /**
     * Delete current temp board and clean up relative data
     */
    void deleteTempBoard(Callback<Void> callback);

    /**
     * Retrieve content library binders that matching the query.
     *
     * @param query           The search query.
     * @param startDate       The start date to search.
     * @param includeArchived to include the archived binders
     * @param includeDeleted  to include the deleted binders
     * @param refresh         Refresh cache or not.
     * @param callback        The callback
     */
    void retrieveContentLibraryBinders(@Nullable String query, @Nullable String startDate, boolean includeArchived, boolean includeDeleted, boolean refresh, Callback<List<BinderObject>> callback);

    /**
     * The callback receives binder ids as a list of strings. With checkConditions set, binders
     * that are DUE, UNREAD and similar are not archived.
     */
    void markBindersAsArchived(List<String> binderIds, boolean archived, boolean sendSystemMsg/*send a system message to the conversation*/, boolean checkConditions/*will not archive binder that is DUE/UNREAD etc*/, Callback<List<String>> callback);

    /**
     * Paged by startDate and pageSize. The callback must not be null.
     */
    void readAutoArchivedBinders(@NonNull String startDate, int pageSize, @NonNull Callback<GlobalSearchInteractor.Result> callback);

    /**
     * Join binder with userId
     *
     * @param uri      Binder ID
     * @param userId   User ID
     */
    void joinBinder(@NonNull String uri, @Nullable String userId, @Nullable Callback<Void> callback);

    /**
     * Activate/Deactivate binder
     */
    void activateBinder(UserBinder binder, boolean isActive, @Nullable Callback<Void> callback);

    /**
     * Convert temp binder to default state
     */
    void convertTempBinderToNormal(String binderId, Callback<Void> callback);
}
