package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.DownloadAdapter;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.util.CollectionUtil;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BinderObject extends EntityBase {

    private BinderMember owner;
    private BinderFeed lastFeed;
    /**
     * Starts at -1 as "not loaded"; getCreatedTime treats any value <= 0 the same way, and once a
     * positive value is read it is kept for the object's life even if created_time later changes.
     */
    private long createdTimeCache = -1;
    /**
     * Keyed by user id and filled by getMembers; entries are never removed, so the same
     * BinderMember instance comes back for an id across calls, even after that id leaves the users
     * list.
     */
    private Map<String, BinderMember> memberCache = new HashMap<>();
    /**
     * Keyed by workflow id and filled by getWorkflows, with the same never-evicted reuse as
     * memberCache.
     */
    private Map<String, BinderWorkflow> workflowCache = new HashMap<>();
    /**
     * Cached wrappers for the self_member and self_board_user ids; each getter rebuilds its
     * wrapper only when the stored id differs from the wrapper's id, and sets it to null when the
     * property is empty.
     */
    private BinderMember myselfInTeam;
    private BinderMember myselfInBinder;
    private UserBinder userBinder;
    /**
     * Non-empty while a cover_path download is outstanding; downloadThumbnailPath ignores new
     * calls until the response reports done and the listener clears it.
     */
    private String thumbnailRequestId;
    /**
     * Same single-request guard as thumbnailRequestId, used by downloadBannerPath for banner_path.
     */
    private String bannerRequestId;

    public BinderObject() {
    }

    public BinderObject(String id) {
        super(id);
    }

    public long getUpdatedTime() {
        return super.getPropertyLongValue("updated_time");
    }

    public long getCreatedTime() {
        // A binder whose created_time reads 0 is re-read from the property store on every call,
        // because 0 never counts as loaded.
        if (createdTimeCache <= 0) {
            createdTimeCache = getPropertyLongValue("created_time");
        }
        return createdTimeCache;
    }

    @NonNull
    public BinderFeed getLastFeed() {
        String feedId = super.getProperty("last_feed");
        if (!TextUtils.isEmpty(feedId)) {
            // Reuse the wrapper while it still points at the same feed id; a changed last_feed id
            // yields a new BinderFeed, so references kept from earlier calls still hold the old
            // id.
            if (lastFeed == null || !Objects.equals(lastFeed.getId(), feedId)) {
                lastFeed = new BinderFeed();
                lastFeed.setId(feedId);
                lastFeed.setObjectId(this.mObjectId);
            }
        } else {
            // With no last_feed id a fresh BinderFeed without id or object id is built on each
            // call, which keeps the @NonNull return.
            lastFeed = new BinderFeed();
        }
        return lastFeed;
    }

    public BinderMember getOwner() {
        String ownerId = super.getProperty("owner");
        if (!TextUtils.isEmpty(ownerId)) {
            if (owner == null || !Objects.equals(owner.getId(), ownerId)) {
                owner = new BinderMember();
                owner.setId(ownerId);
                owner.setObjectId(mObjectId);
            }
        } else {
            // With no owner id, fall back to deleted owners; collectDeletedMembers has already
            // dropped anyone still in the users list.
            List<BinderMember> deletedOwners = getDeletedOwners();
            if (!deletedOwners.isEmpty()) {
                // most recently updated deleted owner first
                Collections.sort(deletedOwners, (o1, o2) -> Long.compare(o2.getUpdatedTime(), o1.getUpdatedTime()));
                // The fallback is returned without being stored in owner, so the next call
                // recomputes it; deleted owners updated at 100 and 300 yield the one updated at
                // 300.
                return deletedOwners.get(0);
            }
            // No owner id and no deleted owner: a blank BinderMember is cached and returned.
            owner = new BinderMember();
        }
        return owner;
    }

    /**
     * Builds one member per id in the users property, in stored order, reusing memberCache
     * instances. When excludeDummy is true, members whose login type is 100 are left out of the
     * result but still cached; with users [u1, u2] where u2 has login type 100, true gives [u1]
     * and false gives [u1, u2].
     */
    @NonNull
    public List<BinderMember> getMembers(boolean excludeDummy) {
        ArrayList<String> userIds = getPropertyStringArrayValue("users");
        if (CollectionUtil.isEmpty(userIds)) {
            return new ArrayList<>();
        }

        List<BinderMember> members = new ArrayList<>(userIds.size());
        for (String userId : userIds) {
            BinderMember member = memberCache.get(userId);
            if (member == null) {
                member = new BinderMember(mObjectId, userId);
                memberCache.put(userId, member);
            }

            if (excludeDummy && member.getLoginType() == 100) {
                continue;
            }

            members.add(member);
        }

        return members;
    }

    /**
     * Returns the member of getWorkflows at the last position, so the cached instance for the last
     * workflows id; null when the binder type is not 100, 200 or 500 or the list is empty.
     */
    public BinderWorkflow getLastWorkflow() {
        if (!isWorkflow() && !isWorkflowTemplate() && !isScheduledWorkflow()) {
            return null;
        }

        List<BinderWorkflow> workflowList = getWorkflows();
        if (workflowList.isEmpty()) {
            return null;
        }

        return workflowList.get(workflowList.size() - 1);
    }

    /**
     * Only binders whose type reads 100, 200 or 500 carry workflows; other types get an empty list
     * without the workflows property being read.
     */
    @NonNull
    public List<BinderWorkflow> getWorkflows() {
        if (!isWorkflow() && !isWorkflowTemplate() && !isScheduledWorkflow()) {
            return new ArrayList<>();
        }

        ArrayList<String> workflowIds = super.getPropertyStringArrayValue("workflows");
        if (CollectionUtil.isEmpty(workflowIds)) {
            return new ArrayList<>();
        }

        List<BinderWorkflow> workflowList = new ArrayList<>(workflowIds.size());
        for (String workflowId : workflowIds) {
            BinderWorkflow binderWorkflow = workflowCache.get(workflowId);
            if (binderWorkflow == null) {
                binderWorkflow = new BinderWorkflow(mObjectId, workflowId);
                workflowCache.put(workflowId, binderWorkflow);
            }
            workflowList.add(binderWorkflow);
        }

        return workflowList;
    }

    @NonNull
    public List<UserBinder> getSessions() {
        ArrayList<String> sessions = super.getPropertyStringArrayValue("sessions");
        if (CollectionUtil.isEmpty(sessions)) {
            return new ArrayList<>();
        }

        // Every session wrapper is keyed to the signed-in user's id from MyProfileInteractorImpl
        // rather than to this binder's object id.
        String userId = MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId();

        List<UserBinder> roster = new ArrayList<>(sessions.size());
        for (String sessionId : sessions) {
            roster.add(new UserBinder(userId, sessionId));
        }

        return roster;
    }

    @NonNull
    public List<BinderMember> getMembers() {
        return getMembers(false);
    }

    public boolean isConversation() {
        return super.getPropertyBoolValue("isconversation");
    }

    public boolean isTransaction() {
        return super.getPropertyBoolValue("is_transaction");
    }

    public boolean isCall() {
        return super.getPropertyBoolValue("iscall");
    }

    public long getRevision() {
        return super.getPropertyLongValue("revision");
    }

    public boolean isWorkflow() {
        // isWorkflow, isWorkflowTemplate, isScheduledWorkflow and isAIAssistant compare the same
        // type property against 100, 200, 500 and 1000, so at most one of them is true for a given
        // binder.
        return getPropertyIntValue("type") == 100;
    }

    public boolean isWorkflowTemplate() {
        return getPropertyIntValue("type") == 200;
    }


    public boolean isScheduledWorkflow() {
        return getPropertyIntValue("type") == 500;
    }


    public boolean isTempBinderAccessByViewToken() {
        // Decided purely by the access_ prefix of the object id; no property is read.
        if (getObjectId().startsWith("access_")) {
            return true;
        }
        return false;
    }

    public boolean isTempBinder() {
        return getPropertyBoolValue("istemp");
    }

    public BinderMember getMyselfInTeam() {
        String attr = super.getProperty("self_member");
        if (!TextUtils.isEmpty(attr)) {
            if (myselfInTeam == null || !Objects.equals(myselfInTeam.getId(), attr)) {
                myselfInTeam = new BinderMember();
                myselfInTeam.setId(attr);
                myselfInTeam.setObjectId(mObjectId);
            }
        } else {
            myselfInTeam = null;
        }
        return myselfInTeam;
    }

    public BinderMember getMyselfInBinder() {
        String attr = super.getProperty("self_board_user");
        if (!TextUtils.isEmpty(attr)) {
            if (myselfInBinder == null || !Objects.equals(myselfInBinder.getId(), attr)) {
                myselfInBinder = new BinderMember();
                myselfInBinder.setId(attr);
                myselfInBinder.setObjectId(mObjectId);
            }
        } else {
            myselfInBinder = null;
        }
        return myselfInBinder;
    }

    public boolean isDeleted() {
        return super.getPropertyBoolValue("is_deleted");
    }

    public String getEmailAddress() {
        return super.getProperty("email_address");
    }

    public String getDescription() {
        return super.getProperty("description");
    }

    public int getAccessType() {
        return super.getPropertyIntValue("access_type");
    }

    public int getMemberCount() {
        // members_count is stored as a long and narrowed with a cast to int.
        return (int) super.getPropertyLongValue("members_count");
    }

    /**
     * Write access here means access_type of at least 200 on a binder not marked inactive; 200 on
     * an active binder gives true, 100 gives false.
     */
    @Deprecated
    public boolean canWrite() {
        return (getAccessType() >= 200 && !isInactivated());
    }

    public int getAssignedToMeTodoCount() {
        return (int) super.getPropertyLongValue("assign_to_me_todo_count");
    }

    /**
     * Wraps each id of assign_to_me_todo in a new BinderTodo on every call; nothing is cached, and
     * a missing property yields an empty list.
     */
    public List<AbsTodo> getMyTodoList() {
        List<AbsTodo> list = new ArrayList<>();
        List<String> todoIds = super.getPropertyStringArrayValue("assign_to_me_todo");
        if (todoIds != null) {
            for (String id : todoIds) {
                BinderTodo todo = new BinderTodo();
                todo.setId(id);
                todo.setObjectId(mObjectId);
                list.add(todo);
            }
        }
        return list;
    }

    /**
     * Same construction as getMyTodoList, over the created_by_me_todo ids.
     */
    public List<AbsTodo> getCreateByMeTodoList() {
        List<AbsTodo> list = new ArrayList<>();
        List<String> todoIds = super.getPropertyStringArrayValue("created_by_me_todo");
        if (todoIds != null) {
            for (String id : todoIds) {
                BinderTodo todo = new BinderTodo();
                todo.setId(id);
                todo.setObjectId(mObjectId);
                list.add(todo);
            }
        }
        return list;
    }

    public UserBinder getUserBinder() {
        String attr = super.getProperty("user_board");
        if (!TextUtils.isEmpty(attr)) {
            if (userBinder == null || !Objects.equals(userBinder.getId(), attr)) {
                userBinder = new UserBinder();
                userBinder.setId(attr);
                // The user binder takes the SDK's current user id as its object id, not this
                // binder's object id.
                userBinder.setObjectId(mBinderSdk.getUserId());
            }
        } else {
            // Empty user_board: a new blank UserBinder replaces the cached one on each call.
            userBinder = new UserBinder();
        }
        return userBinder;
    }

    public String getName() {
        return super.getProperty("name");
    }

    /**
     * Sends a RETRIEVE_LIST request for the tags property under a fresh random request id and
     * turns each returned item into a BinderTag. The list is returned as soon as sendRequest
     * returns, so it holds the tags the listener added by then; a failed request or missing data
     * leaves it empty.
     */
    public List<BinderTag> getTags() {
        List<BinderTag> tags = new ArrayList<>();
        JsonRequest jsonRequest = new JsonRequest("RETRIEVE_LIST");
        jsonRequest.setRequestId(UUID.randomUUID().toString());
        jsonRequest.setObjectId(mObjectId);
        jsonRequest.addDataItem("property", "tags");
        mBinderSdk.sendRequest(jsonRequest, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse jsonResponse, String callId) {
                if (jsonResponse.isRequestSuccess()) {
                    JsonResponseData datas = jsonResponse.getDatas();
                    if (datas != null) {
                        // One BinderTag per element of the tags array; only the id is set from the
                        // response, no other field is copied here.
                        List<JsonResponseData> tagsList = datas.datasWithKey("tags");
                        if (tagsList != null) {
                            for (JsonResponseData item : tagsList) {
                                BinderTag tag = new BinderTag();
                                tag.setId(item.stringValueWithKey("id"));
                                tag.setObjectId(mObjectId);
                                tags.add(tag);
                            }
                        }
                    }
                }
            }
        });

        return tags;
    }

    /**
     * Looks up the binder-user item for userId with a QUERY_BOARD_USER request; the one-slot list
     * lets the lambda hand back its result. Null is returned for an empty userId, a failed
     * request, missing data, an empty item_id, or when the listener has added nothing before
     * sendRequest returns.
     */
    @Nullable
    public BinderMember getMember(@NonNull String userId) {
        if (TextUtils.isEmpty(userId)) {
            return null;
        }

        List<BinderMember> memberList = new ArrayList<>(1);

        JsonRequest jsonRequest = new JsonRequest("QUERY_BOARD_USER");
        jsonRequest.setRequestId(UUID.randomUUID().toString());
        jsonRequest.setObjectId(mObjectId);
        jsonRequest.addDataItem("user_id", userId);

        mBinderSdk.sendRequest(jsonRequest, (jsonResponse, callId) -> {
            if (!jsonResponse.isRequestSuccess()) {
                return;
            }

            JsonResponseData jsonDatas = jsonResponse.getDatas();
            if (jsonDatas == null) {
                return;
            }

            String memberId = jsonDatas.stringValueWithKey("item_id");
            if (TextUtils.isEmpty(memberId)) {
                return;
            }

            memberList.add(new BinderMember(mObjectId, memberId));
        });

        return memberList.isEmpty() ? null : memberList.get(0);
    }

    public int getPendingInvitesCount() {
        return (int) super.getPropertyLongValue("pending_delegate_feed_count");
    }

    public long getUsedTotalSize() {
        return super.getPropertyLongValue("total_size");
    }

    public boolean isAnonymousBinder() {
        return super.getPropertyBoolValue("is_anonymous_board");
    }

    public boolean isPersonalRoom() {
        return super.getPropertyBoolValue("is_personal_room");
    }

    public boolean isMemberApproveEnabled() {
        return super.getPropertyBoolValue("is_owner_delegate_enabled");
    }

    /**
     * for meet only
     */
    public boolean isMeetLocked() {
        return super.getPropertyBoolValue("is_locked");
    }

    public boolean isMeetAutoRecord() {
        return getPropertyBoolValue("auto_recording");
    }

    public boolean isRelation() {
        return getPropertyBoolValue("is_relation");
    }

    public boolean isLocal() {
        return super.getPropertyBoolValue("is_local");
    }

    public boolean isInbox() {
        return super.getPropertyBoolValue("is_inbox");
    }

    public boolean isInactivated() {
        return getPropertyBoolValue("is_inactive");
    }

    public boolean hasCover() {
        return getPropertyBoolValue("has_cover") ;
    }

    public String getThumbnailPath() {
        return super.getProperty("cover_path");
    }

    /**
     * Starts at most one cover_path fetch at a time: while thumbnailRequestId is set, further
     * calls return without registering their callback. The adapter forwards each response first
     * and clears the id only once the response reports done, so responses before that keep later
     * calls blocked.
     */
    public void downloadThumbnailPath(OnDownloadListener callback) {
        if (TextUtils.isEmpty(thumbnailRequestId)) {
            thumbnailRequestId = UUID.randomUUID().toString();
            super.getPropertyValueAsync("cover_path", thumbnailRequestId, new DownloadAdapter("cover_path", callback) {
                @Override
                public void onResponse(JsonResponse response, String requestId) {
                    super.onResponse(response, requestId);
                    if (response.isRequestDone()) {
                        thumbnailRequestId = null;
                    }
                }
            });
        }
    }

    public boolean hasBanner() {
        return super.getPropertyBoolValue("has_banner");
    }

    public String getBannerPath() {
        return super.getProperty("banner_path");
    }

    /**
     * Mirrors downloadThumbnailPath for banner_path, guarded by bannerRequestId.
     */
    public void downloadBannerPath(OnDownloadListener callback) {
        if (TextUtils.isEmpty(bannerRequestId)) {
            bannerRequestId = UUID.randomUUID().toString();
            super.getPropertyValueAsync("banner_path", bannerRequestId, new DownloadAdapter("banner_path", callback) {
                @Override
                public void onResponse(JsonResponse response, String requestId) {
                    super.onResponse(response, requestId);
                    if (response.isRequestDone()) {
                        bannerRequestId = null;
                    }
                }
            });
        }
    }

    /**
     * Deleted users that are no longer members and report isOwner, in reverse stored order;
     * repeated ids are kept because collectDeletedMembers is called with false.
     */
    @NonNull
    public List<BinderMember> getDeletedOwners() {
        List<BinderMember> deletedOwners = collectDeletedMembers(false);
        Iterator<BinderMember> it = deletedOwners.iterator();
        while (it.hasNext()) {
            BinderMember owner = it.next();
            if (!owner.isOwner()) {
                it.remove();
            }
        }
        return deletedOwners;
    }

    /**
     * Unlike getDeletedOwners, this keeps the stored order, does not drop ids still in the users
     * list and does not remove repeats; only the isOwner filter applies.
     */
    @NonNull
    public List<BinderMember> getRawDeletedOwners() {
        List<BinderMember> deletedOwners = new ArrayList<>();

        ArrayList<String> deletedUsersRaw = getPropertyStringArrayValue("deleted_users");
        if (!CollectionUtil.isEmpty(deletedUsersRaw)) {
            for (String id : deletedUsersRaw) {
                BinderMember tempMem = new BinderMember(mObjectId, id);
                if (tempMem.isOwner()) {
                    deletedOwners.add(tempMem);
                }
            }
        }

        return deletedOwners;
    }

    /**
     * Deleted users who are not current members, in reverse stored order, with repeated ids
     * removed.
     */
    @NonNull
    public List<BinderMember> getDeletedMembers() {
        return collectDeletedMembers(true);
    }

    @NonNull
    public List<BinderMember> getDeletedUsers() {
        // The list from getDeletedMembers is edited in place through its iterator, keeping only
        // entries whose isDisabled is true.
        List<BinderMember> deletedUsers = getDeletedMembers();
        Iterator<BinderMember> it = deletedUsers.iterator();
        while (it.hasNext()) {
            BinderMember user = it.next();
            if (!user.isDisabled()) {
                it.remove();
            }
        }
        return deletedUsers;
    }

    public int getSocialType() {
        return getPropertyIntValue("social_type");
    }

    public long getInactiveTime() {
        return getPropertyLongValue("inactive_time");
    }

    public long getRoutingStatus() {
        long rawStatus = getPropertyLongValue("acd_sr_status");
        // status 60 is reported as 40
        return rawStatus == 60L ? 40L : rawStatus;
    }

    public boolean isACD() {
        return getPropertyBoolValue("is_acd");
    }

    public boolean isSR() {
        return getPropertyBoolValue("is_sr");
    }

    public boolean isAIAssistant() {
        return getPropertyIntValue("type") == 1000;
    }

    /**
     * routing_channel is read as an int and widened to long.
     */
    public long getACDChannelSequence() {
        return getPropertyIntValue("routing_channel");
    }

    public boolean isSubscription() {
        return getPropertyBoolValue("is_subscription");
    }

    public boolean hasFile() {
        return getPropertyBoolValue("has_file");
    }

    public boolean isMeetPasswordProtected() {
        if (isPasswordMeetForOrg()) {
            return true;
        }
        return isPasswordMeet();
    }

    public String getMeetPassword() {
        return getProperty("password");
    }

    /**
     * Each call sends a new tags request through getTags and scans the result; true only when a
     * tag named API_host_video_on has the value 1.
     */
    public boolean hasHostVideoOn() {
        List<BinderTag> binderTags = getTags();
        if (binderTags != null) {
            for (BinderTag binderTag : binderTags) {
                if (binderTag != null && "API_host_video_on".equals(binderTag.getName()) && (binderTag.getValue()).equals("1")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same per-call tags scan as hasHostVideoOn, for API_participant_video_on.
     */
    public boolean hasParticipantVideoOn() {
        List<BinderTag> binderTags = getTags();
        if (binderTags != null) {
            for (BinderTag binderTag : binderTags) {
                if (binderTag != null && "API_participant_video_on".equals(binderTag.getName()) && (binderTag.getValue()).equals("1")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same per-call tags scan as hasHostVideoOn, for API_all_video_on.
     */
    public boolean hasAllVideoOn() {
        List<BinderTag> binderTags = getTags();
        if (binderTags != null) {
            for (BinderTag binderTag : binderTags) {
                if (binderTag != null && "API_all_video_on".equals(binderTag.getName()) && (binderTag.getValue()).equals("1")) {
                    return true;
                }
            }
        }
        return false;
    }

    public int getPinEditType() {
        return getPropertyIntValue("pin_editor_type");
    }

    /**
     * Same per-call tags scan as hasHostVideoOn, for API_sdk_hide_recording_ctrl.
     */
    public boolean isMeetDisableRecordingCtrl() {
        List<BinderTag> binderTags = getTags();
        if (binderTags != null) {
            for (BinderTag binderTag : binderTags) {
                if (binderTag != null && "API_sdk_hide_recording_ctrl".equals(binderTag.getName()) && (binderTag.getValue()).equals("1")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same per-call tags scan as hasHostVideoOn, for API_mute_participants_upon_entry.
     */
    public boolean hasMuteParticipantOn() {
        List<BinderTag> binderTags = getTags();
        if (binderTags != null) {
            for (BinderTag binderTag : binderTags) {
                if (binderTag != null && "API_mute_participants_upon_entry".equals(binderTag.getName()) && (binderTag.getValue()).equals("1")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the value of the first tag named vendor_recording_type, whatever string it holds,
     * and none when getTags yields no such tag.
     */
    public String getVendorRecordingType() {
        List<BinderTag> binderTags = getTags();
        if (binderTags != null) {
            for (BinderTag binderTag : binderTags) {
                if (binderTag != null && "vendor_recording_type".equals(binderTag.getName())) {
                    return binderTag.getValue();
                }
            }
        }
        return "none";
    }

    /**
     * Team ids are wrapped as BinderMember objects under this binder's object id; new instances on
     * every call, not taken from memberCache.
     */
    public List<BinderMember> getTeams() {
        ArrayList<String> teamIds = getPropertyStringArrayValue("teams");
        if (CollectionUtil.isEmpty(teamIds)) {
            return new ArrayList<>();
        }

        List<BinderMember> teams = new ArrayList<>(teamIds.size());
        for (String id : teamIds) {
            BinderMember teamMember = new BinderMember(mObjectId, id);
            teams.add(teamMember);
        }

        return teams;
    }


    /**
     * Each roster id becomes a new SessionRoster that also receives the SDK handle; nothing is
     * cached.
     */
    public List<SessionRoster> getMeetRoster() {
        ArrayList<String> rosterIds = getPropertyStringArrayValue("rosters");
        if (CollectionUtil.isEmpty(rosterIds)) {
            return new ArrayList<>();
        }

        List<SessionRoster> teams = new ArrayList<>(rosterIds.size());
        for (String id : rosterIds) {
            SessionRoster roster = new SessionRoster(mBinderSdk, mObjectId, id);
            teams.add(roster);
        }

        return teams;
    }

    public boolean isDefault() {
        return super.getPropertyBoolValue("is_default");
    }

    public String getBinderId() {
        return super.getProperty("id");
    }

    public boolean isContentLibrary() {
        return getPropertyBoolValue("is_content_library");
    }

    public String getOriginalSessionKey() {
        return super.getProperty("original_session_key");
    }

    public boolean isPrivateMeet() {
        return super.getPropertyBoolValue("is_private");
    }

    public boolean isPasswordMeet() {
        return getPropertyBoolValue("is_password_protected");
    }

    public boolean isPasswordMeetForOrg() {
        return getPropertyBoolValue("is_password_protected");
    }

    public boolean isWaitingRoomEnabled() {
        return getPropertyBoolValue("enable_waiting_room");
    }

    public String getClientUUID() {
        return getProperty("client_uuid");
    }

    public String getWorkspaceId() {
        return getProperty("workspace_id");
    }

    public String getInviteCode() {
        return getProperty("invite_code");
    }

    public boolean isClientEditingEnabled() {
        return false;
    }

    public long getTimeForArchiveAfterCompleted() {
        return getPropertyLongValue("archive_after");
    }

    /**
     * An empty or missing properties list returns Collections.emptyList(), which rejects add
     * calls, while the non-empty case returns a modifiable ArrayList.
     */
    @NonNull
    public List<BinderProperty> getProperties() {
        ArrayList<String> propertyIds = getPropertyStringArrayValue("properties");
        if (CollectionUtil.isEmpty(propertyIds)) {
            return Collections.emptyList();
        }

        List<BinderProperty> properties = new ArrayList<>(propertyIds.size());
        for (String id : propertyIds) {
            BinderProperty property = new BinderProperty(mObjectId, id);
            properties.add(property);
        }

        return properties;
    }

    public final long getDueDate() {
        return getPropertyLongValue("due_date");
    }

    public final int getDueInTimeframe() {
        return getPropertyIntValue("due_in_timeframe");
    }


    public String getAnonymousViewToken() {
        return getProperty("anonymous_token");
    }

    /**
     * Same request-and-listener pattern as getTags, for view_tokens; parsing is delegated to
     * BinderInteractorImpl.parseViewTokensResponse with this object id, and only a successful
     * response adds entries.
     */
    public List<BinderViewToken> retrieveViewTokens() {
        List<BinderViewToken> tokens = new ArrayList<>();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(getObjectId());
        req.addDataItem("property", "view_tokens");

        mBinderSdk.sendRequest(req, (response, requestId) -> {
            if (response.isRequestSuccess()) {
                tokens.addAll(BinderInteractorImpl.parseViewTokensResponse(response, getObjectId()));
            }
        });

        return tokens;
    }

    public String getWorkflowOriginalBinderId() {
        return super.getProperty("original_board_id");
    }

    public boolean isChatDisabled() {
        return getPropertyBoolValue("is_chat_disabled");
    }

    /**
     * Each agent_configs entry is parsed as a JSON string; the first whose type is CHAT_AGENT
     * decides, using its enabled flag (false when absent). Later entries are not examined, and a
     * parse error in any entry reached first returns false, so [unparsable entry, CHAT_AGENT with
     * enabled true] gives false.
     */
    public boolean isEnabledAIChat() {
        ArrayList<String> agentConfigs = super.getPropertyStringArrayValue("agent_configs");
        if (agentConfigs != null && !agentConfigs.isEmpty()) {
            try {
                for (String config : agentConfigs) {
                    JSONObject configObj = new JSONObject(config);
                    String type = configObj.optString("type");
                    if ("CHAT_AGENT".equals(type)) {
                        return configObj.optBoolean("enabled", false);
                    }
                }
            } catch (JSONException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Shared by getDeletedOwners and getDeletedMembers: turns deleted_users into member wrappers,
     * dropping ids still present in the users list.
     */
    private List<BinderMember> collectDeletedMembers(boolean includeRemovedMembers) {
        List<BinderMember> deletedMembers = new ArrayList<>();

        ArrayList<String> deletedUsersRaw = getPropertyStringArrayValue("deleted_users");
        if (!CollectionUtil.isEmpty(deletedUsersRaw)) {
            List<BinderMember> members = getMembers();

            // Reversing puts later entries of deleted_users first; the reversal is applied to the
            // list returned by getPropertyStringArrayValue.
            Collections.reverse(deletedUsersRaw);
            for (String id : deletedUsersRaw) {
                BinderMember tempMem = new BinderMember(mObjectId, id);
                // Ids still in the users list are skipped; the check relies on BinderMember
                // equality against the cached members from getMembers.
                if (members.contains(tempMem)) {
                    continue;
                }

                // Repeated ids are skipped only when includeRemovedMembers is true. Example:
                // deleted_users [a, b, c, a] with members [b] reverses to [a, c, b, a]; true
                // yields [a, c], false yields [a, c, a].
                if (deletedMembers.contains(tempMem) && includeRemovedMembers) { // skip duplicates
                    continue;
                }

                deletedMembers.add(tempMem);
            }
        }

        return deletedMembers;
    }

}
