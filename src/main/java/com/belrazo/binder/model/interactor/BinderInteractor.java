package com.belrazo.binder.model.interactor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderProperty;
import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.entity.BinderTag;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.BinderViewToken;
import com.belrazo.binder.model.entity.BinderWorkflow;
import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.core.MXObjectsListener2;
import com.belrazo.util.Log;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public interface BinderInteractor extends Interactor {

    /**
     * Lower-case type names kept as plain String constants. Unlike the BOARD_* bits they cannot be
     * combined: one value names exactly one kind of object.
     */
    String QUERY_OBJECT_PARAM_TYPE_FEED = "feed";
    String QUERY_OBJECT_PARAM_TYPE_TODO = "todo";
    String QUERY_OBJECT_PARAM_TYPE_PAGE = "page";
    String QUERY_OBJECT_PARAM_TYPE_FILE = "file";
    String QUERY_OBJECT_PARAM_TYPE_SIGNATURE = "signature";
    String QUERY_OBJECT_PARAM_TYPE_TRANSACTION = "transaction";
    String QUERY_OBJECT_PARAM_TYPE_FLOW = "flow";

    /**
     * Others' messages --> Delete messages of others(board 1.0)
     */
    int BOARD_DELETE_OTHERS_MSG = 0x0001;
    /**
     * Others' comments(including comments on page) --> Delete comments of others(board 1.0)
     */
    int BOARD_DELETE_OTHERS_COMMENT = 0x0002;
    /**
     * Others' uploaded files --> Delete uploaded files of others(board 1.0)
     */
    int BOARD_DELETE_OTHERS_FILE = 0x0004;
    /**
     * Others' annotations --> Delete annotations of others(board 1.0)
     */
    int BOARD_DELETE_OTHERS_ANNOTATION = 0x0008;
    /**
     * The history from the time user joins --> Read history messages(board 1.0)
     */
    int BOARD_HISTORY_FROM_JOIN = 0x0010;
    /**
     * Board Members --> Invite other board members(board 1.0)
     */
    int BOARD_INVITE_BOARD_MEMBER = 0x0020;
    /**
     * Content --> Share the content of binder page with other users(board 1.0)
     */
    int BOARD_SHARE_CONTENT = 0x0040;
    /**
     * Content --> Send messages in binder(board 1.0)
     */
    int BOARD_SEND_MSG = 0x0080;
    /**
     * Content --> Add comments on binder(board 1.0)
     */
    int BOARD_ADD_COMMENT = 0x0100;
    /**
     * Content --> Upload binder files(board 1.0)
     */
    int BOARD_UPLOAD_FILE = 0x0200;
    /**
     * Content --> Sign binder files(board 1.0)
     */
    int BOARD_SIGN_FILE = 0x0400;
    /**
     * Content --> Add annotation/markup on binder(board 1.0)
     */
    int BOARD_ADD_ANNOTATION = 0x0800;
    /**
     * Copy binder content to other binders(board 1.0)
     */
    int BOARD_COPY_TO_OTHER_BINDER = 0x1000;
    /**
     * Content --> Save binder content to client album(board 1.0)
     */
    int BOARD_SAVE_TO_ALBUM = 0x2000;

    /**
     * Invoke on binder get full loaded
     *
     * @param callback
     */
    void init(OnBinderCallback callback);

    /**
     * Invoke on binder get full loaded
     *
     * @param callback
     * @param tagCallback
     */
    void init(OnBinderCallback callback, final OnBinderTagCallback tagCallback);

    /**
     * Invoke on any members change(such as join or leave binder)
     *
     * @param callback
     */
    void setOnRoomUserCallback(OnRoomUserCallback callback);

    /**
     * Invoke on any transactions are created/updated/deleted
     *
     * @param callback
     */
    void setOnTransactionCallback(OnTransactionCallback callback);

    /**
     * Invoke on binder workflows are updated
     *
     * @param callback
     */
    void setOnBinderWorkflowCallback(OnBinderWorkflowCallback callback);

    /**
     * Invoke on any binder properties change
     *
     * @param callback
     */
    void setOnBinderPropertyCallback(OnBinderPropertyCallback callback);

    /**
     * Return the binder belong to this interactor
     *
     * @return the binder
     */
    BinderObject getBinder();

    /**
     * Return the user binder belong to this interactor
     *
     * @return the user binder
     */
    UserBinder getUserBinder();

    /**
     * Load binder(UserBinder or ClientReferredBinder)
     *
     * @param binder
     * @param callback
     */
    void load(@NonNull UserBinder binder, Callback<Constants.BinderState> callback);

    /**
     * Load binder
     *
     * @param id
     * @param callback
     */
    void load(@NonNull String id, Callback<Constants.BinderState> callback);

    /**
     * Load binder with invite code and password. If invite code and password is null, it will load a binder object
     * from local cache.
     *
     * @param id
     * @param inviteCode null means id can be a binderId
     * @param password   password for invite code
     * @param callback
     */
    void load(@NonNull String id, @Nullable String inviteCode, @Nullable String password, Callback<Constants.BinderState> callback);

    /**
     * Subscribe binder tags in binder
     *
     * @param callback
     */
    void subscribeTags(Callback<List<BinderTag>> callback);

    /**
     * Retrieve binder tags in binder
     *
     * @return
     */
    @NonNull
    List<BinderTag> retrieveTags();

    /**
     * Clean up interactor
     */
    void cleanup();

    /**
     * @return --> return true if load binder from server successfully
     */
    boolean isLoadSuccess();

    /**
     * Enable send notification for owner.
     *
     * @return
     */
    boolean isSendNotificationOff();

    /**
     * Enable send notification for owner. It will be only applied to owner. Non-owner will receive response code
     * Constants.ResponseCode.PERMISSION_DENIED if they change it
     *
     * @param off If send valid, it will return Constants.ResponseCode.INVALID_PARAMETER.
     */
    void setSendNotificationOff(boolean off);

    /**
     * Mute this binder
     *
     * @param mute
     * @param callback
     */
    void mute(boolean mute, Callback<Void> callback);

    /**
     * user has write permission on the binder
     *
     * @return
     */
    boolean canWrite();

    /**
     * Get binder email
     *
     * @return
     */
    String getBinderEmail();

    /**
     * Update description of the binder for provisional
     *
     * @param description the property will be removed from binder if description == null
     */
    void updateDescription(String description, Callback<Void> callback);

    /**
     * Update binder information
     *
     * @param name        the property will not be updated if name == null
     * @param description the property will be removed from binder if description == null
     * @param dueTime     the property will be removed from binder if dueTime <= 0
     * @param callback
     */
    void update(String name, String description, long dueTime, Callback<Void> callback);

    /**
     * Delete user binder
     */
    void deleteBinder(Callback<Void> callback);

    /**
     * sync invite members by contacts and client board members
     *
     * @param invitees
     * @param options  : 1, only existing user, 2 temp
     * @param message
     * @param callback callback with the invited contact list
     */
    void inviteMembers(final InviteesVO invitees, final int options, final String message, final boolean needsFed, final Callback<Void> callback);

    /**
     * sync invite members by contacts and client board members
     *
     * @param invitees
     * @param options  : 1, only existing user, 2 temp
     * @param message
     * @param callback callback with the invited contact list
     */
    void inviteMembers(final InviteesVO invitees, final int options, final String message, final boolean needsFed, final boolean create_temp_user_if_needed, final Callback<Void> callback);

    /**
     * sync invite members by contacts and client board members
     *
     * @param invitees
     * @param options  : 1, only existing user, 2 temp
     * @param message
     * @param callback callback with the invited contact list
     */
    void inviteMembers(final InviteesVO invitees, final int options, final String message, final boolean sendMessage, final boolean create_temp_user_if_needed, final boolean send_invitation_sms, final Callback<Void> callback);

    /**
     * sync invite members by emails and client board members
     *
     * @param createTempUserIfNeeded
     * @param needsFeed
     * @param callback              callback with the invited contact list
     */
    void inviteMembers(@NonNull final List<String> emails, final boolean createTempUserIfNeeded, final boolean needsFeed, final boolean send_invitation_sms, final @Nullable Callback<Void> callback);

    /**
     * Invite entire team to the meet
     *
     * @param teamIds                names of the team
     * @param createTempUserIfNeeded
     * @param needsFeed
     * @param callback               callback with the invited list
     */
    void inviteTeams(@NonNull final List<String> teamIds, final boolean createTempUserIfNeeded, final boolean needsFeed, final boolean send_invitation_sms, final @Nullable Callback<Void> callback);

    /**
     * Invite existing users to this binder. After invitation success, the status of invitees
     * will be updated with invitation. Users can only be invited once.
     *
     * @param emails        The email addresses
     * @param teams         The team names. a team is shared within current user's enterprise
     * @param members       The binder member names
     * @param groups        The group names, as follow: {"group1", "group2"}
     * @param users         The user info, with keys such as "first_name", "last_name" and "org"
     * @param options
     * @param message
     * @param needsFeed
     * @param userCallback
     */
    void sendInvite(List<String> emails, List<String> teams, List<String> members, List<String> groups, List<Map<String, Object>> users, int options, String message, boolean needsFeed, boolean create_temp_user_if_needed, boolean notify, Callback<Void> userCallback);

    /**
     * Return true if need auto start recording when start/join meet. False, vice verse.
     *
     * @return
     */
    boolean isMeetAutoRecordingEnabled();

    /**
     * Subscribe binder members in binder
     *
     * @param callback callback will be invoked with the status of this binder
     */
    void subscribeMembers(Callback<List<BinderMember>> callback);

    /**
     * @param saveLocal
     * @param callback  callback will be invoked with the status of this binder
     */
    void subscribeMembers(boolean saveLocal, Callback<List<BinderMember>> callback);

    /**
     * Retrieve and subscribe waiting room users
     *
     * @param callback
     */
    void subscribeWaitingRoomUsers(Callback<List<SessionRoster>> callback);

    /**
     * Fetch user from waiting room by page token
     *
     * @param pageToken
     * @param callback
     */
    void fetchWaitingRoomUsers(String pageToken, Callback<List<SessionRoster>> callback);

    /**
     * Subscribe binder transactions in binder
     */
    void subscribeTransactions(Callback<List<BinderTransaction>> callback);

    /**
     * Subscribe binder workflow(archived,outgoing,incoming)
     */
    void subscribeWorkflows();

    /**
     * Retrieve binder transactions in binder
     */
    void retrieveTransactions(Callback<List<BinderTransaction>> callback);

    /**
     * API not allowed for end developer to use
     *
     * @hide
     * <p>
     * Create a waiting room user
     *
     * @param sessionCode
     */
    void createWaitingRoomUser(final String sessionCode, String name, String email, Callback<Void> callback);

    /**
     * Create a waiting room user
     *
     * @param name
     * @param email
     * @param callback
     */
    void createWaitingRoomUserWithSessionCode(@NonNull String name, String email, String tag, final Callback<Void> callback);

    /**
     * Set status for a user (deny/admit)
     *
     * @param roster
     * @param status
     * @param callback
     */
    void setWaitingRoomUserStatus(@NonNull SessionRoster roster, @NonNull Constants.WaitingStatus status, Callback<Void> callback);

    void setWaitingRoomUserStatus(List<SessionRoster> rosters, @NonNull Constants.WaitingStatus status, Callback<Void> callback);

    /**
     * Leave from waiting room
     */
    void leaveWaitingRoom(String sessionRoster, Callback<Void> callback);

    /**
     * Refresh meeting
     *
     * @param callback
     */
    void refreshMeeting(Callback<Void> callback);

    /**
     * Retrieve binder members in binder
     *
     * @return BinderMember list
     */
    @NonNull
    List<BinderMember> retrieveMembers();

    /**
     * Retrieve board members and callback with members. If this func invoked first, it will return the max members of binder
     * when load members err of binder interactor use. Otherwise, it only returns invited but not joined members
     *
     * @param callback
     */
    void retrieveMembers(Callback<List<BinderMember>> callback);

    /**
     * @param save
     * @param callback
     * @see #retrieveMembers(Callback)
     */
    void retrieveMembers(boolean save, Callback<List<BinderMember>> callback);

    /**
     * Retrieve mention list of binder
     */
    void retrieveMentionList(@NonNull Interactor.OnSuccess<List<BinderMember>> success);

    /**
     * get binder chat agent
     */
    BinderMember getChatAgent();

    /**
     * Copy binder resource to other binder/folder. The interactor must has load the binder and retrieve
     * the target binder before invoke this method.
     *
     * @param resource the resource
     * @param name     the new name of resource
     */
    void copyResource(BinderResource resource, UserBinder binder, BinderFolder folder, @NonNull String name, Callback<Void> callback);

    /**
     * Copy binder resource to other binder. The interactor must has load
     * the binder before invoke this method.
     *
     * @param resource     the resource
     * @param targetBinder user binder id
     */
    void copyResource(BinderResource resource, final String targetBinder, Callback<Void> callback);

    /**
     * Get public view url of file
     *
     * @param file
     * @param callback
     */
    void fetchPublicViewUrl(BinderResource file, OnRequestPublicViewUrlCallback callback);

    /**
     * Get meet recording public view url
     *
     * @param callback
     */
    void fetchMeetRecordingPublicViewUrl(OnRequestPublicViewUrlCallback callback);

    /**
     * Change role of user. Only owner has permission to change role of other user
     *
     * @param member
     * @param role
     * @param callback
     */
    void changeMemberRole(@NonNull BinderMember member, int role, final Callback<Void> callback);

    /**
     * Set member to owner role. Only owner has permission to do this
     *
     * @param member
     * @param callback callback will be invoked with the status of this binder
     */
    void setMemberAsOwner(@NonNull BinderMember member, final Callback<Void> callback);

    /**
     * Set member as delegate. Only owner has permission to do this
     *
     * @param member
     * @param delegate true set isDelegate as true, false set isDelegate as false
     * @param callback
     */
    void setMemberAsDelegate(@NonNull BinderMember member, final boolean delegate, final Callback<Void> callback);

    /**
     * Remove board members.
     *
     * @param member
     */
    void removeMember(BinderMember member, Callback<Void> callback);

    /**
     * sync remove user binder members by ids
     *
     * @param userIds
     * @param callback
     */
    void removeMember(List<String> userIds, List<String> emails, Callback<Void> callback);

    /**
     * Rename the binder
     *
     * @param newName
     * @param callback
     */
    void renameBinder(String newName, final Callback<Void> callback);

    /**
     * Update binder thumbnail
     *
     * @param thumbnailUrl
     * @param thumbnailId
     * @param callback
     */
    void updateThumbnail(String thumbnailUrl, String thumbnailId, final Callback<Void> callback);

    /**
     * Duplicate binder
     *
     * @param name
     * @param callback
     */
    void duplicateBinder(@NonNull String name, final Callback<UserBinder> callback);

    /**
     * email public view url to email
     *
     * @param emails   emails to email to
     * @param msg      msg plus into email
     * @param callback
     */
    void emailPublicViewUrl(final List<String> emails, String msg, final Callback<Void> callback);

    /**
     * email public view url of resource to email
     *
     * @param resource
     * @param emails
     * @param msg
     * @param callback
     */
    void emailPublicViewUrl(@NonNull BinderResource resource, final List<String> emails, String msg, final Callback<Void> callback);

    /**
     * Interactor send typing indication
     *
     * @param callback callback will be invoked with the status of this binder
     */
    void sendTypingIndication(final Callback<Void> callback);

    /**
     * API not allowed for end developer to use
     *
     * @param callback
     * @hide putUserCap this binder, and controlAccessibleSetting(binder, userId);
     */
    void fetchOwnerCap(Callback<Map<String, Object>> callback);

    /**
     * Create tags for a binder. It will allow duplicated tags and values
     *
     * @param tags     tag src name key is tag src name and value is tag name value
     * @param callback callback will be invoked with the status
     */
    void createTags(Map<String, String> tags, final Callback<Void> callback);

    /**
     * Create unique tags for a binder. If there is an existing tag, it will create a new tag with a
     * prefix.
     *
     * @param tags     tag src name key is tag src name and value is tag name value
     * @param callback callback will be invoked with the status
     */
    void createUniqueTags(Map<String, String> tags, final Callback<Void> callback);

    /**
     * Create unique tags for a binder.
     *
     * @param tags
     * @param replaceIfExist true if replace the tag if duplicates
     * @param callback
     * @see #createUniqueTags(Map, Callback)
     */
    void createUniqueTags(Map<String, String> tags, boolean replaceIfExist, final Callback<Void> callback);

    /**
     * Return record resource of this binder
     *
     * @return
     * @deprecated use {@link BinderInteractor#getAllMeetRecordResources()} instead.
     */
    @Deprecated
    BinderResource getMeetRecordResource();

    /**
     * Return true if record resource vtt file is exist for this binder
     *
     * @return
     */
    boolean hasMeetVTTResource();

    /**
     * Return the vtt resource of this binder
     *
     * @return
     */
    BinderResource getMeetVTTResource();

    BinderResource getMeetSummaryResource();

    /**
     * Get a binder resource
     *
     * @param resourceId
     */
    BinderResource getMeetRecordResource(long resourceId);

    /**
     * Get all meet record resources
     *
     * @return
     */
    @NonNull
    List<BinderResource> getAllMeetRecordResources();


    /**
     * Create signature with a id,page,userId list for page signature. A message and flag need set if it is for a whole file sign
     *
     * @param binderFile
     * @param sign_orderly whether it is sequential signing
     * @param message
     * @param callback
     */
    void createSignatureFile(@NonNull BinderFile binderFile, boolean sign_orderly, @Nullable String message, Callback<SignatureFile> callback);

    /**
     * Update signature with a name, message and flag
     *
     * @param file
     * @param name
     * @param message
     * @param sign_orderly whether it is sequential signing
     * @param callback
     */
    void updateSignatureFile(@NonNull BinderFile file, String name, String message, boolean sign_orderly, Callback<Void> callback);

    /**
     * Delete signature for a binder file
     *
     * @param binderFile
     * @param callback
     */
    void deleteSignatureFile(@NonNull BinderFile binderFile, Callback<Void> callback);

    /**
     * Decline to sign the signature
     *
     * @param binderFile
     * @param reason
     * @param callback
     */
    void declineSignatureFile(@NonNull BinderFile binderFile, String reason, Callback<Void> callback);

    /**
     * Finalize signature file. It will apply the signature for binder file
     *
     * @param binderFile
     * @param callback
     */
    void finalizeSignatureFile(@NonNull BinderFile binderFile, Callback<Void> callback);

    /**
     * Send signature file to a list signees
     *
     * @param file
     * @param message
     * @param sign_orderly whether it is sequential signing
     * @param callback
     */
    void submitSignatureFile(@NonNull BinderFile file, @Nullable String message, boolean sign_orderly, Callback<Void> callback);

    /**
     * Re-order the signees list for a signature file. Only valid for signing orderly
     *
     * @param signees
     * @param file
     * @param callback
     */
    void reorderSignees(@NonNull List<BinderSignee> signees, @NonNull BinderFile file, Callback<Void> callback);

    /**
     * Fetch binder workflow
     *
     * @param callback
     */
    void fetchFlow(final EntityBase base, final Callback<BinderFlow> callback);

    /**
     * Fetch binder workflow depend on entity sequence
     *
     * @param base
     * @param seq      sequence
     * @param callback
     */
    void fetchFlow(final EntityBase base, int seq, final Callback<BinderFlow> callback);

    /**
     * Fetch binder bots in subscribe mode. It will invoke callback again if any binder bots change.
     *
     * @param callback
     */
    void fetchBots(final Callback<List<Bot>> callback);


    /**
     * Fetch feed delivery status with the binder
     *
     * @param feed
     * @param callback
     */
    void fetchFeedStatus(@NonNull BinderFeed feed, final Callback<List<ReadStatus>> callback);

    /**
     * Fetch an entity by seq_no
     *
     * @param type Call fetchflow with sequence if need to fetch flow
     * @param seq
     * @param callback
     */
    void fetchEntityBySequence(final String type, long seq, Callback<EntityBase> callback);

    /**
     * Create a todo workflow
     *
     * @param subject
     * @param text
     * @param assignees
     * @param callback
     */
    void createTodo(final String subject, final String text, final List<String> assignees, Callback<BinderFlow> callback);

    /**
     * Delete todo workflow
     */
    void deleteTodo(BinderFlow todo, Callback<Void> callback);

    /**
     * Copy todo workflow to target binder
     */
    void copyTodo(BinderFlow todo, UserBinder targetBinder, Callback<Void> callback);


    /**
     * Decrypt encrypted file by the given password
     *
     * @param file the encrypted file. "file" can get attributes : isEncrypted, passwordHint, passwordSalt
     * @param password
     * @param callback
     */
    void decryptFile(BinderFile file, String password, Callback<Void> callback);

    /**
     * Return true if enabled owner delegate for current user binder
     *
     * @return
     */
    boolean isOwnerDelegateEnabled();

    /**
     * update the current user binder owner delegate capability value
     *
     * @param enabled  auto add delegate as all members
     * @param callback
     */
    void setOwnerDelegateEnabled(boolean enabled, Callback<Void> callback);

    /**
     * Retrieve the users who have delivered status but with no member relationship. It is only supprted for meet.
     *
     * @return
     */
    @NonNull
    List<BinderMember> retrieveDeletedUsers();

    /**
     * Update acd request status and other data
     *
     * @param status
     * @param statusMessage
     * @param enabled
     */
    void updateACDRequest(int status, @Nullable String projectName, @Nullable String statusMessage, boolean enabled, Callback<Void> callback);

    /**
     * Add bot to acd jurisdiction.
     *
     * @param callback In this method, it will fetch available bots automatically and notify the calling for provisional
     *                 only Constants.ResponseCode.SUCCESS
     */
    void addBotToACD(Callback<Void> callback);

    /**
     * API not allowed for end developer to use
     *
     * @hide
     * <p>
     * Set a feed unread
     *
     * @param feed
     */
    void setFeedUnread(BinderFeed feed, Callback<Void> callback);

    /**
     * Batch retrieve user's RSVP status. The callback will return a map which the key is the userId
     * and the value is RSVP status.
     *
     * @param userIds   the user IDs
     * @param callback  the callback with a Map as parameter: key is user id and value is RSVP status.
     */
    void retrieveMembersRSVPStatus(@Nullable UserBinder binder, @NonNull List<String> userIds,
                                   boolean feed, @NonNull Callback<Map<String, Integer>> callback);

    /**
     * Invoke on any teams change
     */
    void subscribeTeams(Callback<List<BinderMember>> callback);

    /**
     * Retrieve team in binder
     */
    void retrieveTeams(Callback<List<BinderMember>> callback);

    /**
     * Invoke on any team members callback
     *
     * @param callback
     * @see #retrieveMembers(Callback)
     */
    void setOnBinderTeamsCallback(OnBinderTeamCallback callback);

    /**
     * Reassign the prefer team's action items
     *
     * @param actionId
     * @param callback
     */
    void reassignActions(@Nullable String teamId, @Nullable String userId, @Nullable String email, @Nullable String actionId, @Nullable Callback<Void> callback);

    /**
     * Resend invitation to a pending value by Mail or SMS
     *
     * @param user
     * @param message
     */
    void resendInvitation(String user, String message, Callback<Void> callback);

    /**
     * Provision only
     *
     * @param emails
     * @param message
     */
    void resendInvitation(List<String> emails, String message, Callback<Void> callback);

    /**
     * update user's "you were removed" banner's last dismiss time
     */
    void updateDismissedTime(long dismissedTime, @Nullable Callback<Void> callback);

    /**
     * Update workflow outgoing steps
     * @param workflow
     * @param outgoing
     * @param callback
     */
    void updateWorkflowOutgoing(BinderWorkflow workflow, JSONArray outgoing, Callback<Void> callback);

    /**
     * Set new unique workspace id
     *
     * @param workspaceId null means generate a uuid workspace id
     * @param callback
     */
    void renewWorkspaceId(@Nullable String workspaceId, @Nullable Callback<String> callback);

    /**
     * Clear invite token and reset invite token enable status. The invite token will be cleared always no matter enabled or disabled.
     *
     * @param callback
     */
    void resetInviteCode(@Nullable Callback<String> callback);

    /**
     * Create binder workflow.
     * @param name
     * @param description
     * @param callback
     */
    void createWorkflow(@Nullable String name, @Nullable String description, @Nullable Callback<BinderWorkflow> callback);

    /**
     * Create workspace view token.
     * @param viewOnly
     * @param defaultEnabled sync from default setting
     * @param callback
     */
    void createViewToken(boolean viewOnly, boolean defaultEnabled, @Nullable Callback<BinderViewToken> callback);

    /**
     * Update binder view token enabled status.
     * @param tokens
     * @param enabled
     * @param callback
     */
    void updateViewToken(@NonNull List<String> tokens, boolean enabled, @Nullable Callback<Void> callback);

    /**
     * Get view tokens.
     */
    @NonNull
    List<BinderViewToken> retrieveViewTokens();

    /**
     * Get temporary users who paried binder with workspace id.
     */
    @NonNull
    List<BinderMember> retrieveRequestingUsers();

    /**
     * Subscribe temporary users.
     */
    void subscribeRequestingUsers(@NonNull MXObjectsListener2<BinderMember> callback);

    /**
     * Unsubscribe temporary users.
     */
    void unsubscribeRequestingUsers(@NonNull MXObjectsListener2<BinderMember> callback);

    /**
     * Invite a requesting user as guest.
     * @param user the temporary user.
     * @param notify whether notify user.
     * @param callback
     */
    void inviteRequestingUser(@NonNull BinderMember user, boolean notify, @Nullable Callback<BizGroupMember> callback);

    /**
     * Update requesting user status.
     * @param user the user
     * @param status the request status.
     * @param notify whether notify user.
     * @param callback
     */
    void updateRequestingUserStatus(@NonNull BinderMember user, int status, boolean notify, @Nullable Callback<Void> callback);

    /**
     * Update binder properties.
     * @param properties the properties to update
     */
    void updateProperties(List<BinderProperty> properties, @Nullable Callback<Void> callback);

    /**
     * Mutable holder with public fields and no constructor. fetchFeedStatus returns one per
     * member, and onUserEnterBinder carries one. Unset fields keep Java defaults: a null member, a
     * 0 timestamp and a false exacttime.
     */
    class ReadStatus {
        public BinderMember member;
        public long timestamp;
        public boolean exacttime;
    }

    /**
     * Codes for the type argument of onBaseObjectContentEdited. They are plain ints rather than an
     * enum, so each must stay distinct, and nothing stops a value outside 0 to 4 from arriving
     * there.
     */
    interface EditBaseObjectContentType {
        /**
         * Equal to the default of an unset int, so "no edit type" and an uninitialised value look
         * the same.
         */
        int NONE = 0;
        int SIGNATURE = 1;
        int TRANSACTION = 2;
        int WORKFLOW_STEP = 3;
        int TODO = 4;
    }

    /**
     * Callback when binder thumbnail updated, binder updated
     */
    interface OnBinderCallback {
        /**
         * An interface field is implicitly public static final, so this one tag is shared by every
         * implementer. Every method below has a default body that only logs. An implementer
         * therefore overrides just the events it handles, and the rest are logged and otherwise
         * dropped.
         */
        String LOG_TAG = "OnBinderCallback";

        /**
         * Callback when binder load success
         */
        default void onBinderLoadSuccess(boolean upTodate) {
            Log.d(LOG_TAG, "onBinderLoadSuccess: upToDate={}", upTodate);
        }

        /**
         * Callback when binder load failed
         */
        default void onBinderLoadFailed(int errorCode, String message) {
            // Load failure and load error both log at warning level with code and message. The
            // up-to-date failure below logs only at debug level.
            Log.w(LOG_TAG, "onBinderLoadFailed: code={}, message={}", errorCode, message);
        }

        /**
         * Callback when binder load error
         */
        default void onBinderLoadError(int errorCode, String message) {
            Log.w(LOG_TAG, "onBinderLoadError: code={}, message={}", errorCode, message);
        }

        /**
         * Callback when binder up-to-date
         */
        default void onBinderUpToDate() {
            Log.d(LOG_TAG, "onBinderUpToDate: ");
        }

        /**
         * Callback when binder up-to-date failed
         */
        default void onBinderUpToDateFailed(int errorCode, String message) {
            Log.d(LOG_TAG, "onBinderUpToDateFailed: code={}, message={}", errorCode, message);
        }

        /**
         * Callback when binder members created
         */
        default void onBinderMembersCreated(List<BinderMember> members) {
            // Only the event name is logged, never the members list, so member details do not
            // reach the log by default. The same holds for updates and deletes.
            Log.d(LOG_TAG, "onBinderMembersCreated: ");
        }

        /**
         * Callback when binder members updated
         */
        default void onBinderMembersUpdated(List<BinderMember> members) {
            Log.d(LOG_TAG, "onBinderMembersUpdated: ");
        }

        /**
         * Callback when binder members deleted
         */
        default void onBinderMembersDeleted(List<BinderMember> members) {
            Log.d(LOG_TAG, "onBinderMembersDeleted: ");
        }

        /**
         * Callback when binder thumbnail updated
         */
        default void onBinderThumbnailUpdated() {
            Log.d(LOG_TAG, "onBinderThumbnailUpdated: ");
        }

        /**
         * Callback when binder updated
         */
        default void onBinderUpdated() {
            Log.d(LOG_TAG, "onBinderUpdated: ");
        }

        /**
         * Callback when binder deleted
         */
        default void onBinderDeleted() {
            Log.d(LOG_TAG, "onBinderDeleted: ");
        }

        /**
         * Callback when binder member typing
         *
         * @param member
         * @param timestamp
         */
        default void onBinderMemberTyping(BinderMember member, long timestamp) {
            // The default ignores member and timestamp; only an override sees who is typing.
            Log.d(LOG_TAG, "onBinderMemberTyping: ");
        }

        /**
         * Callback when a user enter binder
         *
         * @param status
         */
        default void onUserEnterBinder(ReadStatus status) {
            // Fields of status may still hold their defaults (null member, 0 timestamp) if the
            // sender left them unset.
            Log.d(LOG_TAG, "onUserEnterBinder: ");
        }

        /**
         * Callback when binder signees status updated
         */
        default void onBinderRoutingStatusUpdated() {
            Log.d(LOG_TAG, "onBinderRoutingStatusUpdated: ");
        }

        /**
         * Callback when binder users RSVP updated
         */
        default void onBinderRSVPUpdated() {
            Log.d(LOG_TAG, "onBinderRSVPUpdated: ");
        }

        /**
         * Callback when onBinder(todo, signature, transaction, ...) content edited
         */
        default void onBaseObjectContentEdited(int type) {
            Log.d(LOG_TAG, "onBaseObjectContentEdited: type={}", type);
        }

        /**
         * Callback when binder sessions(including meets and calls) updated
         */
        default void onBinderSessionsUpdated() {
            Log.d(LOG_TAG, "onBinderSessionsUpdated: ");
        }
    }

    /**
     * No default methods here or in the listener interfaces below, unlike OnBinderCallback, so an
     * implementer must provide every method. Registered through setOnRoomUserCallback; events
     * carry the affected SessionRoster entries as a list.
     */
    interface OnRoomUserCallback {
        /**
         * Callback when room user created
         *
         * @param sessionRosters
         */
        void onRoomUsersCreated(List<SessionRoster> sessionRosters);

        /**
         * Callback when room user status updated
         *
         * @param sessionRosters
         */
        void onRoomUsersUpdated(List<SessionRoster> sessionRosters);

        /**
         * Callback when room user deleted
         *
         * @param sessionRosters
         */
        void onRoomUsersDeleted(List<SessionRoster> sessionRosters);
    }

    /**
     * Registered through setOnTransactionCallback. Each event carries the affected transactions as
     * a list.
     */
    interface OnTransactionCallback {
        /**
         * Callback when binder transactions created
         *
         * @param transactions
         */
        void onBinderTransactionsCreated(List<BinderTransaction> transactions);

        /**
         * Callback when binder transactions updated
         *
         * @param transactions
         */
        void onBinderTransactionsUpdated(List<BinderTransaction> transactions);

        /**
         * Callback when binder transactions deleted
         *
         * @param transactions
         */
        void onBinderTransactionsDeleted(List<BinderTransaction> transactions);
    }

    /**
     * No argument says which workflow changed, so a listener has to read the workflows again to
     * learn what happened. Registered through setOnBinderWorkflowCallback.
     */
    interface OnBinderWorkflowCallback {
        /**
         * Callback when binder workflow created
         */
        void onWorkflowCreated();

        /**
         * Callback when binder workflow updated
         */
        void onWorkflowUpdated();

        /**
         * Callback when binder workflow deleted
         */
        void onWorkflowDeleted();
    }

    /**
     * Passed as the second argument of init(callback, tagCallback) rather than through a setter.
     */
    interface OnBinderTagCallback {
        /**
         * Callback when binder tags created
         *
         * @param tags
         */
        void onBinderTagsCreated(List<BinderTag> tags);

        /**
         * Callback when binder tags updated
         *
         * @param tags
         */
        void onBinderTagsUpdated(List<BinderTag> tags);

        /**
         * Callback when binder tags deleted
         *
         * @param tags
         */
        void onBinderTagsDeleted(List<BinderTag> tags);
    }

    /**
     * Teams arrive as BinderMember lists, the same type as members. Registered through
     * setOnBinderTeamsCallback.
     */
    interface OnBinderTeamCallback {
        /**
         * Callback when teams created
         *
         * @param members
         */
        void onBinderTeamsCreated(List<BinderMember> members);

        /**
         * Callback when teams updated
         *
         * @param members
         */
        void onBinderTeamsUpdated(List<BinderMember> members);

        /**
         * Callback when teams deleted
         *
         * @param members
         */
        void onBinderTeamsDeleted(List<BinderMember> members);
    }

    /**
     * A single abstract method, so a lambda can implement it. Like the workflow events, it reports
     * only that properties changed, not which ones.
     */
    interface OnBinderPropertyCallback {
        void onBinderPropertiesUpdated();
    }
}
