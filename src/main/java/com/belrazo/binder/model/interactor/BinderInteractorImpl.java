/*
 * Wraps one binder. Each call builds a JsonRequest named after a server action, gives it a random
 * UUID request id and, in most cases, the binder's object id, and sends it through the SDK.
 * One-shot requests answer through an Interactor.Callback or a result listener. Subscriptions
 * register an SDK listener under their request id and send a long request: the first full list
 * arrives in onExecute, and later ADD, UPDATE and DELETE deltas arrive in onResponse. Those
 * handlers keep id-keyed caches, so deltas reuse the objects handed out earlier, and they report
 * to listeners set through init and the setters. init must run before load for load events to
 * reach the binder listener, and cleanup unregisters every subscription.
 */
package com.belrazo.binder.model.interactor;

import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.collection.ArraySet;

import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.ResponseUtils;
import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderProperty;
import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.entity.BinderTag;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.BinderViewToken;
import com.belrazo.binder.model.entity.BinderWorkflow;
import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.util.CollectionUtil;
import com.belrazo.binder.model.util.TodoFactory;
import com.belrazo.binder.model.vo.BinderMemberPrivileges;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.eventbus.CoreEvent;
import com.belrazo.core.MXObjectsListener2;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.JsonHelper;
import com.belrazo.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This interactor class is used for integrate binder sdk or binder service.
 * <br>Please check javadoc of {@link BinderInteractor} for more details.
 *
 */
public class BinderInteractorImpl implements BinderInteractor {
    private static final String TAG = "BinderInteractor";

    /**
     * SDK handle taken from SdkFactory in the constructor. Every request in this class goes
     * through it, either as a one-shot sendRequest or, for subscriptions, as sendLongRequest after
     * a listener is registered under the same request id.
     */
    private MxBinderSdk sdk;
    /**
     * The binder whose object id goes on most requests. It is not null after construction, because
     * the constructor substitutes an empty BinderObject and no other line reassigns the field.
     * load overwrites its object id.
     */
    private BinderObject binder;

    /**
     * Load state, driven only by onSubscribeResponse: READY, UPTODATE or MEET_UPTODATE on replies,
     * and NONE on an error reply without data. cleanup resets it to null. isLoadSuccess treats
     * only READY and UPTODATE as loaded, so after a MEET_STATE_UPTODATE reply it returns false.
     */
    private Constants.BinderState binderState;

    /**
     * Listeners set through init and the setters. Each handler checks its listener for null before
     * calling it, so events for an unset listener are dropped. cleanup clears only binderCallback
     * and roomUserCallback; the transaction, workflow, property, tag and team listeners survive
     * it.
     */
    private OnBinderCallback binderCallback;
    private OnRoomUserCallback roomUserCallback;
    private OnTransactionCallback transactionCallback;
    private OnBinderWorkflowCallback workflowCallback;
    private OnBinderPropertyCallback propertyCallback;
    private OnBinderTagCallback tagCallback;
    private OnBinderTeamCallback teamCallback;
    /**
     * Request ids of the live subscriptions, one per property. A non-empty id means a listener is
     * registered with the SDK under it. Each unsubscribe helper unregisters that listener and sets
     * the field back to null. Every subscribe method except subscribeBinder calls its helper
     * first, so the old listener is dropped before a new id is made.
     */
    private String binderSubscribeId;
    private String membersSubscribeId;
    private String teamsSubscribeId;
    private String tagsSubscribeId;
    private String waitingUsersSubscribeId;
    private String transactionsSubscribeId;
    private String workflowSubscribeId;

    /**
     * Caches keyed by server id, so that ADD, UPDATE and DELETE deltas map onto the entity objects
     * handed out earlier. membersById and teamsById are cleared and refilled on each full list.
     * Tags, transactions and waiting users are only added to or replaced by full lists and shrink
     * only through DELETE deltas.
     */
    private Map<String, BinderMember> membersById;
    private Map<String, BinderMember> teamsById;
    private Map<String, SessionRoster> waitingUsersById;
    private Map<String, BinderTag> tagsById = new HashMap<>();
    private Map<String, BinderTransaction> transactionsById;
    /**
     * Last member seen with isChatAgent true in a full member list or an ADD delta. A DELETE of
     * that member clears it, and getChatAgent hides it while it is disabled or deleted.
     */
    private BinderMember chatAgent;

    /**
     * Static, so every instance shares it. subscribeBinder increments it on each call that sends
     * SUBSCRIBE_BOARD, and unsubscribe decrements it once per live binder subscription. Within
     * this class it is only written to the log.
     */
    private static int subscribeCount = 0;

    /**
     * Id of the one subscription shared by every requesting-user listener; an empty value means no
     * subscription is active.
     */
    private String requestingUsersSubscribeId;
    /**
     * Listener set fed by that subscription. ArraySet.add returns false for a listener already
     * present, and subscribeRequestingUsers relies on that to send onInit only to listeners it has
     * not seen.
     */
    private final ArraySet<MXObjectsListener2<BinderMember>> requestingUsersListeners = new ArraySet<>();

    /**
     * Starts with an empty BinderObject; load later fills in its object id.
     */
    public BinderInteractorImpl() {
        this(new BinderObject());
    }

    /**
     * A null binder is replaced by an empty BinderObject, so later methods can call binder getters
     * without a null check. The SDK is fetched once here and kept for the life of the instance.
     */
    public BinderInteractorImpl(BinderObject binder) {
        this.sdk = SdkFactory.getBinderSdk();
        this.binder = binder;
        if(binder == null)
            this.binder = new BinderObject();

        // The remaining caches are created here; tagsById is initialised at its declaration.
        membersById = new HashMap<>();
        teamsById = new HashMap<>();
        waitingUsersById = new HashMap<>();
        transactionsById = new HashMap<>();
    }

    /**
     * Applies a tags delta pushed on the subscription. Each entry carries an id and an operation.
     * ADD reuses the cached BinderTag or creates and caches one. UPDATE reports only tags already
     * cached. DELETE removes the tag and reports it only if it was cached. Example: entries ADD
     * t1, UPDATE t9 and DELETE t2, with only t2 cached, give added [t1], updated [] and deleted
     * [t2]. Unknown operations are ignored, and an unsuccessful response is dropped without a
     * report.
     */
    private void handleTagsUpdate(JsonResponse resp) {
        if (resp == null) {
            Log.w(TAG, "handleTagsUpdate: no response content!");
            return;
        }
        if (resp.isRequestSuccess()) {
            JsonResponseData data = resp.getDatas();
            // A success reply without data or without a tags key changes nothing and reports
            // nothing.
            if (data == null) return;
            List<? extends JsonResponseData> tags = data.datasWithKey("tags");
            if (tags == null) return;
            List<BinderTag> added = new ArrayList<>();
            List<BinderTag> updated = new ArrayList<>();
            List<BinderTag> deleted = new ArrayList<>();
            for (JsonResponseData tag : tags) {
                String tagId = tag.stringValueWithKey("id");
                String operation = tag.stringValueWithKey("operation");
                if ("ADD".equals(operation)) {
                    BinderTag tagObj = tagsById.get(tagId);
                    // An ADD for an id already cached still goes into added, so a listener can see
                    // the same tag object created twice.
                    if (tagObj == null) {
                        tagObj = new BinderTag();
                        tagObj.setId(tagId);
                        tagObj.setObjectId(binder.getObjectId());
                        tagsById.put(tagId, tagObj);
                    }
                    added.add(tagObj);
                } else if ("UPDATE".equals(operation)) {
                    BinderTag tagObj = tagsById.get(tagId);
                    if (tagObj != null) {
                        updated.add(tagObj);
                    }
                } else if ("DELETE".equals(operation)) {
                    BinderTag tagObj = tagsById.remove(tagId);
                    if (tagObj != null) {
                        deleted.add(tagObj);
                    }
                }
            }
            // Lists are reported in the order created, updated, deleted, and an empty list is not
            // reported. Without a tag listener the cache is still updated.
            if (tagCallback != null) {
                if (!added.isEmpty()) {
                    tagCallback.onBinderTagsCreated(added);
                }

                if (!updated.isEmpty()) {
                    tagCallback.onBinderTagsUpdated(updated);
                }

                if (!deleted.isEmpty()) {
                    tagCallback.onBinderTagsDeleted(deleted);
                }
            }
        }
    }

    /**
     * Handles the first full tag list of a subscription. Every returned id gets a new BinderTag
     * that replaces any cached one under that id. Ids already cached but absent from this reply
     * stay, so the callback receives the whole cache rather than only this reply. A null response,
     * null data or a missing tags key returns without calling the callback.
     */
    private void handleTagsResponse(JsonResponse resp, Interactor.Callback<List<BinderTag>> callback){
        if(resp == null){
            Log.w(TAG, "handleTagsResponse: no response content!");
            return;
        }
        if(resp.isRequestSuccess()) {
            JsonResponseData data = resp.getDatas();
            if(data == null)
                return;
            List<? extends JsonResponseData> tags = data.datasWithKey("tags");
            if(tags == null)
                return;
            for (JsonResponseData tag : tags) {
                String tagId = tag.stringValueWithKey("id");
                BinderTag tagObj = new BinderTag();
                tagObj.setId(tagId);
                tagObj.setObjectId(binder.getObjectId());
                tagsById.put(tagId, tagObj);
            }
            if(null != callback)
                callback.onCompleted(new ArrayList<BinderTag>(tagsById.values()));
        } else if (callback != null) {
            callback.onError(resp.getErrorCode(), resp.getErrorDescription());
        }
    }

    @Override
    public void init(OnBinderCallback callback) {
        init(callback, null);
    }

    @Override
    public void init(OnBinderCallback callback, OnBinderTagCallback tagCallback) {
        // Both listeners are replaced, so the one-argument init drops a tag listener set earlier.
        // Nothing is sent until load.
        this.binderCallback = callback;
        this.tagCallback = tagCallback;
    }

    @Override
    public void setOnRoomUserCallback(OnRoomUserCallback callback) {
        this.roomUserCallback = callback;
    }

    @Override
    public void setOnTransactionCallback(OnTransactionCallback callback) {
        this.transactionCallback = callback;
    }

    @Override
    public void setOnBinderWorkflowCallback(OnBinderWorkflowCallback callback) {
        Log.d(TAG, "setOnBinderWorkflowCallback: ");
        this.workflowCallback = callback;
    }

    @Override
    public void setOnBinderPropertyCallback(OnBinderPropertyCallback callback) {
        Log.d(TAG, "setOnBinderPropertyCallback: ");
        this.propertyCallback = callback;
    }

    @Override
    public BinderObject getBinder() {
        return binder;
    }

    @Override
    public UserBinder getUserBinder() {
        return binder == null? null:binder.getUserBinder();
    }

    @Override
    public void load(@NonNull UserBinder userBinder, Interactor.Callback<Constants.BinderState> callback) {
        load(userBinder.getBinderId(), null, null, callback);
    }

    @Override
    public void load(@NonNull String binderId, Interactor.Callback<Constants.BinderState> callback) {
        load(binderId, null, null, callback);
    }

    @Override
    public void load(@NonNull String binderId, @Nullable String domain, @Nullable String accessToken, Interactor.Callback<Constants.BinderState> callback) {
        if(TextUtils.isEmpty(binderId)) {
            if(callback != null)
                callback.onError(404, "No binder id");
            return;
        }
        // Most later requests read binder.getObjectId() when they are built, so from here on they
        // target this id.
        binder.setObjectId(binderId);
        subscribeBinder(domain, accessToken, callback);
    }

    @Override
    public void subscribeTags(final Interactor.Callback<List<BinderTag>> callback) {
        if (binder == null) {
            Log.w(TAG, "subscribeTags: <mBinder> cannot be null!");
            return;
        }
        // Unregistering first keeps a single listener for tags within this instance.
        unsubscribeTags();
        tagsSubscribeId = UUID.randomUUID().toString();
        sdk.registerSubscribeListener(tagsSubscribeId,
                new MxBinderSdk.OnSubscribeListener() {
                    @Override
                    public void onResponse(JsonResponse json, String requestId) {
                        handleTagsUpdate(json);
                    }

                    @Override
                    public void onExecute(JsonResponse json, String requestId) {
                       handleTagsResponse(json, callback);
                    }
                });

        // The request reuses tagsSubscribeId as its request id, which ties its replies to the
        // listener registered above.
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setSubscribe(true);
        req.setRequestId(tagsSubscribeId);
        req.setObjectId(binder.getObjectId());
        req.addDataItem("property", "tags");
        Log.d(TAG, "subscribeTags: req={}", req);
        this.sdk.sendLongRequest(req);
    }

    @NonNull
    @Override
    public List<BinderTag> retrieveTags() {
        List<BinderTag> tags = new ArrayList<>();
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.addDataItem("property", "tags");
        Log.d(TAG, "retrieveTags, req={}", req);
        sdk.sendRequest(req, (resp, err) -> {
            Log.d(TAG, "retrieveTags, resp={}", resp);
            if (resp.isRequestSuccess()) {
                tags.addAll(parseTagsResponse(resp, binder.getObjectId()));
            }
        });
        return tags;
    }

    @Override
    public void cleanup() {
        // unsubscribe also sends UNSUBSCRIBE_BOARD; the helpers after it only unregister local
        // listeners and send nothing.
        unsubscribe();
        unsubscribeRequestingUserList();
        unsubscribeMembers();
        unsubscribeTeams();
        unsubscribeTags();
        unsubscribeWaitingUsers();
        unsubscribeTransactions();
        unsubscribeWorkflows();

        binderState = null;
        binderCallback = null;
        roomUserCallback = null;
        chatAgent = null;
    }

    @Override
    public boolean isLoadSuccess() {
        return binderState == Constants.BinderState.READY || binderState == Constants.BinderState.UPTODATE;
    }

    @Override
    public boolean isSendNotificationOff() {
        // Per-binder flag kept by the SDK. The invite builders and updateThumbnail read it to mark
        // their requests silent.
        return sdk.isSendNotificationOff(binder.getObjectId());
    }

    @Override
    public void setSendNotificationOff(boolean off) {
        sdk.setSendNotificationOff(binder.getObjectId(), off);
    }

    @Override
    public void mute(boolean mute, Interactor.Callback<Void> callback) {
        Log.i(TAG, "mute()");
        String requestId = UUID.randomUUID().toString();

        JsonRequest req;
        if(mute) {
            req = new JsonRequest("MUTE_BOARD");
        } else {
            req = new JsonRequest("UNMUTE_BOARD");
        }
        req.setRequestId(requestId);
        req.setObjectId(binder.getObjectId());
        req.setItemId(binder.getId());
        Log.i(TAG, "mute(), request={}", req);
        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    @Deprecated
    public boolean canWrite() { return binder.canWrite(); }

    @Override
    public String getBinderEmail() { return binder.getEmailAddress(); }

    @Override
    public void updateDescription(String description, Interactor.Callback<Void> callback) {
        if(description == null)
            description = "";

        String requestId = UUID.randomUUID().toString();

        JsonRequest req = new JsonRequest("UPDATE_BOARD");
        req.setObjectId(binder.getObjectId());
        req.setRequestId(requestId);
        req.addDataItem("description", description);
        Log.i(TAG, "updateDescription(), request={}", req);
        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public void update(@NonNull String title, @Nullable String description, long dueDate, Interactor.Callback<Void> callback) {
        Log.d(TAG, "update: title={}, description={}", title, description);
        JsonRequest req = new JsonRequest("UPDATE_BOARD");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.addDataItem("name", title);
        req.addDataItem("description", description != null?description:"");
        req.addDataItem("due_date", dueDate);
        Log.i(TAG, "update(), req={}", req);
        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public void deleteBinder(final Interactor.Callback<Void> callback) {
        String requestId = UUID.randomUUID().toString();

        JsonRequest req = new JsonRequest("DELETE_BOARD");
        req.setRequestId(requestId);
        req.addDataItem("object_id", binder.getObjectId());
        Log.i(TAG, "deleteBinder(), request={}", req);
        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public void inviteMembers(InviteesVO invitee, int accessType, String msg, boolean silent, final Interactor.Callback<Void> callback) {
        this.inviteMembers(invitee, accessType, msg, silent, false, callback);
    }

    @Override
    public void inviteMembers(InviteesVO invitee, int accessType, String msg, boolean emailOff, boolean inviteDirectly, final Interactor.Callback<Void> callback) {
        this.inviteMembers(invitee, accessType, msg, emailOff, inviteDirectly, false ,callback);
    }

    @Override
    public void inviteMembers(InviteesVO invitee, int accessType, String msg, boolean emailOff, boolean inviteDirectly, boolean isMeet, final Interactor.Callback<Void> callback) {
        if(isNeitherOwnerNorDelegate()) {
            // check owner cap
            fetchOwnerCap(new Interactor.Callback<Map<String, Object>>() {

                @Override
                public void onCompleted(Map<String, Object> caps) {
                    Log.i(TAG, "fetchOwnerCap: completed");
                    // The key must be present for the value to be read; fetchOwnerCap stores it on
                    // every success reply that has group_cap.
                    if(caps != null && caps.containsKey("has_board_owner_delegate")) {
                        Boolean value = (Boolean)caps.get("has_board_owner_delegate");
                        Log.i(TAG, "fetchOwnerCap: value={}", value);
                        if(value) {
                            sendSeparatedInvites(invitee, accessType, msg, emailOff, inviteDirectly, isMeet, callback);
                        } else {
                            sendInvites(invitee, accessType, msg, emailOff, inviteDirectly, isMeet, callback);
                        }
                    } else {
                        sendInvites(invitee, accessType, msg, emailOff, inviteDirectly, isMeet, callback);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "fetchOwnerCap: errorCode={}, message={}", errorCode, message);
                    // A capability fetch error is not passed to the caller; the invite goes ahead
                    // as a combined request.
                    sendInvites(invitee, accessType, msg, emailOff, inviteDirectly, isMeet, callback);
                }
            });
        } else {
            sendInvites(invitee, accessType, msg, emailOff, inviteDirectly, isMeet, callback);
        }

    }

    @Override
    public void inviteMembers(@NonNull List<String> userIds, boolean emailOff, boolean smsOff, boolean inviteDirectly, @Nullable Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("BOARD_INVITE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        if(sdk.isSendNotificationOff(binder.getObjectId())) {
            req.setSilent(true);
        }
        req.addDataItem("access_type", 200);
        req.addDataItem("user_ids", userIds);

        req.addOptionItem("email_off", emailOff);
        req.addOptionItem("sms_off", smsOff);
        req.addOptionItem("invite_directly", inviteDirectly);
        Log.d(TAG, "inviteMembers(), req={}", req);
        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public void inviteTeams(@NonNull List<String> teamIds, boolean emailOff, boolean smsOff, boolean inviteDirectly, @Nullable Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("BOARD_INVITE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        if(sdk.isSendNotificationOff(binder.getObjectId())) {
            req.setSilent(true);
        }
        req.addDataItem("access_type", 200);
        req.addDataItem("team_ids", teamIds);

        req.addOptionItem("email_off", emailOff);
        req.addOptionItem("sms_off", smsOff);
        req.addOptionItem("invite_directly", inviteDirectly);
        Log.d(TAG, "inviteTeams(), req={}", req);
        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public void sendInvite(List<String> tos, List<String> userIds, List<String> uniqueIds, List<String> teamIds, List<Map<String, Object>> crossOrgIds, int accessType, String msg, boolean emailOff, boolean inviteDirectly, boolean isMeet, final Interactor.Callback<Void> callback) {
        Log.i(TAG, "sendInvite()");
        JsonRequest req = buildInviteRequest(tos, userIds, uniqueIds, teamIds, crossOrgIds, accessType, msg, emailOff, inviteDirectly);
        req.addOptionItem("is_meet", isMeet);
        Log.i(TAG, "sendInvite(), request={}", req);
        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * Used by sendSeparatedInvites for each single-recipient request. backupUser becomes the
     * is_out_of_office_backup_user data item.
     */
    private void sendInviteWithBackupFlag(List<String> tos, List<String> userIds, List<String> uniqueIds, List<String> teamIds, List<Map<String, Object>> crossOrgIds, int accessType, String msg, boolean emailOff, boolean inviteDirectly, boolean backupUser, final Interactor.Callback<Void> callback) {
        Log.i(TAG, "sendInvite()");
        JsonRequest req = buildInviteRequest(tos, userIds, uniqueIds, teamIds, crossOrgIds, accessType, msg, emailOff, inviteDirectly);
        req.addDataItem("is_out_of_office_backup_user", backupUser);
        Log.i(TAG, "sendInvite(), request={}", req);
        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @NonNull
    private JsonRequest buildInviteRequest(List<String> tos, List<String> userIds, List<String> uniqueIds, List<String> teamIds, List<Map<String, Object>> crossOrgIds, int accessType, String msg, boolean emailOff, boolean inviteDirectly) {
        JsonRequest req = new JsonRequest("BOARD_INVITE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        // Each invite request re-reads the binder's notification-off flag, so a change made with
        // setSendNotificationOff applies to the next invite.
        if(sdk.isSendNotificationOff(binder.getObjectId())) {
            req.setSilent(true);
        }
        req.addDataItem("access_type", accessType);
        if(tos != null && !tos.isEmpty())
            req.addDataItem("emails", tos);

        if(userIds != null && !userIds.isEmpty())
            req.addDataItem("user_ids", userIds);

        if(uniqueIds != null && !uniqueIds.isEmpty())
            req.addDataItem("unique_ids", uniqueIds);

        if(teamIds != null && !teamIds.isEmpty())
            req.addDataItem("team_ids", teamIds);

        if(!TextUtils.isEmpty(msg)) {
            req.addDataItem("message", msg);
        }

        // Cross-org entries are maps of org_id and unique_ids, built by sendInvites or
        // sendSeparatedInvites.
        if (crossOrgIds != null && !crossOrgIds.isEmpty()) {
            // Before KitKat the list is sent as a JSON string
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                req.addDataItem("cross_org_unique_ids", JsonHelper.stringify(crossOrgIds));
            } else {
                req.addDataItem("cross_org_unique_ids", crossOrgIds);
            }
        }

        // email_off and invite_directly are sent as options even when false.
        req.addOptionItem("email_off", emailOff);
        req.addOptionItem("invite_directly", inviteDirectly);
        return req;
    }

    /**
     * Sends every invitee in a single request. The org map is turned into one entry per org, each
     * holding org_id and that org's list of unique ids. Example: orgs o1 with u1 and u2, and o2
     * with u3, become two entries. isMeet is sent as is_out_of_office_backup_user.
     */
    private void sendInvites(InviteesVO invitees, int accessType, String msg, boolean emailOff, boolean inviteDirectly, boolean isMeet, final Interactor.Callback<Void> callback) {
        Log.i(TAG, "sendInvites()");
        List<Map<String, Object>> crossOrgIds = new ArrayList<>();
        // Without orgs the cross-org list stays empty, and buildInviteRequest then leaves
        // cross_org_unique_ids out.
        if (invitees.getOrgIds() != null && !invitees.getOrgIds().isEmpty()) {
            for (String orgId : invitees.getOrgIds().keySet()) {
                Map<String, Object> orgInfo = new HashMap<>();
                orgInfo.put("org_id", orgId);
                orgInfo.put("unique_ids", invitees.getOrgIds().get(orgId));
                crossOrgIds.add(orgInfo);
            }
        }

        JsonRequest req = buildInviteRequest(invitees.getEmails(), invitees.getUserIds(), invitees.getUniqueIds(), invitees.getTeamIds(), crossOrgIds, accessType, msg, emailOff, inviteDirectly);
        req.addDataItem("is_out_of_office_backup_user", isMeet);
        Log.i(TAG, "sendInvites(), request={}", req);

        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * Splits the invitees so each request names exactly one recipient. It goes through emails,
     * then user ids, unique ids and team ids, and finally each unique id of each org as its own
     * cross-org entry. Example: two emails, one team and an org with three unique ids give six
     * BOARD_INVITE requests. The same callback is attached to every request, and each request is
     * sent without waiting for the previous reply.
     */
    private void sendSeparatedInvites(InviteesVO invitees, int accessType, String msg, boolean emailOff, boolean inviteDirectly, boolean isMeet, final Interactor.Callback<Void> callback) {
        Log.i(TAG, "sendSeparatedInvites()");

        // A null or empty category is skipped, so an invitee object with no recipients sends
        // nothing and never reaches the callback.
        if (invitees.getEmails() != null && !invitees.getEmails().isEmpty()) {
            for (String email : invitees.getEmails()) {
                List<String> emails = Arrays.asList(new String[]{email});

                sendInviteWithBackupFlag(emails, null, null, null, null, accessType, msg, emailOff, inviteDirectly, isMeet, callback);
            }
        }

        if (invitees.getUserIds() != null && !invitees.getUserIds().isEmpty()) {
            for (String userId : invitees.getUserIds()) {
                List<String> userIds = Arrays.asList(new String[]{userId});

                sendInviteWithBackupFlag(null, userIds, null, null, null, accessType, msg, emailOff, inviteDirectly, isMeet, callback);
            }
        }

        if (invitees.getUniqueIds() != null && !invitees.getUniqueIds().isEmpty()) {
            for (String uniqueId : invitees.getUniqueIds()) {
                List<String> uniqueIds = Arrays.asList(new String[]{uniqueId});

                sendInviteWithBackupFlag(null, null, uniqueIds, null, null, accessType, msg, emailOff, inviteDirectly, isMeet, callback);
            }
        }

        if (invitees.getTeamIds() != null && !invitees.getTeamIds().isEmpty()) {
            for (String teamId : invitees.getTeamIds()) {
                List<String> teamIds = Arrays.asList(new String[]{teamId});

                sendInviteWithBackupFlag(null, null, null, teamIds, null, accessType, msg, emailOff, inviteDirectly, isMeet, callback);
            }
        }

        // Org entries are split further than in sendInvites: each request carries one org with a
        // single unique id.
        if (invitees.getOrgIds() != null && !invitees.getOrgIds().isEmpty()) {
            for (String orgId : invitees.getOrgIds().keySet()) {
                List<String> uniqueIds = invitees.getOrgIds().get(orgId);
                // An org whose unique-id list is null or empty yields no request.
                if (uniqueIds != null && !uniqueIds.isEmpty()) {
                    for (String uniqueId : uniqueIds) {
                        List<Map<String, Object>> crossOrgIds = new ArrayList<>();
                        Map<String, Object> orgInfo = new HashMap<>();
                        orgInfo.put("org_id", orgId);
                        orgInfo.put("unique_ids", Arrays.asList(new String[]{uniqueId}));
                        crossOrgIds.add(orgInfo);

                        sendInviteWithBackupFlag(null, null, null, null, crossOrgIds, accessType, msg, emailOff, inviteDirectly, isMeet, callback);
                    }
                }
            }
        }
    }

    @Override
    public boolean isMeetAutoRecordingEnabled() {
        UserBinder userBinder = binder.getUserBinder();
        if (userBinder != null && userBinder.getVendorServiceType() == 1) {
            return !TextUtils.equals(binder.getVendorRecordingType(), "none");
        }

        return sdk.getPropertyBoolValue(binder.getObjectId(), "", "auto_recording");
    }

    @Override
    public void subscribeMembers(final Interactor.Callback<List<BinderMember>> callback) {
        subscribeMembers(false, callback);
    }

    @Override
    public void subscribeMembers(final boolean excludeLoginType100, final Interactor.Callback<List<BinderMember>> callback) {
        unsubscribeMembers();
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        membersSubscribeId = UUID.randomUUID().toString();
        sdk.registerSubscribeListener(membersSubscribeId,
                new MxBinderSdk.OnSubscribeListener() {
                    @Override
                    public void onResponse(JsonResponse json, String requestId) {
                        handleMembersUpdate(json, excludeLoginType100);
                    }

                    @Override
                    public void onExecute(JsonResponse json, String requestId) {
                        handleMembersResponse(json, callback, excludeLoginType100);
                    }
                });

        // The request id doubles as the subscription key that unsubscribeMembers later
        // unregisters.
        req.setRequestId(membersSubscribeId);
        req.setObjectId(binder.getObjectId());
        req.setSubscribe(true);
        req.addDataItem("property", "users");
        Log.i(TAG, "subscribeMembers(), req={}", req);

        sdk.sendLongRequest(req);
    }

    @Override
    public void subscribeWaitingRoomUsers(final Interactor.Callback<List<SessionRoster>> callback) {
        unsubscribeWaitingUsers();
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        waitingUsersSubscribeId = UUID.randomUUID().toString();
        sdk.registerSubscribeListener(waitingUsersSubscribeId,
                new MxBinderSdk.OnSubscribeListener() {
                    @Override
                    public void onResponse(JsonResponse json, String requestId) {
                        handleWaitingUsersUpdate(binder.getObjectId(), json);
                    }

                    @Override
                    public void onExecute(JsonResponse json, String requestId) {
                        handleWaitingUsersResponse(binder.getObjectId(), json, callback);
                    }
                });

        req.setRequestId(waitingUsersSubscribeId);
        req.setObjectId(binder.getObjectId());
        req.setSubscribe(true);
        req.addDataItem("property", "waiting_users");
        Log.i(TAG, "subscribeRoomUsers(), req={}", req);

        sdk.sendLongRequest(req);
    }

    @Override
    public void fetchWaitingRoomUsers(final String roomId, final Interactor.Callback<List<SessionRoster>> callback) {
        unsubscribeWaitingUsers();
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        waitingUsersSubscribeId = UUID.randomUUID().toString();
        sdk.registerSubscribeListener(waitingUsersSubscribeId,
                new MxBinderSdk.OnSubscribeListener() {
                    @Override
                    public void onResponse(JsonResponse json, String requestId) {
                        handleWaitingUsersUpdate(roomId, json);
                    }

                    @Override
                    public void onExecute(JsonResponse json, String requestId) {
                        handleWaitingUsersResponse(roomId, json, callback);
                    }
                });

        req.setRequestId(waitingUsersSubscribeId);
        req.setObjectId(roomId);
        req.setSubscribe(true);
        req.addDataItem("property", "waiting_users");
        Log.d(TAG, "subscribeWaitingRoomUsers(), req={}", req);

        sdk.sendLongRequest(req);
    }

    @Override
    public void subscribeTransactions(final Interactor.Callback<List<BinderTransaction>> callback) {
        unsubscribeTransactions();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        transactionsSubscribeId = UUID.randomUUID().toString();
        sdk.registerSubscribeListener(transactionsSubscribeId,
                new MxBinderSdk.OnSubscribeListener() {
                    @Override
                    public void onResponse(JsonResponse json, String requestId) {
                        handleTransUpdates(json);
                    }

                    @Override
                    public void onExecute(JsonResponse json, String requestId) {
                        handleTransResponse(json, callback);
                    }
                });

        req.setRequestId(transactionsSubscribeId);
        req.setObjectId(binder.getObjectId());
        req.setSubscribe(true);
        req.addDataItem("property", "transactions");
        Log.i(TAG, "subscribeTransactions(), req={}", req);
        sdk.sendLongRequest(req);
    }

    @Override
    public void subscribeWorkflows() {
        Log.d(TAG, "subscribeWorkflows: ");
        unsubscribeWorkflows();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        workflowSubscribeId = UUID.randomUUID().toString();
        sdk.registerSubscribeListener(workflowSubscribeId,
                new MxBinderSdk.OnSubscribeListener() {
                    @Override
                    public void onResponse(JsonResponse json, String requestId) {
                        handleWorkflowUpdate(json);
                    }

                    @Override
                    public void onExecute(JsonResponse json, String requestId) {

                    }
                });

        req.setRequestId(workflowSubscribeId);
        req.setObjectId(binder.getObjectId());
        req.setSubscribe(true);
        req.addDataItem("property", "workflows");
        Log.i(TAG, "subscribeWorkflows(), req={}", req);
        sdk.sendLongRequest(req);
    }

    @NonNull
    public List<BinderTodo> retrieveTodos() {
        List<BinderTodo> todos = new ArrayList<>();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.addDataItem("property", "todos");
        req.addFilter("is_open");
        Log.d(TAG, "retrieveTodos, req={}", req);
        sdk.sendRequest(req, (resp, err) -> {
            Log.d(TAG, "retrieveTodos, resp={}", resp);
            if (!resp.isRequestSuccess()) {
                return;
            }
            String[] todoIds = resp.stringArrayValueWithKey("data");
            if (todoIds == null) {
                return;
            }
            for (String todoId : todoIds) {
                BinderTodo todo = new BinderTodo();
                todo.setObjectId(binder.getObjectId());
                todo.setId(todoId);
                todos.add(todo);
            }
        });
        return todos;
    }

    @NonNull
    public List<SignatureFile> retrieveSignatureFiles() {
        List<SignatureFile> signatureFiles = new ArrayList<>();
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.addDataItem("property", "signatures");
        Log.d(TAG, "retrieveSignatureFiles, req={}", req);
        sdk.sendRequest(req, (resp, err) -> {
            Log.d(TAG, "retrieveSignatureFiles, resp={}", resp);
            if (!resp.isRequestSuccess()) {
                return;
            }
            JsonResponseData data = resp.getDatas();
            if (data == null) {
                return;
            }
            // The loop reads datasWithKey directly, so the reply is expected to contain a
            // signatures key whenever data is present.
            for (JsonResponseData sig : data.datasWithKey("signatures")) {
                SignatureFile signatureFile = new SignatureFile();
                signatureFile.setObjectId(binder.getObjectId());
                signatureFile.setId(sig.stringValueWithKey("id"));
                signatureFiles.add(signatureFile);
            }
        });
        return signatureFiles;
    }

    @NonNull
    public List<BinderTransaction> retrieveTransactions() {
        List<BinderTransaction> transactions = new ArrayList<>();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.addDataItem("property", "transactions");
        Log.d(TAG, "retrieveTransactions, req={}", req);
        sdk.sendRequest(req, (resp, err) -> {
            Log.d(TAG, "retrieveTransactions, resp={}", resp);
            if (!resp.isRequestSuccess()) {
                return;
            }
            JsonResponseData data = resp.getDatas();
            if (data == null) {
                return;
            }
            for (JsonResponseData trans : data.datasWithKey("transactions")) {
                String id = trans.stringValueWithKey("id");
                BinderTransaction transaction = BinderTransaction.fromBinder(binder.getObjectId(), id);
                transactions.add(transaction);
            }
        });
        return transactions;
    }

    @Override
    public void retrieveTransactions(final Interactor.Callback<List<BinderTransaction>> callback) {
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.addDataItem("property", "transactions");
        Log.i(TAG, "retrieveTransactions(), req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse json, String requestId) {
                handleTransResponse(json, callback);
            }
        });
    }

    @Override
    public void createWaitingRoomUser(String picUrl, String waitingName, String email, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("CREATE_WAITING_USER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(picUrl);
        if (!TextUtils.isEmpty(waitingName)) {
            req.addDataItem("name", waitingName);
        }

        if (!TextUtils.isEmpty(email)) {
            req.addDataItem("email", email);
        }

        Log.d(TAG,"createWaitingRoomUser() req={}", req);
        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public void createWaitingRoomUserWithSessionCode(@NonNull String meetKey, String waitingName, String email, Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("CREATE_WAITING_USER");
        req.setRequestId(UUID.randomUUID().toString());
        req.addDataItem("meet_key", meetKey);
        if (!TextUtils.isEmpty(waitingName)) {
            req.addDataItem("name", waitingName);
        }

        if (!TextUtils.isEmpty(email)) {
            req.addDataItem("email", email);
        }

        Log.d(TAG,"createWaitingRoomUserWithSessionCode() req={}", req);
        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public void setWaitingRoomUserStatus(SessionRoster waiter, Constants.WaitingStatus status, Interactor.Callback<Void> callback) {
        List<SessionRoster> waiters = new ArrayList<>();
        waiters.add(waiter);
        setWaitingRoomUserStatus(waiters, status, callback);
    }

    @Override
    public void setWaitingRoomUserStatus(List<SessionRoster> waiters, Constants.WaitingStatus status, Interactor.Callback<Void> callback) {
        List<String> userIds = new ArrayList<>(waiters.size());
        for (SessionRoster waiter : waiters) {
            userIds.add(waiter.getId());
        }
        JsonRequest req = new JsonRequest("UPDATE_WAITING_USER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.addDataItem("waiting_user_status", status.getState());
        req.addDataItem("waiting_users", userIds);
        Log.d(TAG, "setWaitingRoomUserStatus: req={}", req);
        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public void leaveWaitingRoom(String roomId, Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("DELETE_WAITING_USER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(roomId);
        Log.d(TAG, "leaveWaitingRoom: req={}", req);
        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public void refreshMeeting(@Nullable Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("REFRESH_MEET");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        Log.d(TAG, "refreshMeeting() req={}", req);
        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @NonNull
    @Override
    public List<BinderMember> retrieveMembers() {
        List<BinderMember> members = new ArrayList<>();
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.addDataItem("property", "users");
        Log.i(TAG, "retrieveMembers(), req={}", req);
        sdk.sendRequest(req, (resp, err) -> {
            if (resp.isRequestSuccess()) {
                members.addAll(parseMembersResponse(resp, binder.getObjectId()));
            }
        });
        return members;
    }

    @Override
    public void retrieveMembers(final Interactor.Callback<List<BinderMember>> callback) {
        retrieveMembers(true, callback);
    }

    @Override
    public void retrieveMembers(final boolean excludeLoginType100, final Interactor.Callback<List<BinderMember>> callback) {
        if(binder == null) {
            Log.w(TAG, "retrieveMembers(), <mBinder> cannot be null!");
            return;
        }

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());

        req.addDataItem("property", "users");
        Log.i(TAG, "retrieveMembers(), req={}", req);

        sdk.sendRequest(req, (resp, err) -> handleMembersResponse(resp, callback, excludeLoginType100));
    }

    @Override
    public void retrieveMentionList(@NonNull Interactor.OnSuccess<List<BinderMember>> success) {
        Log.d(TAG, "retrieveMentionList: ");
        retrieveMembers(false, new MentionListCallback(this, success));
    }

    @Override
    public BinderMember getChatAgent() {
        if (chatAgent != null) {
            if (chatAgent.isDisabled() || chatAgent.isDeleted()) {
                return null;
            }
        }

        return chatAgent;
    }

    @Override
    public void copyResource(BinderResource res, UserBinder userBinder, BinderFolder folder, @NonNull String newName, final Interactor.Callback<Void> callback) {
        if(res == null || userBinder == null) {
            Log.w(TAG, "copyResource(), <resource> or <binder> cannot be null");
            return;
        }

        JsonRequest req = new JsonRequest("BOARD_COPY_RESOURCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.addDataItem("resource_id", res.getId());
        req.addDataItem("to_board_id", userBinder.getBinderId());

        if(folder != null)
            req.addDataItem("to_folder_id", folder.getId());

        if(!TextUtils.isEmpty(newName)) {
            req.addDataItem("new_file_name", newName);
        }
        Log.i(TAG, "copyResource(), req={}", req);
        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public void copyResource(BinderResource res, String newBinderName, final Interactor.Callback<Void> callback) {
        if(res == null || TextUtils.isEmpty(newBinderName)) {
            Log.w(TAG, "copyResource(), <resource> or <binder> cannot be null");
            return;
        }

        JsonRequest req = new JsonRequest("BOARD_COPY_RESOURCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.addDataItem("resource_id", res.getId());
        req.addDataItem("to_new_board_name", newBinderName);

        Log.i(TAG, "copyResource(), req={}", req);
        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public void fetchPublicViewUrl(BinderResource res, final OnRequestPublicViewUrlCallback callback) {
        if(res == null) {
            Log.w(TAG, "fetchPublicViewUrl(), <resource> is null");
            return;
        }

        JsonRequest req = new JsonRequest("GET_RESOURCE_PUBLIC_URL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.addDataItem("resource_id", res.getId());
        req.addOptionItem("supress_feed", Boolean.TRUE);
        Log.i(TAG, "fetchPublicViewUrl(), req={}", req);

        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse json, String requestId) {
                // Success here is tested by comparing getCodeType with SUCCESS; the meet recording
                // variant below uses isRequestSuccess.
                if(json.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    String webUrl = null;
                    String imgUrl = null;
                    String fileUrl = null;

                    JsonResponseData data = json.getDatas();
                    if(data != null) {
                        webUrl = data.stringValueWithKey("url");
                        imgUrl = data.stringValueWithKey("picture_url");
                        fileUrl = data.stringValueWithKey("download_url");
                    }

                    if(callback != null)
                        callback.onRequestPublicViewUrlSuccess(webUrl, imgUrl, fileUrl);
                } else {
                    if(callback != null)
                        callback.onRequestPublicViewUrlFailed(json.getErrorCode(), json.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void fetchMeetRecordingPublicViewUrl(final OnRequestPublicViewUrlCallback callback) {
        JsonRequest req = new JsonRequest("GET_MEET_RECORDING_PUBLIC_URL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.addOptionItem("supress_feed", Boolean.TRUE);
        Log.i(TAG, "fetchMeetRecordingPublicViewUrl(), req={}", req);

        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse json, String requestId) {
                if(json.isRequestSuccess()) {
                    String fileUrl = null;

                    JsonResponseData data = json.getDatas();
                    if(data != null) {
                        fileUrl = data.stringValueWithKey("url");
                    }

                    if(callback != null)
                        callback.onRequestPublicViewUrlSuccess(fileUrl, null, null);
                } else {
                    if(callback != null)
                        callback.onRequestPublicViewUrlFailed(json.getErrorCode(), json.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void changeMemberRole(BinderMember member, int role, final Interactor.Callback<Void> callback) {
        if(member == null)
            throw new IllegalArgumentException("<member> must not be null!");

        JsonRequest req = new JsonRequest("BOARD_UPDATE_USER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(member.getId());
        req.setObjectId(binder.getObjectId());
        req.addDataItem("access_type", role);
        Log.i(TAG, "changeMemberRole(), req={}", req);

        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public void setMemberAsOwner(@NonNull BinderMember member, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("BOARD_SET_OWNER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.addDataItem("boarduser_id", member.getId());
        Log.i(TAG, "setMemberAsOwner(), req={}", req);

        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public void setMemberAsDelegate(@NonNull BinderMember member, boolean asDelegate, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("BOARD_SET_OWNER_DELEGATE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(member.getId());
        req.setObjectId(binder.getObjectId());
        req.addDataItem("is_owner_delegate", asDelegate);
        Log.i(TAG, "setMemberAsDelegate(), req={}", req);

        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public void removeMember(BinderMember binderMember, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("BOARD_EXPEL_USER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.addDataItem("user_id", binderMember.getId());
        Log.i(TAG, "removeMember(), req={}", req);
        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public void removeMember(List<String> memberIds, List<String> teamIds, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("BOARD_EXPEL_USER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        if (memberIds != null && !memberIds.isEmpty())
        req.addDataItem("user_ids", memberIds);
        if (teamIds != null && !teamIds.isEmpty())
            req.addDataItem("team_ids", teamIds);
        Log.i(TAG, "removeMember(), req={}", req);
        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public void renameBinder(String name, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_BOARD");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.addDataItem("name", name != null ? name:"");
        Log.i(TAG, "renameBinder(), req={}", req);
        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public void updateThumbnail(String path, @Nullable String name, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPLOAD_BOARD_COVER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        if(sdk.isSendNotificationOff(binder.getObjectId())) {
            req.setSilent(true);
        }
        req.addDataItem("cover_path", path);
        if (!TextUtils.isEmpty(name)) {
            req.addDataItem("cover_name", name);
        }
        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public void duplicateBinder(@NonNull String newName, final Interactor.Callback<UserBinder> callback) {
        if(binder == null) {
            Log.w(TAG, "duplicateBinder(), no binder object!");
            return;
        }

        if(TextUtils.isEmpty(newName)) {
            Log.w(TAG, "duplicateBinder(), <newName> cannot be empty!");
            return;
        }

        JsonRequest req = new JsonRequest("DUPLICATE_BOARD");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getUserId());
        req.addDataItem("name", newName);
        req.addDataItem("id", binder.getObjectId());
        Log.i(TAG, "duplicateBinder(), req={}", req);
        sdk.sendRequest(req, (resp, err) -> {
            if(resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                UserBinder userBinder = null;
                JsonResponseData data = resp.getDatas();
                if(data != null) {
                    String binderId = data.stringValueWithKey("id");
                    userBinder = new UserBinder();
                    userBinder.setId(binderId);
                    userBinder.setObjectId(sdk.getUserId());
                }
                if(callback != null)
                    callback.onCompleted(userBinder);
            } else {
                if(callback != null)
                    callback.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        });
    }

    @Override
    public void emailPublicViewUrl(List<String> emails, String message, final Interactor.Callback<Void> callback) {
        if(emails == null || emails.isEmpty()) {
            Log.w(TAG, "emailPublicViewUrl(), <emails> cannot be empty!");
            return;
        }

        JsonRequest req = new JsonRequest("EMAIL_PUBLIC_URL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.addDataItem("emails", emails);

        if(!TextUtils.isEmpty(message))
            req.addDataItem("message", message);
        Log.i(TAG, "emailPublicViewUrl(), req={}", req);
        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public void emailPublicViewUrl(BinderResource res, List<String> emails, String message, final Interactor.Callback<Void> callback) {
        if(res == null) {
            Log.w(TAG, "emailPublicViewUrl(), no resource!");
            return;
        }

        if(emails == null || emails.isEmpty()) {
            Log.w(TAG, "emailPublicViewUrl(), <emails> cannot be empty!");
            return;
        }
        JsonRequest req = new JsonRequest("EMAIL_RESOURCE_PUBLIC_URL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.addDataItem("resource_id", res.getId());
        req.addDataItem("emails", emails);

        if(!TextUtils.isEmpty(message))
            req.addDataItem("message", message);
        Log.i(TAG, "emailPublicViewUrl(), req={}", req);
        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public void sendTypingIndication(Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("BOARD_SEND_TYPING_INDICATION");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        Log.i(TAG, "sendTypingIndication(), req={}", req);
        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public void createTags(Map<String, String> tags, Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("BOARD_CREATE_TAG");
        req.setRequestId(UUID.randomUUID().toString());
        if (tags != null) {
            List<JSONObject> newTags = new ArrayList<>();
            Set<Map.Entry<String, String>> entries = tags.entrySet();
            try {
                for (Map.Entry<String, String> entry : entries) {
                    if (entry == null) continue;
                    String name = entry.getKey();
                    String value = entry.getValue();
                    if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(value)) {
                        JSONObject obj = new JSONObject();
                        obj.put("key", name);
                        obj.put("value", value);
                        newTags.add(obj);
                    }
                }
            } catch (JSONException e) {
                Log.w(TAG, "", e);
            }

            if (!newTags.isEmpty()) {
                req.addDataItem("tags", newTags);
            }
        }
        req.setObjectId(binder.getObjectId());
        Log.i(TAG, "createTags(), req={}", req);
        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public void createUniqueTags(Map<String, String> tags, Interactor.Callback<Void> callback) {
        createUniqueTags(tags, false , callback);
    }

    @Override
    public void createUniqueTags(Map<String, String> tags, boolean useKeyAsClientUuid, Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("BOARD_CREATE_OR_UPDATE_TAG");
        req.setRequestId(UUID.randomUUID().toString());
        if (tags != null) {
            List<JSONObject> newTags = new ArrayList<>();
            Set<Map.Entry<String, String>> entries = tags.entrySet();
            try {
                for (Map.Entry<String, String> entry : entries) {
                    if (entry == null) continue;
                    String name = entry.getKey();
                    String value = entry.getValue();
                    if (!TextUtils.isEmpty(name)) {
                        JSONObject obj = new JSONObject();
                        obj.put("key", name);
                        obj.put("value", value);
                        newTags.add(obj);
                    }
                }
            } catch (JSONException e) {
                Log.w(TAG, "", e);
            }

            if (!newTags.isEmpty()) {
                req.addDataItem("tags", newTags);
                req.addDataItem("use_tag_key_as_client_uuid", useKeyAsClientUuid);
            }
        }
        req.setObjectId(binder.getObjectId());
        Log.i(TAG, "createUniqueTags(), req={}", req);
        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public BinderResource getMeetRecordResource() {
        String resId = sdk.getPropertyStringValue(binder.getObjectId(), "", "board_meet_record_resource");
        BinderResource res = null;
        if(!TextUtils.isEmpty(resId)) {
            res = new BinderResource();
            res.setId(resId);
            res.setObjectId(binder.getObjectId());
        }
        return res;
    }

    @Override
    public boolean hasMeetVTTResource() {
        String resId = sdk.getPropertyStringValue(binder.getObjectId(), "", "meet_transcription_vtt_resource");
        return !TextUtils.isEmpty(resId);
    }

    @Override
    public BinderResource getMeetVTTResource() {
        String resId = sdk.getPropertyStringValue(binder.getObjectId(), "", "meet_transcription_vtt_resource");
        BinderResource res = null;
        if(!TextUtils.isEmpty(resId)) {
            res = new BinderResource();
            res.setId(resId);
            res.setObjectId(binder.getObjectId());
        }
        return res;
    }

    @Override
    public BinderResource getMeetSummaryResource() {
        String resId = sdk.getPropertyStringValue(binder.getObjectId(), "", "meet_summary_resource");
        BinderResource res = null;
        if(!TextUtils.isEmpty(resId)) {
            res = new BinderResource();
            res.setId(resId);
            res.setObjectId(binder.getObjectId());
        }
        return res;
    }

    @Override
    public BinderResource getMeetRecordResource(long sequence) {
        // Retrieve the resource id list of this meet.
        List<String> resources = sdk.getPropertyStringArrayValue(binder.getObjectId(), "", "meet_record_all_resources");
        if (resources == null) {
            return null;
        }
        for (String resourceId : resources) {
            // Empty ids are skipped rather than turned into resources.
            if(TextUtils.isEmpty(resourceId)) {
                continue;
            }
            BinderResource resource = new BinderResource();
            resource.setId(resourceId);
            resource.setObjectId(binder.getObjectId());
            // Each candidate is built from its id and the binder's object id before its sequence
            // is compared.
            if (resource.getSequence() == sequence) {
                return resource;
            }
        }
        return null;
    }

    @NonNull
    @Override
    public List<BinderResource> getAllMeetRecordResources() {
        // Retrieve the resource id list of this meet.
        List<BinderResource> results = new ArrayList<>();
        List<String> resources = sdk.getPropertyStringArrayValue(binder.getObjectId(), "", "meet_record_all_resources");
        if (resources == null) {
            return results;
        }
        for (String resourceId : resources) {
            if(TextUtils.isEmpty(resourceId)) {
                continue;
            }
            BinderResource resource = new BinderResource();
            resource.setId(resourceId);
            resource.setObjectId(binder.getObjectId());
            results.add(resource);
        }
        return results;
    }

    @Override
    public void createSignatureFile(@NonNull BinderFile flow, boolean copyAnnotations, @Nullable String toFileName, @Nullable Interactor.Callback<SignatureFile> callback) {
        JsonRequest req = new JsonRequest("CREATE_BOARD_SIGNATURE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.addDataItem("original_file", flow.getId());
        req.addDataItem("copy_annotations", copyAnnotations);
        if (!TextUtils.isEmpty(toFileName)) {
            req.addDataItem("new_file_name", toFileName);
        }
        Log.i(TAG, "createSignatureFile: req={}", req);
        sdk.sendRequest(req, (resp, reqId) -> {
            if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                SignatureFile sigFile = null;
                JsonResponseData data = resp.getDatas();
                if (data != null) {
                    sigFile = new SignatureFile();
                    sigFile.setId(data.stringValueWithKey("signature_id"));
                    sigFile.setObjectId(binder.getObjectId());
                }
                if (callback != null) {
                    callback.onCompleted(sigFile);
                }
            } else if (callback != null) {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        });
    }

    @Override
    public void updateSignatureFile(@NonNull BinderFile sigFile, String name, String orderNumber, boolean signByOrder, Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_BOARD_SIGNATURE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.setItemId(sigFile.getId());
        if (!TextUtils.isEmpty(name)) {
            req.addDataItem("name", name);
        }
        if (!TextUtils.isEmpty(orderNumber)) {
            req.addDataItem("order_number", orderNumber);
        }
        req.addDataItem("sign_by_order", signByOrder);
        Log.i(TAG, "updateSignatureFile: req={}", req);
        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public void deleteSignatureFile(@NonNull BinderFile sigFile, Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("DELETE_BOARD_SIGNATURE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.addDataItem("signature_id", sigFile.getId());
        final long sequence = sigFile.getSequence();
        Log.i(TAG, "deleteSignatureFile: req={}", req);
        sdk.sendRequest(req, (resp, reqId) -> {
            if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                if (callback != null) {
                    callback.onCompleted(null);
                }
                EventBus.getDefault().post(CoreEvent.obtain(binder.getObjectId(), 509, Long.valueOf(sequence)));
            } else if (callback != null) {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        });

    }

    @Override
    public void declineSignatureFile(@NonNull BinderFile sigFile, String message, Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("DECLINE_SIGNATURE_ELEMENTS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(sigFile.getId());
        req.setObjectId(binder.getObjectId());
        if (!TextUtils.isEmpty(message)) {
            req.addDataItem("message", message);
        }
        Log.i(TAG, "declineSignatureFile: req={}", req);
        sdk.sendRequest(req, (resp, reqId) -> {
            if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                if (callback != null) {
                    callback.onCompleted(null);
                }
                EventBus.getDefault().post(CoreEvent.obtain(binder.getObjectId(), 510, Long.valueOf(sigFile.getSequence())));
            } else if (callback != null) {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        });
    }

    @Override
    public void finalizeSignatureFile(@NonNull BinderFile sigFile, Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("START_SIGNATURE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(sigFile.getId());
        req.setObjectId(binder.getObjectId());
        Log.i(TAG, "finalizeSignatureFile: req={}", req);
        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public void submitSignatureFile(@NonNull BinderFile sigFile, @Nullable String jwt, boolean asDraft,Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("SUBMIT_SIGNED_SIGNATURE_ELEMENTS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(sigFile.getId());
        req.setObjectId(binder.getObjectId());
        if (!TextUtils.isEmpty(jwt)) {
            req.addDataItem("jwt", jwt);
        }
        req.addDataItem("is_draft", asDraft);
        // the request carries the jwt, so only the file id is logged
        Log.i(TAG, "submitSignatureFile: fileId={}", sigFile.getId());
        sdk.sendRequest(req, (resp, reqId) -> {
            if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                if (callback != null) {
                    callback.onCompleted(null);
                }
                if (((SignatureFile)sigFile).isFinished()) {
                    EventBus.getDefault().post(CoreEvent.obtain(binder.getObjectId(), 511, Long.valueOf(sigFile.getSequence())));
                }
            } else if (callback != null) {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        });
    }

    @Override
    public void fetchOwnerCap(final Interactor.Callback<Map<String, Object>> callback) {
        if(binder == null) {
            Log.w(TAG, "fetchOwnerCap: no binder object");
            if(callback != null)
                callback.onError(404, "No binder object");
            return;
        }

        String tempOrgId = null;
        BinderMember owner = binder.getOwner();
        if(owner == null || TextUtils.isEmpty(owner.getId())) {
            List<String> orgIdList = new ArrayList<>();
            List<BinderMember> binderMembers = binder.getMembers(true);
            if(binderMembers != null) {

                for(BinderMember member: binderMembers) {
                    String orgId = member.getOrgId();
                    // Mapping null to the empty string lets members without an org count as one
                    // distinct value.
                    if(orgId == null) {
                        orgId = "";
                    }
                    if(!orgIdList.contains(orgId)) {
                        orgIdList.add(orgId);
                    }
                }
            }
            // Any mix of orgs, or no members at all, leaves tempOrgId null.
            if(orgIdList.size() == 1) {
                tempOrgId = orgIdList.get(0);
            }
        } else {
            tempOrgId = owner.getOrgId();
        }
        final String orgId = tempOrgId;
        Log.i(TAG, "fetchOwnerCap: orgId={}", orgId);
        // The owner's org id is used as is, so an owner without an org also ends in the 404
        // branch.
        if(!TextUtils.isEmpty(orgId)) {
            final Map<String, Object> capMap = new HashMap<>();
            String reqId = UUID.randomUUID().toString();
            JsonRequest req = new JsonRequest("GET_ORG_GROUP_CAP");
            req.setRequestId(reqId);
            req.setObjectId(sdk.getUserId());
            req.addDataItem("group_id", orgId);

            Log.i(TAG, "fetchOrgCap: req={}", req);

            sdk.sendRequest(req, (resp, err) -> {
                Log.i(TAG, "onResponse: response={}", resp);
                JsonResponseData data;
                // The callback gets five boolean flags, three BinderMemberPrivileges built from
                // the long privilege values for owner, editor and viewer, and a tags map when one
                // is present. A success reply without group_cap still completes, with an empty
                // map.
                if(resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData capData = resp.getDatas();
                    if(capData != null) {
                        data = capData.dataWithKey("group_cap");
                        if (data != null) {
                            capMap.put("has_branding", data.boolValueWithKey("has_branding"));
                            capMap.put("has_board_owner_delegate", data.boolValueWithKey("has_board_owner_delegate"));
                            capMap.put("is_board_delegate_option_enabled", data.boolValueWithKey("is_board_delegate_option_enabled"));
                            capMap.put("hide_belrazo_logo", data.boolValueWithKey("hide_belrazo_logo"));
                            capMap.put("has_sip", data.boolValueWithKey("has_sip"));

                            capMap.put("board_owner_privileges",
                                    new BinderMemberPrivileges(data.longValueWithKey("board_owner_privileges")));
                            capMap.put("board_editor_privileges",
                                    new BinderMemberPrivileges(data.longValueWithKey("board_editor_privileges")));
                            capMap.put("board_viewer_privileges",
                                    new BinderMemberPrivileges(data.longValueWithKey("board_viewer_privileges")));

                            // tags arrives as a JSON object string. Each key is mapped to
                            // optString of its value, so non-string values become their string
                            // form. A parse failure is logged and leaves tags out, while the other
                            // caps stay.
                            String tagsStr = data.stringValueWithKey("tags");
                            if (!TextUtils.isEmpty(tagsStr)) {
                                try {
                                    Map<String, String> tags = new HashMap<>();
                                    JSONObject jsonTags = new JSONObject(tagsStr);
                                    for (Iterator<?> it = jsonTags.keys(); it.hasNext(); ) {
                                        String key = (String) it.next();
                                        tags.put(key, jsonTags.optString(key));
                                    }
                                    if (!tags.isEmpty()) {
                                        capMap.put("tags", tags);
                                    }
                                } catch (Exception e) {
                                    Log.w(TAG, "", e);
                                }
                            }
                        }
                    }

                    // The same map instance is filled and handed over once per request.
                    if (callback != null)
                        callback.onCompleted(capMap);
                } else {
                    if (callback != null)
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                }
            });
        } else {
            Log.w(TAG, "fetchOwnerCap: no binder owner");
            if(callback != null)
                callback.onError(404, "No binder owner");
        }
    }

    @Override
    public void fetchBots(final Interactor.Callback<List<Bot>> callback) {
        if(binder == null) {
            Log.w(TAG, "fetchBots: no binder object");
            if(callback != null)
                callback.onError(404, "No binder object");
            return;
        }
        JsonRequest req = new JsonRequest("BOARD_GET_BOTS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());

        Log.i(TAG, "fetchBots: req={}", req);

        sdk.sendRequest(req, (resp, err) -> {
            Log.i(TAG, "onResponse: response={}", resp);
            if(resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                List<Bot> results = new ArrayList<>();
                JsonResponseData data = resp.getDatas();
                if(data != null) {
                    List<? extends JsonResponseData> bots = data.datasWithKey("bots");
                    if(bots != null) {
                        Bot bot;
                        for(JsonResponseData botData: bots) {
                            bot = new Bot();
                            bot.setName(botData.stringValueWithKey("name"));
                            bot.setUrl(botData.stringValueWithKey("url"));
                            results.add(bot);
                        }
                    }
                }
                if(callback != null)
                    callback.onCompleted(results);
            } else {
                if (callback != null)
                    callback.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        });
    }

    @Override
    public void fetchFeedStatus(BinderFeed feed, final Interactor.Callback<List<ReadStatus>> callback) {
        if(feed == null) {
            Log.w(TAG, "fetchFeedStatus: no feed object");
            if(callback != null) {
                callback.onError(404, "no feed object");
            }
            return;
        }

        JsonRequest req = new JsonRequest("FEED_GET_READ_STATUS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.setItemId(feed.getId());

        Log.i(TAG, "fetchFeedStatus: req={}", req);

        sdk.sendRequest(req, (resp, err) -> {
            if(resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                List<ReadStatus> results = new ArrayList<>();
                JsonResponseData data = resp.getDatas();
                if(data != null) {
                    List<? extends JsonResponseData> members = data.datasWithKey("members");
                    if (members != null && members.size() > 0) {
                        for (int i = 0; i < members.size(); i++) {
                            BinderMember member = new BinderMember();
                            member.setId(members.get(i).stringValueWithKey("boarduser_id"));
                            member.setObjectId(binder.getObjectId());
                            // The bot check runs on a new BinderMember that has only its id and
                            // object id set.
                            if (!member.isBot()) {
                                ReadStatus status = new ReadStatus();
                                status.member = member;
                                // The timestamp arrives as a string and is parsed with
                                // Long.parseLong; the exact-time flag is read as a boolean.
                                status.timestamp = Long.parseLong(members.get(i).
                                        stringValueWithKey("timestamp"));
                                status.exacttime = members.get(i).
                                        boolValueWithKey("is_exact_time");
                                results.add(status);
                            }
                        }
                    }
                }
                if(callback != null)
                    callback.onCompleted(results);
            } else {
                if (callback != null)
                    callback.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        });
    }

    @Override
    public void fetchEntityBySequence(final String type, long sequence, final Interactor.Callback<EntityBase> callback) {
        JsonRequest request = new JsonRequest("QUERY_OBJECT_BY_SEQUENCE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binder.getObjectId());
        request.addDataItem("type", type);
        request.addDataItem("sequence", sequence);
        request.addDataItem("client_uuid", binder.getObjectId());
        Log.i(TAG, "fetchEntityBySequence: req={}", request);

        sdk.sendRequest(request, (resp, err) -> {
            if(resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                JsonResponseData data = resp.getDatas();
                EntityBase entityBase = null;
                if(data != null) {
                    String entityId =  data.stringValueWithKey("item_id");
                    if(!TextUtils.isEmpty(entityId)) {
                        if("feed".equals(type)) {
                            entityBase = new BinderFeed();
                        } else if("page".equals(type)) {
                            entityBase = new BinderPage();
                        } else if("todo".equals(type)) {
                            String todoType = sdk.getPropertyStringValue(binder.getObjectId(), entityId, "todo_type");
                            entityBase = TodoFactory.newTodo(todoType);
                        } else if("flow".equals(type)) {
                            entityBase = new BinderFlow();
                        } else if("file".equals(type)) {
                            entityBase = new BinderFile();
                        } else if ("signature".equals(type)) {
                            entityBase = new SignatureFile();
                        } else if("transaction".equals(type)) {
                            entityBase = new BinderTransaction();
                        }
                        if(entityBase != null) {
                            entityBase.setId(entityId);
                            entityBase.setObjectId(binder.getObjectId());
                        }
                    }
                }
                if(callback != null)
                    callback.onCompleted(entityBase);
            } else {
                if(callback != null)
                    callback.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        });
    }

    @Override
    public void createTodo(String title, String body, List<String> emails, final Interactor.Callback<BinderFlow> callback) {
        if(TextUtils.isEmpty(title))
            throw new IllegalArgumentException("<title> must not be empty");

        JsonRequest request = new JsonRequest("PURE_FLOW_REQUEST_CREATE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binder.getObjectId());
        request.addDataItem("name", title);
        if(!TextUtils.isEmpty(body))
            request.addDataItem("note", body);
        if(emails != null && !emails.isEmpty())
            request.addDataItem("mentioned_user_ids", emails);
        Log.i(TAG, "createTodo(), req={}", request);
        sdk.sendRequest(request, (resp, err) -> {
            if(resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                BinderFlow flow = null;
                JsonResponseData data = resp.getDatas();
                if(data != null) {
                    String flowId = data.stringValueWithKey("flow_id");
                    flow = new BinderFlow();
                    flow.setId(flowId);
                    flow.setObjectId(binder.getObjectId());
                }
                if(callback != null)
                    callback.onCompleted(flow);
            } else {
                if(callback != null)
                    callback.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        });
    }

    @Override
    public void copyTodo(BinderFlow todo, UserBinder destBinder, final Interactor.Callback<Void> callback) {
        if(destBinder == null) {
            Log.w(TAG, "copyTodo(), <destBinder> cannot be null");
            return;
        }

        JsonRequest req = new JsonRequest("BOARD_REQUEST_COPY_FLOW");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.addDataItem("flow_id", todo.getId());
        req.addDataItem("to_board_id", destBinder.getBinderId());
        Log.i(TAG, "copyTodo(), req={}", req);

        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public void decryptFile(BinderFile file, String password, final Interactor.Callback<Void> callback) {
        if(file == null) {
            Log.w(TAG, "decryptFile: no file!");
            if(callback != null)
                callback.onError(404, "no file object.");
            return;
        }

        JsonRequest req = new JsonRequest("BOARD_REQUEST_UPDATE_RESOURCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.setItemId(file.getId());
        if(!TextUtils.isEmpty(password)) {
            req.addDataItem("hashed_password", new String(Base64.encode(
                    password.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT), StandardCharsets.UTF_8));
        }
        // the request carries the password, so only the file id is logged
        Log.i(TAG, "decryptFile(), fileId={}", file.getId());
        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public boolean isOwnerDelegateEnabled() {
        return sdk.getPropertyBoolValue(binder.getObjectId(), "", "is_owner_delegate_enabled");
    }

    @Override
    public void setOwnerDelegateEnabled(boolean enable, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("BOARD_SET_OWNER_DELEGATE_OPTION");
        req.setRequestId(UUID.randomUUID().toString());
        req.addDataItem("is_owner_delegate_enabled", enable);
        req.setObjectId(binder.getObjectId());
        Log.i(TAG, "setOwnerDelegateEnabled(), req={}", req);

        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public @NonNull List<BinderMember> retrieveDeletedUsers() {
        return binder.getDeletedUsers();
    }

    @Override
    public void updateACDRequest(int status, @Nullable String acdRequestName, @Nullable String acdRequestDescription, boolean generateSessionEndFeed, @Nullable Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("ACD_SR_UPDATE_REQUEST");
        req.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(acdRequestName))
            req.addDataItem("name", acdRequestName);
        if (!TextUtils.isEmpty(acdRequestDescription))
            req.addDataItem("description", acdRequestDescription);
        if (generateSessionEndFeed)
            req.addDataItem("generate_session_end_feed", Boolean.TRUE);
        req.addDataItem("status", status);
        req.addDataItem("board_id", binder.getObjectId());
        Log.i(TAG, "updateACDRequest(), req={}", req);
        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public void addBotToACD(@Nullable Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("ACD_SR_ADD_BOT");
        req.setRequestId(UUID.randomUUID().toString());
        req.addDataItem("board_id", binder.getObjectId());
        Log.i(TAG, "addBotToACD req={}", req);
        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public void deleteTodo(BinderFlow todo, final Interactor.Callback<Void> callback) {
        if(todo == null) {
            Log.w(TAG, "deleteTodo: cannot delete null to-do!");
            if(callback != null)
                callback.onError(404, "no to-do object");
            return;
        }

        JsonRequest req = new JsonRequest("PURE_FLOW_REQUEST_DELETE");
        req.setRequestId(UUID.randomUUID().toString());
        req.addDataItem("item_id", todo.getId());
        req.setObjectId(binder.getObjectId());
        final long sequence = todo.getSequence();

        Log.i(TAG, "deleteTodo(), req={}", req);
        sdk.sendRequest(req, (resp, requestId) -> {
            if(resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                if(callback != null) {
                    callback.onCompleted(null);
                }
                EventBus.getDefault().post(CoreEvent.obtain(binder.getObjectId(), 512, Long.valueOf(sequence)));
            } else {
                if(callback != null)
                    callback.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        });
    }

    @Override
    public void fetchFlow(EntityBase entityBase, Interactor.Callback<BinderFlow> callback) {
        fetchFlow(entityBase, 0, callback);
    }

    @Override
    public void fetchFlow(EntityBase entityBase, int baseObjectType, Interactor.Callback<BinderFlow> callback) {
        Log.i(TAG, "fetchFlow: entity={}", entityBase);
        if(entityBase == null) {
            Log.i(TAG, "fetchFlow: entity is null");
            return;
        }
        JsonRequest req = new JsonRequest("GET_FLOW_FROM_ITEMOBJECT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.addDataItem("item_id", entityBase.getId());
        // Zero means no type, so only a non-zero value is sent.
        if (baseObjectType != 0) {
            req.addDataItem("base_object_type", baseObjectType);
        }
        sdk.sendRequest(req, (resp, requestId) -> {
            Log.i(TAG, "fetchFlow: response={}", resp);
            if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                BinderFlow flow = null;
                JsonResponseData data = resp.getDatas();
                if (data != null) {
                    String flowId = data.stringValueWithKey("flow_id");
                    if (!TextUtils.isEmpty(flowId)) {
                        flow = new BinderFlow();
                        flow.setId(flowId);
                        flow.setObjectId(binder.getObjectId());
                    }
                }
                if (callback != null) {
                    callback.onCompleted(flow);
                }
            } else {
                if (callback != null) {
                    callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void reorderSignees(@NonNull List<BinderSignee> signees, @NonNull BinderFile file, Interactor.Callback<Void> callback) {
        if (signees.isEmpty()) {
            Log.w(TAG, "reorderSignees: <signees> cannot be empty!");
            return;
        }

        JsonRequest req = new JsonRequest("REORDER_SIGNATURE_SIGNEE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(file.getId());
        req.setObjectId(binder.getObjectId());
        List<String> signeeIds = new ArrayList<>();
        for (BinderSignee signee : signees) {
            signeeIds.add(signee.getId());
        }
        req.addDataItem("signees", signeeIds);
        Log.i(TAG, "reorderSignees: req={}", req);
        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public void setFeedUnread(BinderFeed feed, Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("SET_FEED_UNREAD");
        req.setRequestId(UUID.randomUUID().toString());
        req.setType("SET_FEED_UNREAD");
        req.addDataItem("feed_sequence", feed.getSequence());
        req.setObjectId(binder.getObjectId());
        Log.i(TAG, "setFeedUnread(), req={}", req);
        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public void retrieveMembersRSVPStatus(@Nullable UserBinder userBinder ,@NonNull List<String> userIds, boolean ignoreDismiss, @NonNull Interactor.Callback<Map<String, Integer>> callback) {
        JsonRequest req = new JsonRequest("QUERY_RSVP_STATUS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.addDataItem("ignore_dismiss", ignoreDismiss);
        req.addDataItem("user_ids", userIds);
        // userboard_id is added only when a user binder is given.
        if (userBinder != null) {
            req.addDataItem("userboard_id", userBinder.getId());
        }
        Log.d(TAG, "retrieveMembersRSVPStatus(), req={}", req);
        sdk.sendRequest(req, (resp, err) -> {
            Log.d(TAG, "retrieveMembersRSVPStatus(), resp={}", resp);
            if (!resp.isRequestSuccess()) {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                return;
            }

            JsonResponseData data = resp.getDatas();
            if (data == null) {
                callback.onCompleted(Collections.emptyMap());
                return;
            }

            List<? extends JsonResponseData> rsvps = data.datasWithKey("rsvps");
            if (rsvps == null) {
                callback.onCompleted(Collections.emptyMap());
                return;
            }
            // ArrayMap is sized to the reply, which keeps the map small for short lists.
            Map<String, Integer> statusMap = new ArrayMap<>(rsvps.size());
            for (JsonResponseData rsvp : rsvps) {
                String userId = rsvp.stringValueWithKey("user_id");
                int status = rsvp.intValueWithKey("rsvp_status");
                statusMap.put(userId, status);
            }
            callback.onCompleted(statusMap);
        });
    }

    /******************************  Team of Binder **************************************/

    @Override
    public void retrieveTeams(Interactor.Callback<List<BinderMember>> callback) {
        if(binder == null) {
            Log.w(TAG, "retrieveTeams(), <mBinder> cannot be null!");
            return;
        }

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());

        req.addDataItem("property", "teams");
        Log.i(TAG, "retrieveTeams(), req={}", req);

        sdk.sendRequest(req, (resp, err) -> handleTeamsResponse(resp, callback));
    }

    @Override
    public void subscribeTeams(final Interactor.Callback<List<BinderMember>> callback) {
        unsubscribeTeams();
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        teamsSubscribeId = UUID.randomUUID().toString();
        sdk.registerSubscribeListener(teamsSubscribeId,
                new MxBinderSdk.OnSubscribeListener() {
                    @Override
                    public void onResponse(JsonResponse json, String requestId) {
                        handleTeamsUpdate(json);
                    }

                    @Override
                    public void onExecute(JsonResponse json, String requestId) {
                        handleTeamsResponse(json, callback);
                    }
                });

        req.setRequestId(teamsSubscribeId);
        req.setObjectId(binder.getObjectId());
        req.setSubscribe(true);
        req.addDataItem("property", "teams");
        Log.i(TAG, "subscribeTeams(), req={}", req);

        sdk.sendLongRequest(req);
    }

    @Override
    public void setOnBinderTeamsCallback(OnBinderTeamCallback callback) {
        this.teamCallback = callback;
    }

    @Override
    public void reassignActions(@Nullable String fromUserId, @Nullable String toUserId, @Nullable String fromTeamId, @Nullable String toTeamId, @Nullable Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("TRANSFER_ACTIONS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        if (!TextUtils.isEmpty(fromUserId)) {
            req.addDataItem("from_user", fromUserId);
        } else if (!TextUtils.isEmpty(fromTeamId)) {
            req.addDataItem("from_team", fromTeamId);
        }
        if (!TextUtils.isEmpty(toUserId)) {
            req.addDataItem("to_user", toUserId);
        } else if (!TextUtils.isEmpty(toTeamId)) {
            req.addDataItem("to_team", toTeamId);
        }
        Log.d(TAG, "reassignActions(), req={}", req);
        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public void resendInvitation(String memberId, String type, final Interactor.Callback<Void> callback) {
        Log.i(TAG, "resendInvitation()");
        String requestId = UUID.randomUUID().toString();

        JsonRequest req = new JsonRequest("RESEND_INVITATION_EMAIL_SMS");
        req.setRequestId(requestId);
        req.setObjectId(binder.getObjectId());
        req.addDataItem("user_id", memberId);
        req.addDataItem("type", type);

        Log.i(TAG, "resendInvitation(), request={}", req);
        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public void resendInvitation(List<String> memberIds, String type, final Interactor.Callback<Void> callback) {
        Log.i(TAG, "resendInvitation()");
        String requestId = UUID.randomUUID().toString();

        JsonRequest req = new JsonRequest("RESEND_INVITATION_EMAIL_SMS");
        req.setRequestId(requestId);
        req.setObjectId(binder.getObjectId());
        req.addDataItem("user_ids", memberIds);
        req.addDataItem("type", type);

        Log.i(TAG, "resendInvitation(), request={}", req);
        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public void updateDismissedTime(long dismissedTime, @Nullable Interactor.Callback<Void> callback) {
        JsonRequest request = new JsonRequest("DISMISS_MEET");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(sdk.getUserId());
        request.addDataItem("board_id", binder.getBinderId());
        request.addDataItem("dismissed_time", dismissedTime);
        Log.d(TAG, "updateDismissedTime(), request={}", request);

        sdk.sendRequest(request, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public void updateWorkflowOutgoing(BinderWorkflow binderWorkflow, JSONArray steps, Interactor.Callback<Void> callback) {
        Log.i(TAG, "updateWorkflowOutgoing()");
        String requestId = UUID.randomUUID().toString();

        JsonRequest req = new JsonRequest("UPDATE_WORKFLOW_STEP_OUTGOING");
        req.setRequestId(requestId);
        req.setObjectId(binder.getObjectId());
        req.setItemId(binderWorkflow.getId());
        req.addDataItem("steps", steps);

        Log.i(TAG, "updateWorkflowOutgoing(), request={}", req);
        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public void renewWorkspaceId(@Nullable String leadTransferEmail, @Nullable Interactor.Callback<String> callback) {
        JsonRequest request = new JsonRequest("RENEW_WORKSPACE_ID");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binder.getObjectId());
        if (!TextUtils.isEmpty(leadTransferEmail)) {
            request.addDataItem("url", leadTransferEmail);
        }
        Log.d(TAG, "renewWorkspaceId, req={}", request);
        sdk.sendRequest(request, (response, err) -> {
            Log.d(TAG, "renewWorkspaceId, resp={}", response);
            // Without a callback the reply is only logged.
            if (callback == null) {
                return;
            }
            if (!response.isRequestSuccess()) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
                return;
            }

            JsonResponseData data = response.getDatas();
            String workspaceId = null;
            if (data != null) {
                workspaceId = data.stringValueWithKey("workspace_id");
            }
            callback.onCompleted(workspaceId);
        });
    }

    @Override
    public void resetInviteCode(@Nullable Interactor.Callback<String> callback) {
        JsonRequest request = new JsonRequest("RESET_INVITE_CODE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binder.getObjectId());
        Log.d(TAG, "resetInviteCode, req={}", request);
        sdk.sendRequest(request, (response, err) -> {
            Log.d(TAG, "resetInviteCode, resp={}", response);
            if (callback == null) {
                return;
            }
            if (!response.isRequestSuccess()) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
                return;
            }

            JsonResponseData data = response.getDatas();
            String inviteCode = null;
            if (data != null) {
                inviteCode = data.stringValueWithKey("invite_code");
            }
            callback.onCompleted(inviteCode);
        });
    }

    @Override
    public void createWorkflow(@Nullable String name, @Nullable String description, @Nullable Interactor.Callback<BinderWorkflow> callback) {
        Log.d(TAG, "createWorkflow: name={}, description={}", name, description);
        JsonRequest request = new JsonRequest("CREATE_WORKFLOW");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binder.getObjectId());
        if (!TextUtils.isEmpty(name)) {
            request.addDataItem("name", name);
        }
        if (!TextUtils.isEmpty(description)) {
            request.addDataItem("description", description);
        }
        // process_in_parallel and supress_feed are always true
        request.addDataItem("process_in_parallel", Boolean.TRUE);
        request.addOptionItem("supress_feed", Boolean.TRUE);
        Log.d(TAG, "createWorkflow, req={}", request);
        sdk.sendRequest(request, (response, err) -> {
            Log.d(TAG, "createWorkflow, resp={}", response);
            if (callback == null) {
                return;
            }
            if (!response.isRequestSuccess()) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
                return;
            }
            callback.onCompleted(binder.getLastWorkflow());
        });
    }

    @Override
    public void createViewToken(boolean isShareToken, boolean share, @Nullable Interactor.Callback<BinderViewToken> callback) {
        JsonRequest request = new JsonRequest("CREATE_BOARD_VIEW_TOKEN");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binder.getObjectId());
        request.addDataItem("is_share_token", isShareToken);
        request.addDataItem("member_only", share);
        request.addOptionItem("supress_feed", Boolean.TRUE);
        Log.d(TAG, "createViewToken(), req={}", request);
        sdk.sendRequest(request, (response, err) -> {
            Log.d(TAG, "createViewToken(), resp={}", response);
            if (callback == null) {
                return;
            }
            if (!response.isRequestSuccess()) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
                return;
            }

            JsonResponseData data = response.getDatas();
            String binderViewTokenId = null;
            if (data != null) {
                binderViewTokenId = data.stringValueWithKey("view_token_item_id");
            }
            // A success reply without view_token_item_id is turned into error 404 for the callback
            // rather than completing with null.
            if (TextUtils.isEmpty(binderViewTokenId)) {
                callback.onError(404, "object not found");
                return;
            }
            BinderViewToken token = new BinderViewToken(binder.getObjectId(), binderViewTokenId);
            callback.onCompleted(token);
        });
    }

    @Override
    public void updateViewToken(@NonNull List<String> viewTokenIds, boolean share, @Nullable Interactor.Callback<Void> callback) {
        JsonRequest request = new JsonRequest("UPDATE_BOARD_VIEW_TOKEN");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binder.getObjectId());
        request.addDataItem("view_token_item_ids", viewTokenIds);
        request.addDataItem("member_only", share);
        request.addOptionItem("supress_feed", Boolean.TRUE);
        Log.d(TAG, "updateViewToken(), req={}", request);
        sdk.sendRequest(request, ResponseUtils.responseWithNull(callback));
    }

    @NonNull
    @Override
    public List<BinderViewToken> retrieveViewTokens() {
        List<BinderViewToken> binderViewTokens = new ArrayList<>();
        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binder.getObjectId());
        request.addDataItem("property", "view_tokens");
        Log.d(TAG, "retrieveViewTokens(), req={}", request);
        sdk.sendRequest(request, (response, err) -> {
            Log.d(TAG, "retrieveViewTokens(), resp={}", response);
            if (response.isRequestSuccess()) {
                binderViewTokens.addAll(parseViewTokensResponse(response, binder.getObjectId()));
            }
        });
        return binderViewTokens;
    }

    @NonNull
    @Override
    public List<BinderMember> retrieveRequestingUsers() {
        List<BinderMember> members = new ArrayList<>();
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.addDataItem("property", "requesting_users");
        Log.d(TAG, "retrieveRequestingUsers(), req={}", req);
        sdk.sendRequest(req, (resp, err) -> {
            Log.d(TAG, "retrieveRequestingUsers(), resp={}", resp);
            if (resp.isRequestSuccess()) {
                members.addAll(parseRequestingUsersResponse(resp, binder.getObjectId()));
            }
        });
        return members;
    }

    @Override
    public void subscribeRequestingUsers(@NonNull MXObjectsListener2<BinderMember> listener) {
        if (!TextUtils.isEmpty(requestingUsersSubscribeId)) {
            if (requestingUsersListeners.add(listener)) {
                listener.onInit(retrieveRequestingUsers());
            }
            return;
        }
        // The listener is added before the request is sent, so it is in the set for the first
        // delta.
        requestingUsersListeners.add(listener);
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        requestingUsersSubscribeId = UUID.randomUUID().toString();
        sdk.registerSubscribeListener(requestingUsersSubscribeId,
                new MxBinderSdk.OnSubscribeListener() {
                    @Override
                    public void onResponse(JsonResponse resp, String requestId) {
                        Log.d(TAG, "subscribeRequestingUsers(), resp={}", resp);
                        // An unsuccessful or empty push is dropped without telling any listener.
                        if (resp == null || !resp.isRequestSuccess()) {
                            return;
                        }
                        JsonResponseData data = resp.getDatas();
                        if (data == null) {
                            return;
                        }
                        List<? extends JsonResponseData> requestingUsers = data.datasWithKey("requesting_users");
                        if (CollectionUtil.isEmpty(requestingUsers)) {
                            return;
                        }
                        List<BinderMember> added = new ArrayList<>();
                        List<BinderMember> updated = new ArrayList<>();
                        List<BinderMember> deleted = new ArrayList<>();
                        for (JsonResponseData requestingUser : requestingUsers) {
                            String id = requestingUser.stringValueWithKey("id");
                            // Each delta entry becomes a new BinderMember; no cache is kept for
                            // requesting users.
                            BinderMember item = new BinderMember(binder.getObjectId(), id);
                            String operation = requestingUser.stringValueWithKey("operation");
                            if ("ADD".equals(operation)) {
                                added.add(item);
                            } else if ("UPDATE".equals(operation)) {
                                updated.add(item);
                            } else if ("DELETE".equals(operation)) {
                                deleted.add(item);
                            }
                        }
                        // Each listener gets its own copy of each list, so a listener that changes
                        // its list does not change what the next listener sees.
                        for (MXObjectsListener2<BinderMember> listener : requestingUsersListeners) {
                            if (!added.isEmpty()) {
                                listener.onCreated(new ArrayList<>(added));
                            }
                            if (!updated.isEmpty()) {
                                listener.onUpdated(new ArrayList<>(updated));
                            }
                            if (!deleted.isEmpty()) {
                                listener.onDeleted(new ArrayList<>(deleted));
                            }
                        }
                    }

                    @Override
                    public void onExecute(JsonResponse resp, String requestId) {
                        Log.d(TAG, "subscribeRequestingUsers(), exe resp={}", resp);
                        if (resp == null) {
                            return;
                        }
                        if (resp.isRequestSuccess()) {
                            // The onInit list here is parsed from the first reply, not fetched
                            // again.
                            listener.onInit(parseRequestingUsersResponse(resp, binder.getObjectId()));
                        }
                    }
                });
        req.setRequestId(requestingUsersSubscribeId);
        req.setObjectId(binder.getObjectId());
        req.setSubscribe(true);
        req.addDataItem("property", "requesting_users");
        Log.d(TAG, "subscribeRequestingUsers(), req={}", req);
        sdk.sendLongRequest(req);
    }

    @Override
    public void unsubscribeRequestingUsers(@NonNull MXObjectsListener2<BinderMember> listener) {
        requestingUsersListeners.remove(listener);
        // Removing an unknown listener still runs this check, so it can end an empty subscription.
        if (requestingUsersListeners.isEmpty()) {
            unsubscribeRequestingUserList();
        }
    }

    @Override
    public void inviteRequestingUser(@NonNull BinderMember member, boolean asClient, @Nullable Interactor.Callback<BizGroupMember> callback) {
        JsonRequest request = new JsonRequest("INVITE_REQUESTING_USER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binder.getObjectId());
        request.addDataItem("requesting_user_item_id", member.getId());
        request.addDataItem("invite_as_client", asClient);
        // supress_feed is always true
        request.addDataItem("supress_feed", Boolean.TRUE);
        Log.d(TAG, "inviteRequestingUser(), req={}", request);
        sdk.sendRequest(request, (response, err) -> {
            Log.d(TAG, "inviteRequestingUser(), resp={}", response);
            if (callback == null) {
                return;
            }
            if (!response.isRequestSuccess()) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
                return;
            }
            String orgId = MyProfileInteractorImpl.getInstance().getOrgId();
            String groupUserItemId = null;
            JsonResponseData data = response.getDatas();
            if (data != null) {
                groupUserItemId = data.stringValueWithKey("group_user_item_id");
            }
            // A missing group_user_item_id becomes error 404 rather than a member with a null id.
            if (groupUserItemId == null) {
                callback.onError(404, "object not found");
                return;
            }
            BizGroupMember groupMember = new BizGroupMember(orgId, groupUserItemId);
            callback.onCompleted(groupMember);
        });
    }

    @Override
    public void updateProperties(List<BinderProperty> properties, @Nullable Interactor.Callback<Void> callback) {
        JsonRequest request = new JsonRequest("UPDATE_PROPERTIES");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binder.getObjectId());
        JSONArray array = new JSONArray();
        try {
            if (properties != null && !properties.isEmpty()) {
                for (BinderProperty property : properties) {
                    JSONObject obj = new JSONObject();
                    obj.put("group_sequence", property.getGroupPropSequence());
                    obj.put("value", property.getValue());
                    array.put(obj);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "updateProperties: {}", e.getMessage());
        }
        if (array.length() > 0) {
            request.addDataItem("properties", array);
        }
        Log.d(TAG, "updateProperties: req={}", request);
        sdk.sendRequest(request, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public void updateRequestingUserStatus(@NonNull BinderMember member, int status, boolean supressFeed, @Nullable Interactor.Callback<Void> callback) {
        JsonRequest request = new JsonRequest("UPDATE_REQUESTING_USER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binder.getObjectId());
        request.addDataItem("requesting_user_item_id", member.getId());
        request.addDataItem("requesting_user_status", status);
        request.addOptionItem("supress_feed", supressFeed);
        Log.d(TAG, "updateRequestingUserStatus(), req={}", request);
        sdk.sendRequest(request, ResponseUtils.responseWithNull(callback));
    }

    /**
     * Same delta rules as the tag handler, applied to teamsById and reported to teamCallback in
     * the order created, updated, deleted.
     */
    private void handleTeamsUpdate(JsonResponse resp) {
        if (resp == null) {
            Log.w(TAG, "handleTeamsUpdate(), no response");
            return;
        }
        if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {

            List<BinderMember> added = new ArrayList<>();
            List<BinderMember> updated = new ArrayList<>();
            List<BinderMember> deleted = new ArrayList<>();

            JsonResponseData data = resp.getDatas();
            List<? extends JsonResponseData> teams = data.datasWithKey("teams");
            if(teams != null) {
                for (JsonResponseData team : teams) {
                    String teamId = team.stringValueWithKey("id");
                    String operation = team.stringValueWithKey("operation");
                    if("ADD".equals(operation)) {
                        BinderMember teamObj = teamsById.get(teamId);
                        if(teamObj == null) {
                            teamObj = new BinderMember(binder.getObjectId(), teamId);
                            teamsById.put(teamId, teamObj);
                        }
                        added.add(teamObj);
                    } else if("UPDATE".equals(operation)) {
                        BinderMember teamObj = teamsById.get(teamId);
                        if(teamObj != null) {
                            updated.add(teamObj);
                        }
                    } else if("DELETE".equals(operation)) {
                        BinderMember teamObj = teamsById.remove(teamId);
                        if(teamObj != null) {
                            deleted.add(teamObj);
                        }
                    }
                }
            }
            if(teamCallback != null) {
                if(!added.isEmpty()) {
                    teamCallback.onBinderTeamsCreated(added);
                }

                if(!updated.isEmpty()) {
                    teamCallback.onBinderTeamsUpdated(updated);
                }

                if(!deleted.isEmpty()) {
                    teamCallback.onBinderTeamsDeleted(deleted);
                }
            }
        }
    }

    /**
     * Clears teamsById before refilling, so the callback gets exactly the teams of this reply, in
     * HashMap order.
     */
    private void handleTeamsResponse(JsonResponse resp, Interactor.Callback<List<BinderMember>> callback) {
        if (resp == null) {
            Log.w(TAG, "handleTeamsResponse(), no response");
            return;
        }
        if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData data = resp.getDatas();
            List<? extends JsonResponseData> teams = data.datasWithKey("teams");
            teamsById.clear();
            if(teams != null) {
                for (JsonResponseData team : teams) {
                    String teamId = team.stringValueWithKey("id");
                    // The lookup before put only matters when a reply lists the same id twice; the
                    // first object is then kept.
                    BinderMember teamObj = teamsById.get(teamId);
                    if(teamObj == null) {
                        teamObj = new BinderMember(binder.getObjectId(), teamId);
                        teamsById.put(teamId, teamObj);
                    }
                }
            }
            if(callback != null)
                callback.onCompleted(new ArrayList<BinderMember>(teamsById.values()));
        } else {
            if(callback != null)
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
        }
    }

    /**
     * Pure parsing: one BinderMember per users entry, with no cache and no filter. An empty list
     * is returned when data or users is missing.
     */
    private static Collection<BinderMember> parseMembersResponse(@NonNull JsonResponse json, @NonNull String binderId) {

        JsonResponseData data = json.getDatas();
        if (data == null) {
            return Collections.emptyList();
        }
        List<? extends JsonResponseData> users = data.datasWithKey("users");
        if (users == null) {
            return Collections.emptyList();
        }
        Collection<BinderMember> members = new ArrayList<>(users.size());
        for(JsonResponseData user: users) {
            String userId = user.stringValueWithKey("id");
            BinderMember member = new BinderMember(binderId, userId);
            members.add(member);
        }

        return members;
    }

    /**
     * Same shape as the other parse helpers, keyed by view_tokens; it is public and static.
     */
    public static Collection<BinderViewToken> parseViewTokensResponse(@NonNull JsonResponse json, @NonNull String binderId) {

        JsonResponseData data = json.getDatas();
        if (data == null) {
            return Collections.emptyList();
        }
        List<? extends JsonResponseData> viewTokens = data.datasWithKey("view_tokens");
        if (viewTokens == null) {
            return Collections.emptyList();
        }
        Collection<BinderViewToken> tokens = new ArrayList<>(viewTokens.size());
        for (JsonResponseData viewToken : viewTokens) {
            String tokenId = viewToken.stringValueWithKey("id");
            BinderViewToken token = new BinderViewToken(binderId, tokenId);
            tokens.add(token);
        }

        return tokens;
    }

    /**
     * One BinderMember per requesting_users entry; an empty list is returned when data or the key
     * is missing.
     */
    private static Collection<BinderMember> parseRequestingUsersResponse(@NonNull JsonResponse resp, @NonNull String binderId) {
        JsonResponseData data = resp.getDatas();
        if (data == null) {
            return Collections.emptyList();
        }
        List<? extends JsonResponseData> requestingUsers = data.datasWithKey("requesting_users");
        if (requestingUsers == null) {
            return Collections.emptyList();
        }
        Collection<BinderMember> members = new ArrayList<>(requestingUsers.size());
        for (JsonResponseData requestingUser : requestingUsers) {
            String memberId = requestingUser.stringValueWithKey("id");
            BinderMember member = new BinderMember(binderId, memberId);
            members.add(member);
        }
        return members;
    }

    /**
     * One BinderTag per tags entry, without touching tagsById.
     */
    private static Collection<BinderTag> parseTagsResponse(@NonNull JsonResponse resp, @NonNull String binderId) {
        JsonResponseData data = resp.getDatas();
        if (data == null) {
            return Collections.emptyList();
        }
        List<? extends JsonResponseData> tags = data.datasWithKey("tags");
        if (tags == null) {
            return Collections.emptyList();
        }
        Collection<BinderTag> items = new ArrayList<>(tags.size());
        for (JsonResponseData tag : tags) {
            String tagId = tag.stringValueWithKey("id");
            BinderTag tagObj = new BinderTag();
            tagObj.setId(tagId);
            tagObj.setObjectId(binderId);
            items.add(tagObj);
        }
        return items;
    }

    /**
     * Sends SUBSCRIBE_BOARD as a long request. A binder reached through a temporary view token
     * skips the subscription and reports onBinderLoadSuccess(true) at once; load's callback is
     * then not called. The listener is registered only when no subscription id exists, so a second
     * load reuses the first id and listener, and that listener keeps the callback from the first
     * call.
     */
    private void subscribeBinder(String domain, String accessToken, final Interactor.Callback<Constants.BinderState> callback) {
        if(binder == null) {
            Log.w(TAG, "subscribe: <mBinder> cannot be null!");
            return;
        }

        // The view-token path sends no request and does not change binderState.
        if(binder.isTempBinderAccessByViewToken()) {
            if(binderCallback != null)
                binderCallback.onBinderLoadSuccess(true);
            return;
        }

        if (TextUtils.isEmpty(binderSubscribeId)) {
            binderSubscribeId = UUID.randomUUID().toString();
            sdk.registerSubscribeListener(binderSubscribeId,
                    new MxBinderSdk.OnSubscribeListener() {
                        @Override
                        public void onResponse(JsonResponse json, String requestId) {
                            onSubscribeResponse(json, callback);
                        }

                        @Override
                        public void onExecute(JsonResponse json, String requestId) {
                            onSubscribeResponse(json, callback);
                        }
                    });
        }

        JsonRequest req = new JsonRequest("SUBSCRIBE_BOARD");
        req.setObjectId(binder.getObjectId());
        req.setRequestId(binderSubscribeId);

        req.setSubscribe(true);
        // The access token is sent as data and the domain as an option, each only when non-empty.
        if(!TextUtils.isEmpty(accessToken)) {
            req.addDataItem("access_token", accessToken);
        }

        if(!TextUtils.isEmpty(domain)) {
            req.addOptionItem("domain", domain);
        }

        // the request may carry an access token, so only the binder id is logged
        Log.i(TAG, "subscribe(), binderId={}", binder.getObjectId());
        sdk.sendLongRequest(req);

        // Incremented on every call that gets this far, including repeat loads that reuse the same
        // subscription id.
        subscribeCount++;
        Log.i(TAG, "subscribe(), mSubscribeCount={}", subscribeCount);
    }

    /**
     * Sends UNSUBSCRIBE_BOARD with no response listener, then drops the local listener and id. It
     * does nothing when no binder subscription is active, so a second call is a no-op.
     */
    private void unsubscribe() {
        if(!TextUtils.isEmpty(binderSubscribeId)) {
            JsonRequest req = new JsonRequest("UNSUBSCRIBE_BOARD");
            req.setObjectId(binder.getObjectId());
            req.setRequestId(binderSubscribeId);
            sdk.sendRequest(req, null);

            Log.i(TAG, "cleanup(), mBinderSubscribeRequestId={}", binderSubscribeId);
            sdk.unregisterSubscribeListener(binderSubscribeId);
            binderSubscribeId = null;

            // Decremented once per live subscription, however many SUBSCRIBE_BOARD requests were
            // sent under it.
            subscribeCount--;
            Log.i(TAG, "unsubscribe(), mSubscribeCount={}", subscribeCount);
        }
    }

    /**
     * Only drops the SDK listener and id. The listener set is kept, so listeners added before
     * cleanup still receive deltas from a later subscription.
     */
    private void unsubscribeRequestingUserList() {
        if (!TextUtils.isEmpty(requestingUsersSubscribeId)) {
            sdk.unregisterSubscribeListener(requestingUsersSubscribeId);
            requestingUsersSubscribeId = null;
            Log.d(TAG, "unsubscribeRequestingUsers, unsubscribed");
        }
    }


    /**
     * Like the other helpers below, this only unregisters the listener; no request tells the
     * server to stop.
     */
    private void unsubscribeMembers() {
        if(!TextUtils.isEmpty(membersSubscribeId)) {
            sdk.unregisterSubscribeListener(membersSubscribeId);
            membersSubscribeId = null;
        }
    }

    private void unsubscribeWaitingUsers() {
        if (!TextUtils.isEmpty(waitingUsersSubscribeId)) {
            sdk.unregisterSubscribeListener(waitingUsersSubscribeId);
            waitingUsersSubscribeId = null;
        }
    }

    private void unsubscribeTransactions() {
        if(!TextUtils.isEmpty(transactionsSubscribeId)) {
            sdk.unregisterSubscribeListener(transactionsSubscribeId);
            transactionsSubscribeId = null;
        }
    }

    private void unsubscribeWorkflows() {
        Log.d(TAG, "unsubscribeWorkflowListener: ");
        if(!TextUtils.isEmpty(workflowSubscribeId)) {
            sdk.unregisterSubscribeListener(workflowSubscribeId);
            workflowSubscribeId = null;
        }
    }

    private void unsubscribeTags() {
        if(!TextUtils.isEmpty(tagsSubscribeId)) {
            sdk.unregisterSubscribeListener(tagsSubscribeId);
            tagsSubscribeId = null;
        }
    }

    /**
     * True when the current user is not found in the binder, or is found but is neither owner nor
     * delegate. inviteMembers uses it to decide whether the owner's caps must be checked.
     */
    private boolean isNeitherOwnerNorDelegate() {
        boolean isOwner = false;
        boolean isDelegate = false;
        if(binder != null) {
            BinderMember meAsMember = binder.getMyselfInBinder();
            isOwner = meAsMember != null && meAsMember.isOwner();
            isDelegate = meAsMember != null && meAsMember.isDelegate();
        }
        return !isOwner && !isDelegate;
    }

    private void unsubscribeTeams() {
        if(!TextUtils.isEmpty(teamsSubscribeId)) {
            sdk.unregisterSubscribeListener(teamsSubscribeId);
            teamsSubscribeId = null;
        }
    }

    /**
     * Only signals that something changed: workflowCallback receives no ids and is called once per
     * entry, so three ADD entries cause three onWorkflowCreated calls. Operation values other than
     * the three cases are ignored.
     */
    private void handleWorkflowUpdate(JsonResponse resp) {
        Log.d(TAG, "handleWorkflowUpdate, resp={}", resp);
        if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData data = resp.getDatas();
            if (data != null) {
                List<? extends JsonResponseData> workflows = data.datasWithKey("workflows");
                if (workflows != null) {
                    for (JsonResponseData workflow : workflows) {
                        String workflowId = workflow.stringValueWithKey("id");
                        String operation = workflow.stringValueWithKey("operation");
                        switch (operation) {
                            case "ADD":
                                if (workflowCallback != null) {
                                    workflowCallback.onWorkflowCreated();
                                }
                                break;
                            case "UPDATE":
                                if (workflowCallback != null) {
                                    workflowCallback.onWorkflowUpdated();
                                }
                                break;
                            case "DELETE":
                                if (workflowCallback != null) {
                                    workflowCallback.onWorkflowDeleted();
                                }
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Same delta rules as the tag handler, against transactionsById, reported to
     * transactionCallback in the order created, updated, deleted.
     */
    private void handleTransUpdates(JsonResponse resp) {
        if(resp == null) {
            Log.w(TAG, "handleTransUpdates(), no response");
            return;
        }
        if(resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderTransaction> added = new ArrayList<>();
            List<BinderTransaction> updated = new ArrayList<>();
            List<BinderTransaction> deleted = new ArrayList<>();
            JsonResponseData data = resp.getDatas();
            List<? extends JsonResponseData> transactions = data.datasWithKey("transactions");
            if(transactions != null) {
                for (JsonResponseData transaction : transactions) {
                    String transId = transaction.stringValueWithKey("id");
                    String operation = transaction.stringValueWithKey("operation");
                    if ("ADD".equals(operation)) {
                        BinderTransaction trans = transactionsById.get(transId);
                        if (trans == null) {
                            trans = BinderTransaction.fromBinder(binder.getObjectId(), transId);
                            transactionsById.put(transId, trans);
                        }
                        added.add(trans);
                    } else if ("UPDATE".equals(operation)) {
                        BinderTransaction trans = transactionsById.get(transId);
                        if (trans != null) {
                            updated.add(trans);
                        }
                    } else if ("DELETE".equals(operation)) {
                        BinderTransaction trans = transactionsById.remove(transId);
                        if (trans != null) {
                            deleted.add(trans);
                        }
                    }
                }
            }
            if (transactionCallback != null) {
                if (!added.isEmpty()) {
                    transactionCallback.onBinderTransactionsCreated(added);
                }

                if (!updated.isEmpty()) {
                    transactionCallback.onBinderTransactionsUpdated(updated);
                }

                if (!deleted.isEmpty()) {
                    transactionCallback.onBinderTransactionsDeleted(deleted);
                }
            }
        }
    }

    /**
     * Adds or replaces entries without clearing, so transactions from earlier replies stay in the
     * list the callback receives.
     */
    private void handleTransResponse(JsonResponse resp, Interactor.Callback<List<BinderTransaction>> callback) {
        if(resp == null) {
            Log.w(TAG, "handleTransResponse(), no response");
            return;
        }
        if(resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData data = resp.getDatas();
            List<? extends JsonResponseData> transactions = data.datasWithKey("transactions");
            if(transactions != null) {
                for (JsonResponseData transaction : transactions) {
                    String transId = transaction.stringValueWithKey("id");
                    BinderTransaction trans = BinderTransaction.fromBinder(binder.getObjectId(), transId);
                    transactionsById.put(transId, trans);
                }
            }
            if(callback != null)
                callback.onCompleted(new ArrayList<BinderTransaction>(transactionsById.values()));
        } else if(callback != null){
            callback.onError(resp.getErrorCode(), resp.getErrorDescription());
        }
    }

    /**
     * Delta handler for waiting users. New SessionRoster objects get the SDK and the given object
     * id, which is the room id when called from fetchWaitingRoomUsers.
     */
    private void handleWaitingUsersUpdate(String objectId, JsonResponse resp) {
        if(resp == null) {
            Log.w(TAG, "handleWaitingUsersUpdate(), no response");
            return;
        }
        if(resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<SessionRoster> added = new ArrayList<>();
            List<SessionRoster> updated = new ArrayList<>();
            List<SessionRoster> deleted = new ArrayList<>();

            JsonResponseData data = resp.getDatas();
            List<? extends JsonResponseData> roomUsers = data.datasWithKey("waiting_users");
            if(roomUsers != null) {
                for (JsonResponseData roomUser : roomUsers) {
                    String userId = roomUser.stringValueWithKey("id");
                    String operation = roomUser.stringValueWithKey("operation");
                    if ("ADD".equals(operation)) {
                        SessionRoster roomObj = waitingUsersById.get(userId);
                        if (roomObj == null) {
                            roomObj = new SessionRoster(sdk, objectId, userId);
                            waitingUsersById.put(userId, roomObj);
                        }
                        added.add(roomObj);
                    } else if ("UPDATE".equals(operation)) {
                        SessionRoster roomObj = waitingUsersById.get(userId);
                        if (roomObj != null) {
                            updated.add(roomObj);
                        }
                    } else if ("DELETE".equals(operation)) {
                        SessionRoster roomObj = waitingUsersById.remove(userId);
                        if (roomObj != null) {
                            deleted.add(roomObj);
                        }
                    }
                }
            }
            if (roomUserCallback != null) {
                if(!added.isEmpty()) {
                    roomUserCallback.onRoomUsersCreated(added);
                }

                if (!updated.isEmpty()) {
                    roomUserCallback.onRoomUsersUpdated(updated);
                }

                if (!deleted.isEmpty()) {
                    roomUserCallback.onRoomUsersDeleted(deleted);
                }
            }
        }
    }

    /**
     * Keeps existing SessionRoster objects for ids already cached and adds new ones. Nothing is
     * removed, so the callback receives all cached rosters.
     */
    private void handleWaitingUsersResponse(String objectId, JsonResponse resp, Interactor.Callback<List<SessionRoster>> callback) {
        if(resp == null) {
            Log.w(TAG, "handleWaitingUsersResponse(), no response");
            return;
        }
        if(resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData data = resp.getDatas();
            List<? extends JsonResponseData> roomUsers = data.datasWithKey("waiting_users");
            if(roomUsers != null) {
                for (JsonResponseData roomUser : roomUsers) {
                    String userId = roomUser.stringValueWithKey("id");
                    SessionRoster roomObj = waitingUsersById.get(userId);
                    if (roomObj == null) {
                        roomObj = new SessionRoster(sdk, objectId, userId);
                        waitingUsersById.put(userId, roomObj);
                    }
                }
            }
            if(callback != null) {
                callback.onCompleted(new ArrayList<SessionRoster>(waitingUsersById.values()));
            }
        } else {
            if(callback != null)
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
        }
    }

    /**
     * Rebuilds membersById from a full users list. The callback receives the cached members in
     * HashMap order rather than reply order.
     */
    private void handleMembersResponse(JsonResponse resp, Interactor.Callback<List<BinderMember>> callback, boolean excludeLoginType100) {
        if(resp == null) {
            Log.w(TAG, "handleMembersResponse(), no response");
            return;
        }
        if(resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData data = resp.getDatas();
            List<? extends JsonResponseData> users = data.datasWithKey("users");
            // Clearing first means members missing from this reply disappear from the cache.
            // chatAgent is not reset here, so an agent from an earlier list stays until a DELETE
            // delta.
            membersById.clear();
            if(users != null) {
                for (JsonResponseData user : users) {
                    String userId = user.stringValueWithKey("id");
                    BinderMember member = membersById.get(userId);
                    if (member == null) {
                        member = new BinderMember();
                        member.setId(userId);
                        member.setObjectId(binder.getObjectId());
                        // A member is filtered out only when excludeLoginType100 is set and its
                        // login type reads 100. A filtered member is not cached, so a repeated id
                        // is rebuilt and checked again.
                        if(!(excludeLoginType100 && member.getLoginType() == 100)) {
                            membersById.put(userId, member);
                        }
                    }
                    // A filtered member can still become chatAgent, since this check runs whether
                    // or not it was cached.
                    if(member.isChatAgent()) {
                        chatAgent = member;
                    }
                }
            }

            if(callback != null) {
                callback.onCompleted(new ArrayList<BinderMember>(membersById.values()));
            }
        } else {
            if(callback != null)
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
        }
    }

    /**
     * Applies member deltas with the same login-type filter. Reports go to binderCallback, in the
     * order created, updated, deleted, and not to the subscribe callback.
     */
    private void handleMembersUpdate(JsonResponse resp, boolean excludeLoginType100) {
        if(resp == null) {
            Log.w(TAG, "handleMembersUpdate(), no response");
            return;
        }

        Log.d(TAG, "handleMembersUpdate(), response = {}", resp);

        if(resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {

            List<BinderMember> added = new ArrayList<>();
            List<BinderMember> updated = new ArrayList<>();
            List<BinderMember> deleted = new ArrayList<>();

            JsonResponseData data = resp.getDatas();
            List<? extends JsonResponseData> users = data.datasWithKey("users");
            if(users != null) {
                for (JsonResponseData user : users) {
                    String userId = user.stringValueWithKey("id");
                    String operation = user.stringValueWithKey("operation");
                    if("ADD".equals(operation)) {
                        BinderMember member = membersById.get(userId);
                        if(member == null) {
                            member = new BinderMember();
                            member.setId(userId);
                            member.setObjectId(binder.getObjectId());
                            if(!(excludeLoginType100 && member.getLoginType() == 100)) {
                                membersById.put(userId, member);
                            }
                        }
                        // A filtered ADD is neither cached nor reported, but can still become
                        // chatAgent just below.
                        if(!(excludeLoginType100 && member.getLoginType() == 100)) {
                            added.add(member);
                        }
                        if(member.isChatAgent()) {
                            chatAgent = member;
                        }
                    } else if("UPDATE".equals(operation)) {
                        BinderMember member = membersById.get(userId);
                        // UPDATE reports only members already cached that pass the filter.
                        if(member != null && !(excludeLoginType100 && member.getLoginType() == 100)) {
                            updated.add(member);
                        }
                    } else if("DELETE".equals(operation)) {
                        BinderMember member = membersById.remove(userId);
                        if(member != null) {
                            deleted.add(member);
                            if(member.isChatAgent()) {
                                chatAgent = null;
                            }
                        }
                    }
                }
            }

            if(binderCallback != null) {
                if(!added.isEmpty()) {
                    // DELETE removes and reports any cached member, and clears chatAgent when that
                    // member is the agent.
                    binderCallback.onBinderMembersCreated(added);
                }
                if(!updated.isEmpty()) {
                    binderCallback.onBinderMembersUpdated(updated);
                }
                if(!deleted.isEmpty()) {
                    binderCallback.onBinderMembersDeleted(deleted);
                }
            }
        }
    }

    /**
     * Handles both the first reply and every push of the binder subscription. A non-error reply
     * with data updates binderState from its state value and then dispatches events. READY reports
     * onBinderLoadSuccess(false). UPTODATE reports onBinderLoadSuccess(true) when no earlier state
     * was seen or the state was NONE, otherwise onBinderUpToDate, then completes load's callback.
     * Example: READY then UPTODATE gives onBinderLoadSuccess(false), then onBinderUpToDate; a lone
     * UPTODATE gives onBinderLoadSuccess(true).
     */
    private void onSubscribeResponse(JsonResponse resp, Interactor.Callback<Constants.BinderState> callback) {
        JsonResponse.ResponseCodeType code = resp.getCodeType();
        Log.i(TAG, "onSubscribeResponse(), code={}", code);

        JsonResponseData data = resp.getDatas();
        // Events are dispatched only on this branch and only when data is present. An ERROR reply
        // never reaches handleEvents, even if it carries events.
        if(code != JsonResponse.ResponseCodeType.ERROR) {
            if (data != null) {
                String state = data.stringValueWithKey("state");
                if ("BOARD_STATE_READY".equals(state)) {
                    binderState = Constants.BinderState.READY;
                    if (binderCallback != null) {
                        binderCallback.onBinderLoadSuccess(false);
                    }
                } else if ("BOARD_STATE_UPTODATE".equals(state)) {
                    Log.i(TAG, "onSubscribeResponse: mState={}", binderState);
                    if (binderCallback != null) {
                        // This check must see the previous state, which is why the new state is
                        // set only afterwards.
                        if (binderState == null || binderState == Constants.BinderState.NONE) {
                            binderCallback.onBinderLoadSuccess(true);
                        } else {
                            binderCallback.onBinderUpToDate();
                        }
                    }
                    binderState = Constants.BinderState.UPTODATE;

                    if (callback != null)
                        callback.onCompleted(binderState);
                } else if ("MEET_STATE_UPTODATE".equals(state)) {
                    // MEET_STATE_UPTODATE completes load's callback without any binder listener
                    // call.
                    binderState = Constants.BinderState.MEET_UPTODATE;
                    if (callback != null)
                        callback.onCompleted(binderState);
                }

                // Handle events
                handleEvents(resp);
            }

            // Non-error replies stop here; one without data changes nothing.
            return;
        }

        // On an error, a READY state in the data still counts as loaded and reports success before
        // the error handling below. An error with no data resets the state to NONE, so a later
        // UPTODATE reports as a first load.
        if(data != null) {
            String state = data.stringValueWithKey("state");
            if("BOARD_STATE_READY".equals(state)) {
                binderState = Constants.BinderState.READY;
                if(binderCallback != null) {
                    binderCallback.onBinderLoadSuccess(false);
                }
            }
        } else {
            binderState = Constants.BinderState.NONE;
        }

        // Error codes go to different listener methods: 1001 to onBinderLoadFailed, 1002 and 3000
        // to onBinderUpToDateFailed, and 401, 403, 404 and 406 to onBinderLoadError. Any other
        // code reaches only the load callback below.
        int errorCode = resp.getErrorCode();
        if(errorCode == 1001) {
            if(binderCallback != null) {
                binderCallback.onBinderLoadFailed(resp.getErrorCode(), resp.getErrorDescription());
            }
        } else if(errorCode == 1002 || errorCode == 3000) {
            if(binderCallback != null) {
                binderCallback.onBinderUpToDateFailed(resp.getErrorCode(), resp.getErrorDescription());
            }
        } else if (errorCode == 406 || errorCode == 404 ||
                errorCode == 403 || errorCode == 401) {
            if (binderCallback != null) {
                binderCallback.onBinderLoadError(errorCode, resp.getErrorDescription());
            }
        }


        // load's callback gets every error, whichever listener method ran above.
        if(callback != null) {
            callback.onError(resp.getErrorCode(), resp.getErrorDescription());
        }
    }

    /**
     * Walks the event list of a binder reply and maps each event name to one listener call. Each
     * matched name ends with continue, so one branch runs per event and unknown names are skipped.
     * Every branch except the properties one needs binderCallback.
     */
    private void handleEvents(JsonResponse resp) {
        if(resp == null) {
            Log.w(TAG, "handleEvents(), no response content!");
            return;
        }
        JsonResponseData datas = resp.getDatas();
        // hasKey is checked before datasWithKey, so replies without events return here.
        if(datas == null || !datas.hasKey("event")) {
            return;
        }
        List<? extends JsonResponseData> events = datas.datasWithKey("event");
        if(events == null)
            return;

        for(JsonResponseData data: events) {
            String eventName = data.stringValueWithKey("name");
            if("BOARD_THUMBNAIL_UPDATED".equals(eventName)) {
                if(binderCallback != null) {
                    binderCallback.onBinderThumbnailUpdated();
                }
                continue;
            }

            if("BOARD_NAME_UPDATED".equals(eventName) ||
                    "BOARD_UPDATED".equals(eventName)) {
                if(binderCallback != null) {
                    binderCallback.onBinderUpdated();
                }
                continue;
            }

            if("BOARD_USER_IS_TYPING".equals(eventName)) {
                if(binderCallback != null) {
                    String userId = data.stringValueWithKey("boarduser_id");
                    long timeStamp = data.longValueWithKey("timestamp");

                    // Typing and enter events create and cache a member for an unknown user id, so
                    // a later UPDATE or DELETE delta for that id finds it. Nothing is cached when
                    // binderCallback is null.
                    BinderMember member = membersById.get(userId);
                    if(member == null) {
                        member = new BinderMember();
                        member.setId(userId);
                        member.setObjectId(binder.getObjectId());
                        membersById.put(userId, member);
                    }

                    binderCallback.onBinderMemberTyping(member, timeStamp);
                }
                continue;
            }

            if("BOARD_DELETED".equals(eventName)) {
                if(binderCallback != null) {
                    binderCallback.onBinderDeleted();
                }
                continue;
            }

            if("BOARD_USER_ENTER_BOARD".equals(eventName)) {
                if(binderCallback != null) {
                    String userId = data.stringValueWithKey("boarduser_id");
                    BinderMember member= membersById.get(userId);
                    if(member == null) {
                        member = new BinderMember();
                        member.setId(userId);
                        member.setObjectId(binder.getObjectId());
                        membersById.put(userId, member);
                    }

                    // Only the member and timestamp are set; the exact-time flag keeps its
                    // default.
                    ReadStatus readStatus = new ReadStatus();
                    readStatus.member = member;
                    readStatus.timestamp = data.longValueWithKey("timestamp");
                    binderCallback.onUserEnterBinder(readStatus);
                }
                continue;
            }

            if("BOARD_ROUTING_STATUS_UPDATED".equals(eventName)) {
                if(binderCallback != null)
                    binderCallback.onBinderRoutingStatusUpdated();
                continue;
            }

            if ("MEET_RSVP_STATUS_UPDATED".equals(eventName)) {
                if (binderCallback != null) {
                    binderCallback.onBinderRSVPUpdated();
                }
                continue;
            }

            if ("BOARD_SIGNATURE_CONTENT_UPDATED".equals(eventName)) {
                if (binderCallback != null) {
                    binderCallback.onBaseObjectContentEdited(1);
                }
                continue;
            }

            if ("BOARD_TRANSACTION_CONTENT_UPDATED".equals(eventName)) {
                if (binderCallback != null) {
                    binderCallback.onBaseObjectContentEdited(2);
                }
                continue;
            }

            if ("BOARD_WORKFLOW_STEP_CONTENT_UPDATED".equals(eventName)) {
                if (binderCallback != null) {
                    binderCallback.onBaseObjectContentEdited(3);
                }
                continue;
            }

            if ("BOARD_TODO_CONTENT_UPDATED".equals(eventName)) {
                if (binderCallback != null) {
                    binderCallback.onBaseObjectContentEdited(4);
                }
                continue;
            }

            if ("BOARD_SESSION_UPDATED".equals(eventName)) {
                if (binderCallback != null) {
                    binderCallback.onBinderSessionsUpdated();
                }
                continue;
            }

            // Property updates go to the property listener, not to binderCallback.
            if ("BOARD_PROPERTIES_UPDATED".equals(eventName)) {
                if (propertyCallback != null) {
                    propertyCallback.onBinderPropertiesUpdated();
                }
                continue;
            }


        }
    }

    /**
     * Collects the binder members, then appends the binder teams and hands the whole list on.
     */
    private static class MentionListCallback implements Interactor.Callback<List<BinderMember>> {
        /**
         * members is set in onCompleted and then grows with the teams; it is the same list object
         * handed to success.
         */
        private final BinderInteractorImpl interactor;
        private final Interactor.OnSuccess<List<BinderMember>> callback;
        private List<BinderMember> members;

        MentionListCallback(@NonNull BinderInteractorImpl interactor, @NonNull Interactor.OnSuccess<List<BinderMember>> callback) {
            this.interactor = interactor;
            this.callback = callback;
        }

        @Override
        public void onCompleted(List<BinderMember> binderMembers) {
            // A null member list is replaced so teams can still be appended. The list from
            // handleMembersResponse is a fresh ArrayList, so appending to it does not touch
            // membersById.
            this.members = binderMembers != null ? binderMembers : new ArrayList<>();
            interactor.retrieveTeams(new Interactor.Callback<List<BinderMember>>() {
                @Override
                public void onCompleted(List<BinderMember> binderMembers) {
                    // A null team list leaves the members alone as the result.
                    if (binderMembers != null) {
                        MentionListCallback.this.members.addAll(binderMembers);
                    }
                    MentionListCallback.this.callback.onSuccess(MentionListCallback.this.members);
                }

                @Override
                public void onError(int errorCode, String message) {
                    // A team fetch error still delivers the members without teams.
                    MentionListCallback.this.callback.onSuccess(MentionListCallback.this.members);
                }
            });
        }

        @Override
        public void onError(int errorCode, String message) {
            // A member fetch error is only logged; success is not called, so the caller gets no
            // result.
            Log.w(TAG, "retrieveMentionList: errorCode={}, message={}", errorCode, message);
        }
    }
}
