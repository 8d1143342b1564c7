/*
 * Keeps the signed-in user's profile state and turns each profile action into a JSON request sent
 * through the binder SDK from SdkFactory. One lazily created instance subscribes to user events
 * and to the user's tag list. Incoming events are dispatched by name to the registered profile,
 * tag and role callbacks, and they update the load, upgrade, role and tag state held here. Most
 * operations build a request for the current user id with a fresh random request id, then report
 * success or the SDK error code to the caller's callback. release undoes the subscriptions and
 * drops the singleton, and setApplication must run before the org tag cache in SharedPreferences
 * is used.
 */
package com.belrazo.binder.model.interactor;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArraySet;

import com.belrazo.binder.model.DownloadAdapter;
import com.belrazo.binder.model.ResponseUtils;
import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.GroupObject;
import com.belrazo.binder.model.entity.Me;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRole;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.core.MEPCoreManager;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide implementation of MyProfileInteractor. myProfileCallbacks is read and changed under
 * the instance lock. tagCallbacks, userRoleCallbacks and orgCallbacks are used without any lock.
 */
public class MyProfileInteractorImpl implements MyProfileInteractor {
    private final static String TAG = "MyProfileInteractorImpl";

    private final MxBinderSdk binderSdk;
    /**
     * volatile so the double-checked locking in getInstance publishes a fully built object.
     * release sets it back to null.
     */
    private static volatile MyProfileInteractor instance;
    /**
     * Cached Me for the SDK's current user id, and getCurrentUser replaces it whenever that id
     * changes. The two download methods read this field directly, so they see null until
     * getCurrentUser has run once.
     */
    private Me currentUser;

    /**
     * Listeners for tag add, delete and update events raised by handleTagsUpdated. ArraySet
     * ignores a second add of the same listener.
     */
    private Set<OnTagCallback> tagCallbacks = new ArraySet<>();
    private Set<OnUserRoleCallback> userRoleCallbacks = new ArraySet<>();
    /**
     * Callbacks from createOrg calls that succeeded while the user had no org id yet. All of them
     * are completed and the list is emptied when a SUBCRIBE_ORG_CHANGED event arrives, whether or
     * not that event reports success.
     */
    private List<Interactor.Callback<Void>> orgCallbacks = new ArrayList<>();

    /**
     * Last role fetched by retrieveUserRole or built by updateAnonymousUser. While it is null,
     * getUserRole builds a default. release resets it to null.
     */
    private UserRole userRole;
    private List<OnMyProfileCallback> myProfileCallbacks;
    /**
     * Request ids of live SUBSCRIBE_USER subscriptions, each with an SDK listener registered under
     * the same id. unsubscribeUser walks this list and then clears it.
     */
    private List<String> userSubscriptionIds;
    /**
     * Makes subscribe run the user subscription, tag retrieval and role fetch only once. Only
     * unsubscribeUser clears it.
     */
    private boolean subscribed;

    /**
     * Org stored by fetchMockOrgId. getOrgId returns its group id only while the SDK reports no
     * user id.
     */
    private GroupObject mockGroup;
    /**
     * Id of the current tag-list subscription, or null when none is registered. retrieveTags
     * cancels the old one before it starts a new one.
     */
    private String tagsRequestId;
    /**
     * Tags keyed by MxTag.getKey(). LinkedHashMap keeps first-insertion order, and getTags returns
     * that order. getTagsMap hands out this map itself, not a copy.
     */
    private final HashMap<String, MxTag> tagsMap;

    /**
     * Maps a meet key to the request id of its SUBSCRIBE_PERSONAL_MEET_ROOM request. A repeated
     * subscribe reuses the id, and unsubscribeMeetRoom can address the same request.
     */
    private Map<String, String> meetRoomRequestIds;

    /**
     * Becomes UPGRADING and then UPGRADE_COMPLETED through the matching user events. It stays NONE
     * if no upgrade event ever arrives.
     */
    private DataUpgradeStatus dataUpgradeStatus = DataUpgradeStatus.NONE;

    /**
     * Null until the first USER_LOADING or USER_LOAD_COMPLETE event, so callers of
     * getUserLoadStatus must handle null.
     */
    private UserLoadStatus userLoadStatus;

    // Online AI server
    private Boolean aiServerReady = null;

    /**
     * Static so setApplication can run before the singleton exists. Until it runs,
     * sharedPreferences stays null, and the org tag cache is skipped both on write and on read.
     */
    private static Application application;
    private static SharedPreferences sharedPreferences;

    /**
     * Instances come only from getInstance. The user id is only logged here. Every method asks
     * binderSdk.getUserId() again, so each request targets whoever is logged in at call time.
     */
    private MyProfileInteractorImpl() {
        binderSdk = SdkFactory.getBinderSdk();
        String id = binderSdk.getUserId();
        Log.d(TAG, "MyProfileInteractorImpl: current user id = {}", id);

        myProfileCallbacks = new ArrayList<OnMyProfileCallback>();
        userSubscriptionIds = new ArrayList<String>();
        tagsMap = new LinkedHashMap<>();

        meetRoomRequestIds = new HashMap<String, String>();
    }

    /**
     * Double-checked locking creates one instance per release cycle. subscribe runs on every call,
     * outside the lock. It does nothing once subscribed or while the user id is empty, so a call
     * made before login leaves later getInstance calls to start the subscription.
     */
    public static MyProfileInteractor getInstance() {
        if (instance == null) {
            synchronized (MyProfileInteractorImpl.class) {
                if (instance == null) {
                    instance = new MyProfileInteractorImpl();
                }
            }
        }
        instance.subscribe();
        return instance;
    }

    /**
     * Opens the private preferences file mock_org_cache, which getOrgTags and cacheOrgTags use
     * under the key tags. Calling it again replaces both static fields.
     */
    public static void setApplication(Application app) {
        application = app;
        sharedPreferences = application.getSharedPreferences("mock_org_cache", Context.MODE_PRIVATE);
    }

    /**
     * Handles pushes on the SUBSCRIBE_USER subscription. Null, failed or data-less responses are
     * ignored. Each entry of the event array is dispatched by its name, in array order, so one
     * response can fire several notifications. Names not listed below are skipped silently.
     */
    private void handleUserEvent(JsonResponse response) {
        if (response == null) {
            Log.w(TAG, "handleUserUpdated(), no response content!");
            return;
        }

        if (response.isRequestSuccess()) {
            JsonResponseData datas = response.getDatas();
            if (datas != null) {
                List<JsonResponseData> eventDatas = datas.datasWithKey("event");
                if (eventDatas != null) {
                    for (JsonResponseData data : eventDatas) {
                        String eventName = data.stringValueWithKey("name");
                        // Only a change to verified reaches the callbacks. A change that reports
                        // is_verified false is dropped.
                        if ("EMAIL_VERIFY_CHANGED".equals(eventName)) {
                            boolean verified = data.boolValueWithKey("is_verified");
                            if (verified) {
                                notifyEmailVerified();
                            }
                        } else if ("USER_LOCAL_UPDATED".equals(eventName)) {
                            notifyProfileUpdated();
                        } else if ("SUBCRIBE_ORG_CHANGED".equals(eventName)) {
                            boolean isSuccess = data.boolValueWithKey("is_successed");
                            if (isSuccess) {
                                // Uses the same lock as addMyProfileCallback and
                                // removeMyProfileCallback, so the list cannot change during the
                                // loop. The callbacks run while the lock is held.
                                synchronized (this) {
                                    for (OnMyProfileCallback callback : myProfileCallbacks) {
                                        callback.onUserOrgUpdated();
                                    }
                                }
                            }
                            // The queued org callbacks are drained even when is_successed is
                            // false. The null check covers a null callback that createOrg may have
                            // queued.
                            if (orgCallbacks.size() > 0) {
                                for (Interactor.Callback<Void> callback : orgCallbacks) {
                                    if (callback != null) {
                                        callback.onCompleted(null);
                                    }
                                }
                                orgCallbacks.clear();
                            }
                        } else if ("USER_PERSONAL_MEET_ROOM_UPDATED".equals(eventName)) {
                            // Resubscribes from scratch: unsubscribeMeetRoom forgets the stored
                            // request id, so subscribeMeetRoom creates a new one, and the board
                            // object from its reply is broadcast to the profile callbacks. Nothing
                            // happens when the user has no personal_room property.
                            UserBinder personalRoom = getPersonalRoom();
                            if (personalRoom != null) {
                                unsubscribeMeetRoom(personalRoom.getSessionKey());
                                subscribeMeetRoom(personalRoom.getSessionKey(), new Interactor.Callback<BinderObject>() {
                                    @Override
                                    public void onCompleted(BinderObject boardObject) {
                                        notifyMeetRoomUpdated(boardObject);
                                    }

                                    @Override
                                    public void onError(int errorCode, String errorMsg) {
                                        Log.e(TAG, "subscribeMeetRoom: errorCode={}, message={}",
                                                errorCode, errorMsg);
                                    }
                                });
                            }
                        } else if ("USER_UPGRADING".equals(eventName)) {
                            notifyUserUpgrading();
                        } else if ("USER_UPGRADE_COMPLETE".equals(eventName)) {
                            // The org group refresh is requested before the listeners are
                            // notified. getInstance here also runs subscribe again, which does
                            // nothing while subscribed.
                            MEPCoreManager.getInstance().getGroupManager().refreshGroupObject(getInstance().getOrgId());
                            notifyUserUpgradeCompleted();
                        } else if ("ORG_UPTODATE".equals(eventName)) {
                            notifyOrgUpToDate();
                        } else if ("USER_ROLE_UPDATED".equals(eventName)) {
                            // The role is fetched again only if one was already loaded. The loop
                            // does not wait for that request's reply: each role callback gets
                            // whatever userRole holds when the loop runs.
                            if (userRole != null) {
                                retrieveUserRole();
                            }
                            for (OnUserRoleCallback callback : userRoleCallbacks) {
                                callback.onUserRoleUpdated(userRole);
                            }
                        } else if ("USER_LOADING".equals(eventName)) {
                            // Listeners hear about loading first, then MEPCoreManager cleans up.
                            notifyUserLoading();
                            MEPCoreManager.getInstance().cleanup();
                        } else if ("USER_LOAD_COMPLETE".equals(eventName)) {
                            // Role and tags are requested again and the core manager is
                            // re-initialised, and only then are listeners told the load completed.
                            // retrieveTags cancels the existing tag subscription before it opens a
                            // new one.
                            retrieveUserRole();
                            retrieveTags();
                            MEPCoreManager.getInstance().reInit();
                            notifyUserLoadCompleted();
                        }
                    }
                }
            }
        }
    }

    private void notifyOrgUpToDate() {
        synchronized (this) {
            for (OnMyProfileCallback callback : myProfileCallbacks) {
                callback.onOrgUpToDate();
            }
        }
    }

    /**
     * The status field is written before the callbacks run, so a callback that calls
     * getDataUpgradeStatus already sees UPGRADE_COMPLETED.
     */
    private void notifyUserUpgradeCompleted() {
        dataUpgradeStatus = DataUpgradeStatus.UPGRADE_COMPLETED;
        synchronized (this) {
            for (OnMyProfileCallback callback : myProfileCallbacks) {
                callback.onUserUpgradeCompleted();
            }
        }
    }

    private void notifyEmailVerified() {
        synchronized (this) {
            for (OnMyProfileCallback callback : myProfileCallbacks) {
                callback.onEmailVerified();
            }
        }
    }

    private void notifyProfileUpdated() {
        synchronized (this) {
            for (OnMyProfileCallback callback : myProfileCallbacks) {
                callback.onProfileUpdated();
            }
        }
    }

    /**
     * Same ordering as the completion case: getDataUpgradeStatus returns UPGRADING inside these
     * callbacks.
     */
    private void notifyUserUpgrading() {
        dataUpgradeStatus = DataUpgradeStatus.UPGRADING;
        synchronized (this) {
            for (OnMyProfileCallback callback : myProfileCallbacks) {
                callback.onUserUpgrading();
            }
        }
    }

    /**
     * userLoadStatus is set before the callbacks, so getUserLoadStatus returns LOAD_COMPLETE from
     * within them.
     */
    private void notifyUserLoadCompleted() {
        Log.d(TAG, "notifyUserLoadCompleted: ");
        userLoadStatus = UserLoadStatus.LOAD_COMPLETE;
        synchronized (this) {
            for (OnMyProfileCallback callback : myProfileCallbacks) {
                callback.onUserLoadCompleted();
            }
        }
    }

    /**
     * userLoadStatus is set before the callbacks, so getUserLoadStatus returns LOADING from within
     * them.
     */
    private void notifyUserLoading() {
        Log.d(TAG, "notifyUserLoading: ");
        userLoadStatus = UserLoadStatus.LOADING;
        synchronized (this) {
            for (OnMyProfileCallback callback : myProfileCallbacks) {
                callback.onUserLoading();
            }
        }
    }

    /**
     * The listener is registered under the new id before the long request is sent. onResponse
     * carries the pushed events that handleUserEvent dispatches, while onExecute only logs. The id
     * is kept so unsubscribeUser can end this subscription later.
     */
    private void subscribeUser() {
        JsonRequest req = new JsonRequest("SUBSCRIBE_USER");
        String id = UUID.randomUUID().toString();
        binderSdk.registerSubscribeListener(id, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String s) {
                Log.d(TAG, "subscribeUser: response={}", response);
            }

            @Override
            public void onResponse(JsonResponse response, String s) {
                handleUserEvent(response);
            }

        });
        req.setRequestId(id);
        req.setSubscribe(true);

        req.setObjectId(binderSdk.getUserId());

        Log.d(TAG, "subscribeUser: req={}", req);
        binderSdk.sendLongRequest(req);
        userSubscriptionIds.add(id);
    }

    /**
     * Opens a subscribed RETRIEVE_LIST on the user's tags property. Any earlier tag subscription
     * is cancelled first, so only one listener feeds tagsMap at a time.
     */
    private void retrieveTags() {
        if (!TextUtils.isEmpty(tagsRequestId)) {
            cancelTagsSubscription();
        }

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        tagsRequestId = UUID.randomUUID().toString();
        req.setRequestId(tagsRequestId);
        req.setObjectId(binderSdk.getUserId());
        req.setSubscribe(true);
        req.addDataItem("property", "tags");

        Log.d(TAG, "retrieveTags: req={}", req);
        binderSdk.registerSubscribeListener(tagsRequestId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String s) {
                // onExecute brings the initial full list. A failed initial answer is dropped
                // without a log.
                if (response.isRequestSuccess()) {
                    handleTagsRetrieved(response.getDatas());
                }
            }

            @Override
            public void onResponse(JsonResponse response, String s) {
                // onResponse brings later incremental changes, and failures are only logged.
                if (response.isRequestSuccess()) {
                    handleTagsUpdated(response.getDatas());
                } else {
                    Log.e(TAG, "retrieveTags: response={}", response);
                }
            }

        });
        binderSdk.sendLongRequest(req);
    }

    /**
     * Only unregisters the local listener; no request is sent to the server. Does nothing when no
     * tag request id is stored.
     */
    private void cancelTagsSubscription() {
        if (!TextUtils.isEmpty(tagsRequestId)) {
            binderSdk.unregisterSubscribeListener(tagsRequestId);
            tagsRequestId = null;
        }
    }

    /**
     * Fills tagsMap from the initial list without notifying any tag callback. Each entry with a
     * non-empty id becomes an MxTag bound to the user. A stored tag under the same key is replaced
     * only if the new tag's updated time is strictly greater. Example: stored 100, new 100 keeps
     * the stored tag; new 101 replaces it. Stored tags missing from the list stay in the map.
     */
    private void handleTagsRetrieved(JsonResponseData data) {
        if (data == null) {
            return;
        }
        Log.d(TAG, "onTagsRetrieved: data={}", data);

        List<JsonResponseData> tagDatas = data.datasWithKey("tags");
        for (JsonResponseData jrd : tagDatas) {
            String id = jrd.stringValueWithKey("id");
            if (!TextUtils.isEmpty(id)) {
                MxTag tag = new MxTag();
                tag.setId(id);
                tag.setObjectId(binderSdk.getUserId());
                String key = tag.getKey();
                if (tagsMap.containsKey(key)) {
                    MxTag old = tagsMap.get(key);
                    long oldTime = old == null ? 0L : old.getUpdatedTime();
                    if (tag.getUpdatedTime() <= oldTime) {
                        continue;
                    }
                }
                tagsMap.put(key, tag);
            }
        }
    }

    /**
     * Applies incremental changes. DELETE removes a known tag and notifies. ADD inserts an unknown
     * tag and notifies. UPDATE only notifies with the tag already stored and leaves the map as it
     * is. Entries with an empty id or any other operation are skipped.
     */
    private void handleTagsUpdated(JsonResponseData data) {
        if (data == null) {
            return;
        }
        Log.d(TAG, "onTagsUpdated: data={}", data);

        List<JsonResponseData> tagDatas = data.datasWithKey("tags");
        for (JsonResponseData jrd : tagDatas) {
            String id = jrd.stringValueWithKey("id");
            String operation = jrd.stringValueWithKey("operation");

            if (TextUtils.isEmpty(id)) {
                continue;
            }

            // Looks the tag up by server id rather than by key, since only the id and the
            // operation are read from the event.
            MxTag tag = findTagById(id);

            if ("DELETE".equals(operation)) {
                if (tag != null) {
                    tagsMap.remove(tag.getKey());
                    for (OnTagCallback callback : tagCallbacks) {
                        callback.onTagDeleted(tag);
                    }
                }
            } else if ("ADD".equals(operation)) {
                // An ADD for an id already in the map is ignored. Otherwise the same
                // strictly-newer rule as in handleTagsRetrieved decides whether a tag with the
                // same key is replaced. Callbacks are told only when the tag is actually stored.
                if (tag == null) {
                    tag = new MxTag();
                    tag.setObjectId(binderSdk.getUserId());
                    tag.setId(id);
                    String key = tag.getKey();
                    if (tagsMap.containsKey(key)) {
                        MxTag old = tagsMap.get(key);
                        long oldTime = old == null ? 0L : old.getUpdatedTime();
                        if (tag.getUpdatedTime() <= oldTime) {
                            continue;
                        }
                    }
                    tagsMap.put(key, tag);
                    for (OnTagCallback callback : tagCallbacks) {
                        callback.onTagCreated(tag);
                    }
                }
            } else if ("UPDATE".equals(operation)) {
                if (tag != null) {
                    Log.d(TAG, "Tag update and current decice tag key is " + tag.getKey() + "tag value is " + tag.getValue());
                    for (OnTagCallback callback : tagCallbacks) {
                        callback.onTagupdated(tag);
                    }
                }
            }
        }
    }

    /**
     * Linear scan over the map values. Returns null for an empty id or when no stored tag has that
     * id.
     */
    private MxTag findTagById(String id) {
        MxTag tag = null;
        if (!TextUtils.isEmpty(id)) {
            Collection<MxTag> tagsValues = tagsMap.values();
            for (MxTag t : tagsValues) {
                if (t.getId().equals(id)) {
                    tag = t;
                    break;
                }
            }
        }
        return tag;
    }

    /**
     * Clears the subscribed flag first, so a later subscribe call starts again. For each stored id
     * it sends UNSUBSCRIBE_USER with no reply handler and unregisters that id's listener.
     */
    private void unsubscribeUser() {
        Log.d(TAG, "unsubscribe");
        subscribed = false;

        for (String id : userSubscriptionIds) {
            if (!TextUtils.isEmpty(id)) {
                JsonRequest req = new JsonRequest("UNSUBSCRIBE_USER");
                req.setRequestId(id);
                binderSdk.sendRequest(req, null);
                binderSdk.unregisterSubscribeListener(id);
            }
        }
        userSubscriptionIds.clear();
    }

    /**
     * One-shot GET_USER_ROLE request. On success userRole is rebuilt from the reply, with the
     * internal-user flag taken from the cached Me. A failure leaves the previous role in place. No
     * role callback is called from here.
     */
    private void retrieveUserRole() {
        String reqId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("GET_USER_ROLE");
        req.setRequestId(reqId);
        req.setObjectId(binderSdk.getUserId());

        Log.d(TAG, "retrieveUserRole: req={}", req);
        binderSdk.sendRequest(req, (response, callValueKey) -> {
            Log.d(TAG, "retrieveUserRole: response={}", response);
            if (response.isRequestSuccess()) {
                JsonResponseData datas = response.getDatas();
                if (datas != null) {
                    Me me = getCurrentUser();
                    boolean isInternal = me != null && me.isInternalUser();
                    userRole = UserRole.from(datas, isInternal);
                    Log.d(TAG, "retrieveUserRole: success, " + userRole);
                }
            } else {
                Log.i(TAG, "retrieveUserRole: failed!");
            }
        });
    }

    /**
     * Static and needs no logged-in instance: the request carries no object id, only the token
     * and, when non-empty, the domain as an option. On success the callback gets a BizGroupMember
     * built from group_id and group_user_id, or null if the reply has no data. Throws
     * IllegalStateException before sending when SdkFactory has no SDK.
     */
    public static void decodeInvitationToken(@Nullable String domain,
                                             @NonNull String token,
                                             final Interactor.Callback<BizGroupMember> callback) {
        MxBinderSdk binderSdk = SdkFactory.getBinderSdk();
        if (binderSdk == null) {
            throw new IllegalStateException("decodeInvitationToken The SDK must not be null");
        }

        JsonRequest req = new JsonRequest("ANONYMOUS_QUERY_GROUP_BY_TOKEN");
        String id = UUID.randomUUID().toString();
        req.setRequestId(id);
        if (!TextUtils.isEmpty(domain)) {
            req.addOptionItem("domain", domain);
        }
        req.addDataItem("token", token);

        Log.d(TAG, "decodeInvitationToken: req={}", req);

        binderSdk.sendRequest(req, (response, s) -> {
            Log.d(TAG, "decodeInvitationToken: response={}", response);
            if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                BizGroupMember member = null;
                JsonResponseData re = response.getDatas();
                if (re != null) {
                    String groupId = re.stringValueWithKey("group_id");
                    String groupUserId = re.stringValueWithKey("group_user_id");
                    member = new BizGroupMember(groupId, groupUserId);
                }
                if (callback != null) {
                    callback.onCompleted(member);
                }
            } else {
                if (callback != null) {
                    callback.onError(response.getErrorCode(),
                            response.getErrorDescription());
                }
            }
        });
    }

    /**
     * Passes the current user's access_token string to the callback, or null if the success reply
     * has no data. Failures pass the SDK error code and description. Throws IllegalStateException
     * when there is no SDK.
     */
    public static void generateAccessToken(final Interactor.Callback<String> callback) {
        MxBinderSdk binderSdk = SdkFactory.getBinderSdk();
        if (binderSdk == null) {
            throw new IllegalStateException("generateAccessToken The SDK must not be null");
        }
        JsonRequest req = new JsonRequest("GET_ACCESS_TOKEN");
        String id = UUID.randomUUID().toString();
        req.setRequestId(id);
        req.setObjectId(binderSdk.getUserId());

        binderSdk.sendRequest(req, (response, callValueKey) -> {
            if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                String token = null;
                JsonResponseData re = response.getDatas();
                if (re != null) {
                    token = re.stringValueWithKey("access_token");
                }
                if (callback != null) {
                    callback.onCompleted(token);
                }
            } else {
                if (callback != null) {
                    callback.onError(response.getErrorCode(),
                            response.getErrorDescription());
                }
            }
        });
    }

    /**
     * A null or empty payload fails at once with onError(400) and sends nothing. expire and
     * payload go into the request unchanged. The callback gets the returned token string, or null
     * when the reply has no data.
     */
    public static void createJWT(long expire, String payload, final Interactor.Callback<String> callback) {
        MxBinderSdk binderSdk = SdkFactory.getBinderSdk();
        if (binderSdk == null) {
            throw new IllegalStateException("createJWT The SDK must not be null");
        }
        if (TextUtils.isEmpty(payload)) {
            if (callback != null) {
                callback.onError(400, "invalid payload");
            }
            return;
        }
        JsonRequest req = new JsonRequest("CREATE_JWT");
        String id = UUID.randomUUID().toString();
        req.setRequestId(id);
        req.setObjectId(binderSdk.getUserId());

        req.addDataItem("expire", expire);
        req.addDataItem("payload", payload);

        binderSdk.sendRequest(req, (response, callValueKey) -> {
            if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                String jwt = null;
                JsonResponseData re = response.getDatas();
                if (re != null) {
                    jwt = re.stringValueWithKey("token");
                }
                if (callback != null) {
                    callback.onCompleted(jwt);
                }
            } else {
                if (callback != null) {
                    callback.onError(response.getErrorCode(),
                            response.getErrorDescription());
                }
            }
        });
    }

    /**
     * Sends the whole id list in one batch request and completes with null on success. The list is
     * passed through without checks.
     */
    public static void markUserBindersAsRead(List<String> ids,
                                             final Interactor.Callback<Void> callback) {
        MxBinderSdk binderSdk = SdkFactory.getBinderSdk();
        if (binderSdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }
        JsonRequest req = new JsonRequest("USER_BATCH_CLEAR_USERBOARD_UNREAD_BADGE");
        String id = UUID.randomUUID().toString();
        req.setRequestId(id);
        req.setObjectId(binderSdk.getUserId());

        req.addDataItem("userboard_ids", ids);

        binderSdk.sendRequest(req, (response, callValueKey) -> {
            if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                if (callback != null) {
                    callback.onCompleted(null);
                }
            } else {
                if (callback != null) {
                    callback.onError(response.getErrorCode(),
                            response.getErrorDescription());
                }
            }
        });
    }

    /**
     * aiServerReady is null until checkIfAIServerDeployed gets a reply, and that unknown state
     * counts as ready. Null gives true, and a stored false gives false.
     */
    @Override
    public Boolean isAIServerReady() {
        return aiServerReady != null ? aiServerReady : true;
    }

    /**
     * A callback already in the list is not added again, so each registered callback is told once
     * per event.
     */
    @Override
    public synchronized void addMyProfileCallback(OnMyProfileCallback callback) {
        if (!myProfileCallbacks.contains(callback)) {
            myProfileCallbacks.add(callback);
        }
    }

    @Override
    public synchronized void removeMyProfileCallback(OnMyProfileCallback callback) {
        myProfileCallbacks.remove(callback);
    }

    /**
     * Not synchronized, unlike the profile callback methods. Duplicates are ignored by the
     * ArraySet.
     */
    @Override
    public void addTagCallback(OnTagCallback callback) {
        tagCallbacks.add(callback);
    }

    @Override
    public void removeTagCallback(OnTagCallback callback) {
        tagCallbacks.remove(callback);
    }

    @Override
    public void addUserRoleCallback(OnUserRoleCallback callback) {
        Log.d(TAG, "addUserRoleCallback: {}", callback);
        userRoleCallbacks.add(callback);
    }

    @Override
    public void removeUserRoleCallback(OnUserRoleCallback callback) {
        Log.d(TAG, "removeUserRoleCallback: {}", callback);
        userRoleCallbacks.remove(callback);
    }

    /**
     * The request id for a meet key is created once and then reused.
     * ResponseUtils.responseWithBoard turns the reply into the BinderObject for the callback. The
     * id stays in meetRoomRequestIds until unsubscribeMeetRoom removes it.
     */
    @Override
    public void subscribeMeetRoom(String meetKey, final Interactor.Callback<BinderObject> callback) {
        String reqId = meetRoomRequestIds.get(meetKey);
        if (TextUtils.isEmpty(reqId)) {
            reqId = UUID.randomUUID().toString();
            meetRoomRequestIds.put(meetKey, reqId);
        }

        JsonRequest req = new JsonRequest("SUBSCRIBE_PERSONAL_MEET_ROOM");
        req.setRequestId(reqId);
        req.addDataItem("meet_key", meetKey);
        Log.d(TAG, "subscribeMeetRoom: req={}", req);
        binderSdk.sendRequest(req, ResponseUtils.responseWithBoard(callback));
    }

    /**
     * Does nothing for a key that was never subscribed. Otherwise the stored id is used both for
     * the UNSUBSCRIBE request and to unregister its listener, and then it is forgotten.
     */
    @Override
    public void unsubscribeMeetRoom(String meetKey) {
        String reqId = meetRoomRequestIds.get(meetKey);
        if (!TextUtils.isEmpty(reqId)) {
            JsonRequest req = new JsonRequest("UNSUBSCRIBE_PERSONAL_MEET_ROOM");
            req.setRequestId(reqId);
            req.addDataItem("meet_key", meetKey);
            binderSdk.sendRequest(req, null);
            binderSdk.unregisterSubscribeListener(reqId);

            meetRoomRequestIds.remove(meetKey);
        }
    }

    /**
     * Clears all three callback sets and the role before unsubscribing. The personal room
     * subscription is ended too, when the user has one. Setting instance to null makes the next
     * getInstance build a new object. tagsMap, mockGroup and the status fields of this object are
     * left as they are.
     */
    @Override
    public synchronized void release() {
        Log.d(TAG, "release: ");
        userRole = null;
        myProfileCallbacks.clear();
        tagCallbacks.clear();
        userRoleCallbacks.clear();
        unsubscribeUser();

        UserBinder personalRoom = getPersonalRoom();
        if (personalRoom != null) {
            String meetKey = personalRoom.getSessionKey();
            unsubscribeMeetRoom(meetKey);
        }

        instance = null;
    }

    /**
     * Sends the three fields as UPDATE_ME data without checking them for null. Completion goes
     * through ResponseUtils.responseWithNull.
     */
    @Override
    public void updateUserInfo(String firstName, String lastName, String phone, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_ME");
        String id = UUID.randomUUID().toString();
        req.setRequestId(id);
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("first_name", firstName);
        req.addDataItem("last_name", lastName);
        req.addDataItem("phone_number", phone);

        Log.d(TAG, "updateUserInfo(), req={}", req);
        binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * The nickname is sent only when non-empty. Every other field is sent whenever it is non-null,
     * so null leaves a field out of the request while an empty string is sent as empty.
     */
    @Override
    public void updateUserInfo(String nickName, String firstName, String lastName, String jobTitle,
                               String phone, String extPhone, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_ME");
        String id = UUID.randomUUID().toString();
        req.setRequestId(id);
        req.setObjectId(binderSdk.getUserId());
        if (!TextUtils.isEmpty(nickName)) {
            req.addDataItem("name", nickName);
        }
        if (firstName != null) { // Allow empty string
            req.addDataItem("first_name", firstName);
        }
        if (lastName != null) { // Allow empty string
            req.addDataItem("last_name", lastName);
        }
        if (jobTitle != null) { // Allow empty string!
            req.addDataItem("title", jobTitle);
        }
        if (phone != null) { // Allow empty string
            req.addDataItem("phone_number", phone);
        }
        if (extPhone != null) { // Allow empty string
            req.addDataItem("extension_phone_number", extPhone);
        }

        Log.d(TAG, "updateUserInfo_2(), req={}", req);
        binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * Sets only initials_text through UPDATE_ME. The three-argument overload sends
     * UPDATE_ME_UPDATE_INITIALS instead.
     */
    @Override
    public void updateUserInitials(String initials, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_ME");
        String id = UUID.randomUUID().toString();
        req.setRequestId(id);
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("initials_text", initials);

        Log.d(TAG, "updateUserInitials(), req={}", req);
        binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * Reads from getCurrentUser, so it never sees a Me left over from a previous user id.
     */
    @Override
    public String getLegalName() {
        return getCurrentUser().getLegalName();
    }

    /**
     * The request is built before the check. An empty or null name returns without sending
     * anything and without calling the callback.
     */
    @Override
    public void updateUserLegalName(String legalName, Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_ME");
        String id = UUID.randomUUID().toString();
        req.setRequestId(id);
        req.setObjectId(binderSdk.getUserId());
        if (TextUtils.isEmpty(legalName)) {
            Log.w(TAG, "<legalName> must not be null!");
            return;
        }
        req.addDataItem("legal_name", legalName);

        Log.d(TAG, "updateUserLegalName(), req3={}", req);
        binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public void updateJobTitle(String jobTitle, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_ME");
        String id = UUID.randomUUID().toString();
        req.setRequestId(id);
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("title", jobTitle);

        Log.d(TAG, "updateJobTitle(), req={}", req);
        binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * Unlike the three-argument updateUserEmail, an empty or null address throws
     * IllegalArgumentException instead of sending.
     */
    @Override
    public void updateUserEmail(String email, final Interactor.Callback<Void> callback) {
        if (!TextUtils.isEmpty(email)) {
            JsonRequest req = new JsonRequest("UPDATE_ME_EMAIL");
            String id = UUID.randomUUID().toString();
            req.setRequestId(id);
            req.setObjectId(binderSdk.getUserId());
            req.addDataItem("email", email);

            Log.d(TAG, "updateUserEmail(), req={}", req);
            binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
        } else {
            throw new IllegalArgumentException("<email> must not be null!");
        }
    }

    /**
     * All three thumbnail paths go into one UPDATE_ME_UPDATE_THUMBNAIL request, in the order
     * given.
     */
    @Override
    public void updateUserProfilePicture(String thumbnailPath, String thumbnail2xPath,
                                         String thumbnail4xPath, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_ME_UPDATE_THUMBNAIL");
        String id = UUID.randomUUID().toString();
        req.setRequestId(id);
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("thumbnail_path", thumbnailPath);
        req.addDataItem("thumbnail2x_path", thumbnail2xPath);
        req.addDataItem("thumbnail4x_path", thumbnail4xPath);

        Log.d(TAG, "updateUserProfilePicture(), req={}", req);
        binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public void clearUserProfilePicture(final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_ME_CLEAR_THUMBNAIL");
        String id = UUID.randomUUID().toString();
        req.setRequestId(id);
        req.setObjectId(binderSdk.getUserId());

        Log.d(TAG, "clearUserProfilePicture(), req={}", req);
        binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public void requestEmailVerification(final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("RESEND_VERIFY_EMAIL");
        String id = UUID.randomUUID().toString();
        req.setRequestId(id);
        req.setObjectId(binderSdk.getUserId());

        Log.d(TAG, "requestEmailVerification(), req={}", req);
        binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * An empty group id returns without calling the callback. The org id becomes the object id
     * only when it is known, and the invited group id travels in the data item id.
     */
    @Override
    public void acceptOrgInvitation(String groupId, final Interactor.Callback<Void> callback) {
        if (TextUtils.isEmpty(groupId)) {
            Log.w(TAG, "acceptOrgInvitation(), <groupId> cannot be empty!");
            return;
        }

        JsonRequest req = new JsonRequest("GROUP_ACCEPT");
        String id = UUID.randomUUID().toString();
        req.setRequestId(id);
        if (!TextUtils.isEmpty(getOrgId())) {
            req.setObjectId(getOrgId());
        }
        req.addDataItem("id", groupId);

        Log.d(TAG, "acceptOrgInvitation(), req={}", req);
        binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * Same shape as acceptOrgInvitation, with GROUP_DECLINE as the request.
     */
    @Override
    public void declineOrgInvitation(String groupId, final Interactor.Callback<Void> callback) {
        if (TextUtils.isEmpty(groupId)) {
            Log.w(TAG, "declineOrgInvitation(), <groupId> cannot be empty!");
            return;
        }

        JsonRequest req = new JsonRequest("GROUP_DECLINE");
        String id = UUID.randomUUID().toString();
        req.setRequestId(id);
        if (!TextUtils.isEmpty(getOrgId())) {
            req.setObjectId(getOrgId());
        }
        req.addDataItem("id", groupId);

        Log.d(TAG, "declineOrgInvitation(), req={}", req);
        binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * A null invitees object returns without calling the callback. Emails and user ids are each
     * optional: a null list is left out, so a request can carry neither.
     */
    @Override
    public void inviteOrgMembers(InviteesVO invitees, final Interactor.Callback<Void> callback) {
        if (invitees == null) {
            Log.w(TAG, "inviteOrgMembers(), <invitees> cannot be null!");
            return;
        }

        JsonRequest req = new JsonRequest("GROUP_ADD_MEMBER");
        String id = UUID.randomUUID().toString();
        req.setRequestId(id);
        if (!TextUtils.isEmpty(getOrgId())) {
            req.setObjectId(getOrgId());
        }
        if (invitees.getEmails() != null) {
            req.addDataItem("emails", invitees.getEmails());
        }
        if (invitees.getUserIds() != null) {
            req.addDataItem("user_ids", invitees.getUserIds());
        }

        Log.d(TAG, "inviteOrgMembers(), req={}", req);
        binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * On success the callback completes at once if an org id is already known. Otherwise it is
     * queued in orgCallbacks until handleUserEvent sees SUBCRIBE_ORG_CHANGED. A failure reports
     * the SDK error straight away.
     */
    @Override
    public void createOrg(@NonNull String name, @NonNull String avatarUrl, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("CREATE_GROUP");
        String id = UUID.randomUUID().toString();
        req.setRequestId(id);
        req.addDataItem("name", name);
        req.addDataItem("plan_code", avatarUrl);

        Log.d(TAG, "createOrg(), req={}", req);
        binderSdk.sendRequest(req, (response, s) -> {
            if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                if (!TextUtils.isEmpty(getOrgId())) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    orgCallbacks.add(callback);
                }
            } else {
                if (callback != null) {
                    callback.onError(response.getErrorCode(),
                            response.getErrorDescription());
                }
            }
        });
    }

    /**
     * Always returns 0; the outcome arrives only through the callback.
     */
    @Override
    public int logout(final Interactor.Callback<Void> callback) {
        String id = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("LOGOUT");
        req.setRequestId(id);
        Log.d(TAG, "logout(), req={}", req);
        binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
        return 0;
    }

    /**
     * Same as logout apart from the request name, and also always returns 0.
     */
    @Override
    public int logoutWithNotification(final Interactor.Callback<Void> callback) {
        String id = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("LOGOUT_WITH_NOFITICATION");
        req.setRequestId(id);
        Log.d(TAG, "logout(), req={}", req);
        binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
        return 0;
    }

    /**
     * Never returns null. A new Me is made when none is cached or when the cached one belongs to
     * another user id, for example after a different login. Objects.equals treats two null ids as
     * equal, so the cached object is kept in that case.
     */
    @Override
    @NonNull
    public Me getCurrentUser() {
        if (currentUser == null || !Objects.equals(currentUser.getUserId(), binderSdk.getUserId())) {
            Me me = new Me();
            currentUser = me;
            me.setObjectId(binderSdk.getUserId());
            Log.d(TAG, "getCurrentUser: me={}", currentUser);
        }
        return currentUser;
    }

    @Override
    public int getUserLevelType() {
        return getCurrentUser().getLevelType();
    }

    @Override
    public boolean isOrgMember() {
        return getCurrentUser().isOrgMember();
    }

    @Override
    public boolean isOrgInvited() {
        return getCurrentUser().isOrgInvited();
    }

    @Override
    public String getOrgName() {
        return getCurrentUser().getOrgName();
    }

    /**
     * Returns null for a user with no org. Otherwise the alias property is read from the org
     * object with an empty item id.
     */
    @Override
    public String getOrgAlias() {
        String orgId = getOrgId();
        if (TextUtils.isEmpty(orgId)) {
            Log.w(TAG, "getOrgAlias: not an org user!");
            return null;
        }

        return binderSdk.getPropertyStringValue(orgId, "", "alias");
    }

    /**
     * Read from the user object, not the org, under org_member_alias. getPersonalUrl combines it
     * with the org alias.
     */
    @Override
    public String getOrgUserAlias() {
        return binderSdk.getPropertyStringValue(binderSdk.getUserId(), "", "org_member_alias");
    }

    /**
     * 0 when the user has no org. Otherwise it is the org's content_editable_interval property.
     */
    @Override
    public long getContentEditInterval() {
        String orgId = getOrgId();
        if (TextUtils.isEmpty(orgId)) {
            Log.w(TAG, "getContentEditInterval: not an org user!");
            return 0L;
        }

        return binderSdk.getPropertyLongValue(orgId, "", "content_editable_interval");
    }

    /**
     * Without an org id it returns without sending and without calling the callback. The request
     * itself targets the user object, not the org.
     */
    @Override
    public void setOrgUserAlias(String alias, Interactor.Callback<Void> callback) {
        String orgId = getOrgId();
        if (TextUtils.isEmpty(orgId)) {
            Log.w(TAG, "setOrgUserAlias: not an org user!");
            return;
        }

        JsonRequest req = new JsonRequest("UPDATE_GROUP_MEMBER_ALIAS");
        String id = UUID.randomUUID().toString();
        req.setRequestId(id);
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("alias", alias);

        Log.d(TAG, "setOrgUserAlias: req={}", req);
        binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * The mocked org id is used only when the SDK user id is empty and fetchMockOrgId has stored a
     * group. Otherwise the cached Me supplies the id, which may be null or empty for a user
     * outside any org. getCurrentUser runs first, so it can create a new Me.
     */
    @Override
    public String getOrgId() {
        Me user = getCurrentUser();
        if (binderSdk != null && TextUtils.isEmpty(binderSdk.getUserId()) && mockGroup != null) {
            Log.w(TAG, "getOrgId: use mocked orgId!");
            return mockGroup.getGroupId();
        }
        return user.getOrgId();
    }

    @Override
    public boolean isSipRegistered() {
        return getCurrentUser().isSipRegistered();
    }

    @Override
    public String getSipRegistrationMessage() {
        return getCurrentUser().getSipRegistrationMessage();
    }

    @Override
    public int getUnreadVoiceMailCount() {
        return getCurrentUser().getUnreadVoiceMailCount();
    }

    @Override
    public boolean hasUnreadVoiceMail() {
        return getCurrentUser().hasUnreadVoiceMail();
    }

    /**
     * False without an org. Otherwise it is the org's org_has_sip flag.
     */
    @Override
    public boolean hasSIPCall() {
        String orgId = getOrgId();
        if (!TextUtils.isEmpty(orgId)) {
            return binderSdk.getPropertyBoolValue(orgId, "", "org_has_sip");
        }
        return false;
    }

    /**
     * True only when the user has a non-empty SIP configuration and the org also has SIP enabled.
     */
    @Override
    public boolean isSIPConfigured() {
        return !TextUtils.isEmpty(getSIPConfiguration()) && hasSIPCall();
    }

    /**
     * Parses the user's SIP configuration as JSON. optString returns an empty string for a missing
     * SipVoicemail, so a missing key, an empty number and a parse error all give false.
     */
    @Override
    public boolean isSIPVoiceMailConfigured() {
        if (!isSIPConfigured()) {
            return false;
        }

        try {
            JSONObject jsonObject = new JSONObject(getSIPConfiguration());
            String voiceMailNum = jsonObject.optString("SipVoicemail");
            if (!TextUtils.isEmpty(voiceMailNum)) {
                return true;
            }
        } catch (JSONException e) {
            Log.d(TAG, "", e);
        }
        return false;
    }

    /**
     * False without an org. Otherwise it is the org's org_has_board_owner_delegate flag.
     */
    @Override
    public boolean hasDelegate() {
        String orgId = getOrgId();
        if (!TextUtils.isEmpty(orgId)) {
            return binderSdk.getPropertyBoolValue(orgId, "", "org_has_board_owner_delegate");
        }
        return false;
    }

    @Override
    public String getSIPConfiguration() {
        return getCurrentUser().getSIPConfiguration();
    }

    @Override
    public String getOrgType() {
        return getCurrentUser().getOrgType();
    }

    @Override
    public boolean isOrgOwner() {
        return getCurrentUser().isOrgOwner();
    }

    /**
     * Success completes with the parsed plan_pack_info object. A reply without data, or text that
     * fails to parse, still completes, with null.
     */
    @Override
    public void fetchPlanPackage(final Interactor.Callback<JSONObject> callback) {
        JsonRequest req = new JsonRequest("GET_PLAN_PACK_INFO");
        req.setRequestId(UUID.randomUUID().toString());

        Log.d(TAG, "fetchPlanPackage(), req={}", req);
        binderSdk.sendRequest(req, (response, s) -> {
            if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                JSONObject object = null;
                JsonResponseData re = response.getDatas();
                if (re != null) {
                    String packInfo = re.stringValueWithKey("plan_pack_info");
                    Log.d(TAG, "fetchPlanPackage(), strPackInfo={}", packInfo);
                    try {
                        object = new JSONObject(packInfo);
                    } catch (JSONException e) {
                        Log.d(TAG, "", e);
                    }
                }
                if (callback != null) {
                    callback.onCompleted(object);
                }
            } else {
                if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void sendBusinessProInfo(final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("USER_SEND_ABOUT_BUSINESS_PRO_EMAIL");
        String id = UUID.randomUUID().toString();
        req.setRequestId(id);
        req.setObjectId(binderSdk.getUserId());

        Log.d(TAG, "sendBusinessProInfo(), req={}", req);
        binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public boolean hasSignature() {
        return getCurrentUser().hasSignature();
    }

    @Override
    public boolean hasInitials() {
        return getCurrentUser().hasInitials();
    }

    @Override
    public boolean hasInitialsText() {
        return getCurrentUser().hasInitialsText();
    }

    /**
     * Records one call entry for the current user. All six values are passed through unchanged.
     */
    @Override
    public void sendUCCallFeed(String from_user_id,
                               String to_user_id,
                               String board_id,
                               long start_time,
                               long end_time,
                               int status,
                               Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("USER_CREATE_BOARD_CALL_LOG");
        String id = UUID.randomUUID().toString();
        req.setRequestId(id);
        req.setObjectId(binderSdk.getUserId());

        req.addDataItem("from_user_id", from_user_id);
        req.addDataItem("to_user_id", to_user_id);
        req.addDataItem("board_id", board_id);
        req.addDataItem("start_time", start_time);
        req.addDataItem("end_time", end_time);
        req.addDataItem("status", status);

        binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public String getSignature() {
        return getCurrentUser().getSignature();
    }

    @Override
    public String getInitials() {
        return getCurrentUser().getInitials();
    }

    @Override
    public String getInitialsText() {
        return getCurrentUser().getInitialsText();
    }

    /**
     * An empty key or value fails with onError(400) and sends nothing. The tag is sent as a
     * one-element list of key and value objects under tags. tagsMap gains the tag only when the
     * ADD event comes back through handleTagsUpdated.
     */
    @Override
    public void createUserTag(String key, String value, Interactor.Callback<Void> callback) {
        Log.d(TAG, "createUserTag(), key={}, value={}", key, value);
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            if (callback != null) {
                callback.onError(400, "createUserTag Invalid request");
            }

            Log.w(TAG, "invalid key or tagValue");
            return;
        }

        JsonRequest req = new JsonRequest("USER_CREATE_TAG");
        String id = UUID.randomUUID().toString();
        req.setRequestId(id);
        req.setObjectId(binderSdk.getUserId());
        List<JSONObject> datas = new ArrayList<>();
        JSONObject data = new JSONObject();
        try {
            data.put("key", key);
            data.put("value", value);
            datas.add(data);
            req.addDataItem("tags", datas);
        } catch (JSONException e) {
            Log.d(TAG, "", e);
        }

        binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * A null tag fails with onError(400). The tag is addressed by its server id as the item id and
     * resent with its current key and the new value. tagsMap is not changed here, and the later
     * UPDATE event only notifies the tag callbacks.
     */
    @Override
    public void updateUserTag(MxTag tag, String newValue, Interactor.Callback<Void> callback) {
        if (tag == null) {
            if (callback != null) {
                callback.onError(400, "updateUserTag Invalid request");
            }

            Log.w(TAG, "updateUserTag invalid key or tagValue");
            return;
        }

        String key = tag.getKey();
        Log.d(TAG, "updateUserTag(), key={}, value={}", key, newValue);

        JsonRequest req = new JsonRequest("USER_UPDATE_TAG");
        String id = UUID.randomUUID().toString();
        req.setRequestId(id);
        req.setObjectId(binderSdk.getUserId());
        req.setItemId(tag.getId());

        req.addDataItem("key", tag.getKey());
        req.addDataItem("value", newValue);

        binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * A null tag fails with onError(400). The tag is addressed by usertag_id. The local entry is
     * removed only when the DELETE event returns through handleTagsUpdated.
     */
    @Override
    public void deleteUserTag(MxTag tag, Interactor.Callback<Void> callback) {
        if (tag == null) {
            if (callback != null) {
                callback.onError(400, "deleteUserTag Invalid request");
            }

            Log.w(TAG, "deleteUserTag invalid key or tagValue");
            return;
        }

        JsonRequest req = new JsonRequest("USER_DELETE_TAG");
        String id = UUID.randomUUID().toString();
        req.setRequestId(id);
        req.setObjectId(binderSdk.getUserId());

        req.addDataItem("usertag_id", tag.getId());
        String key = tag.getKey();
        Log.d(TAG, "deleteUserTag(), key={}, value={}", key);

        binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * Returns a new list in insertion order, so callers can change it without touching tagsMap.
     */
    @Override
    public List<MxTag> getTags() {
        return new ArrayList<>(tagsMap.values());
    }

    /**
     * Returns null when no tag is stored under the key.
     */
    @Override
    public MxTag getTag(String key) {
        if (tagsMap.containsKey(key))
            return tagsMap.get(key);
        else
            return null;
    }

    /**
     * An empty url completes with null at once. On success the file path is read from the nested
     * properties object, and a reply without it also completes with null.
     */
    @Override
    public void readAppResource(String url, Interactor.Callback<String> callback) {
        if (TextUtils.isEmpty(url)) {
            Log.i(TAG, "readAppResource: <url> must not be empty!");

            if (callback != null) {
                callback.onCompleted(null);
            }
            return;
        }
        JsonRequest req = new JsonRequest("READ_APP_RESOURCE");
        String id = UUID.randomUUID().toString();
        req.setRequestId(id);
        req.setObjectId(binderSdk.getUserId());

        req.addDataItem("url", url);

        Log.d(TAG, "readAppResource: req={}", req);
        binderSdk.sendRequest(req, (response, s) -> {
            if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                String filePath = null;
                JsonResponseData re = response.getDatas();
                // The assignment steps into properties only when the top-level data exists.
                if (re != null && (re = re.dataWithKey("properties")) != null) {
                    filePath = re.stringValueWithKey("file_path");
                }
                if (callback != null) {
                    callback.onCompleted(filePath);
                }
            } else {
                if (callback != null) {
                    callback.onError(response.getErrorCode(),
                            response.getErrorDescription());
                }
            }
        });
    }

    /**
     * Lists the org's bot users, including AI agents when asked. Disabled chat, review and prepare
     * agents are dropped; every other bot is kept. A missing list completes with an empty list,
     * not null.
     */
    @Override
    public void fetchAllBots(boolean includeAiAgent, Interactor.Callback<List<BizGroupMember>> callback) {
        String reqId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(reqId);
        req.setObjectId(getOrgId());
        req.addDataItem("property", "group_bot_users");
        req.addDataItem("include_ai_agent", includeAiAgent);
        Log.d(TAG, "fetchAllBots(), request={}", req);
        binderSdk.sendRequest(req, (response, s) -> {
            if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                List<BizGroupMember> members = new ArrayList<>();
                JsonResponseData responseData = response.getDatas();
                List<JsonResponseData> datas = responseData != null
                        ? responseData.datasWithKey("group_bot_users") : null;
                if (datas != null) {
                    for (JsonResponseData data : datas) {
                        String id = data.stringValueWithKey("id");
                        BizGroupMember member = new BizGroupMember();
                        member.setId(id);
                        member.setObjectId(getOrgId());
                        if ((member.isChatAgent() && member.isDisabled()) ||
                                (member.isReviewAgent() && member.isDisabled()) ||
                                (member.isPrepareAgent() && member.isDisabled())) {
                            continue;
                        }
                        members.add(member);
                    }
                }
                if (callback != null) {
                    callback.onCompleted(members);
                }
            } else if (callback != null) {
                callback.onError(response.getErrorCode(),
                        response.getErrorDescription());
            }
        });
    }

    /**
     * Returns the first member the response handler put into resultList by the time sendRequest
     * returns, else null. A member is added only for a success reply with a non-empty item_id.
     */
    @Override
    public BizGroupMember fetchInboxBot() {
        String reqId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("QUERY_INBOX_BOT_USER");
        req.setRequestId(reqId);
        req.setObjectId(getOrgId());
        Log.d(TAG, "fetchInboxBot(), request={}", req);
        List<BizGroupMember> resultList = new ArrayList<>();
        binderSdk.sendRequest(req, (response, s) -> {
            Log.d(TAG, "fetchInboxBot(), response={}", response);
            if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                JsonResponseData data = response.getDatas();
                String id = data.stringValueWithKey("item_id");
                if (!TextUtils.isEmpty(id)) {
                    resultList.add(new BizGroupMember(getOrgId(), id));
                }
            }
        });
        return resultList.size() > 0 ? resultList.get(0) : null;
    }

    /**
     * Same pattern as fetchInboxBot with QUERY_AI_BOT_USER. It returns null unless the handler
     * stored a member before sendRequest returned.
     */
    @Override
    public BizGroupMember fetchAIBot() {
        String reqId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("QUERY_AI_BOT_USER");
        req.setRequestId(reqId);
        req.setObjectId(getOrgId());
        Log.d(TAG, "fetchAIBot(), request={}", req);
        List<BizGroupMember> resultList = new ArrayList<>();
        binderSdk.sendRequest(req, (response, s) -> {
            Log.d(TAG, "fetchAIBot(), response={}", response);
            if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                JsonResponseData data = response.getDatas();
                String id = data.stringValueWithKey("item_id");
                if (!TextUtils.isEmpty(id)) {
                    resultList.add(new BizGroupMember(getOrgId(), id));
                }
            }
        });
        return resultList.size() > 0 ? resultList.get(0) : null;
    }

    /**
     * Creates a flexible personal room with the given topic and completes with its
     * meet_session_key.
     */
    @Override
    public void createPersonalRoom(Interactor.Callback<String> callback, String topic) {
        String reqId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("CREATE_PERSONAL_ROOM");
        req.setRequestId(reqId);
        req.addDataItem("topic", topic);
        req.addDataItem("is_flexible", Boolean.TRUE);
        Log.d(TAG, "createPersonalRoom(), request={}", req);
        binderSdk.sendRequest(req, (response, s) -> {
            if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                JsonResponseData data = response.getDatas();
                String meetKey = data.stringValueWithKey("meet_session_key");
                if (callback != null) {
                    callback.onCompleted(meetKey);
                }
            } else if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        });
    }

    /**
     * Built only from the user's personal_room property; no request is sent. Returns null when
     * that property is empty.
     */
    @Override
    public UserBinder getPersonalRoom() {
        UserBinder binder = null;
        String id = binderSdk.getPropertyStringValue(binderSdk.getUserId(), "", "personal_room");
        if (!TextUtils.isEmpty(id)) {
            binder = new UserBinder();
            binder.setId(id);
            binder.setObjectId(binderSdk.getUserId());
        }
        return binder;
    }

    @Override
    public String getPersonalUrl() {
        UserBinder personalRoom = getPersonalRoom();
        String meetUrl = personalRoom != null ? personalRoom.getMeetUrl() : null;
        String domain = null;
        String roomId = null;
        if (meetUrl != null) {
            if (meetUrl.indexOf("www") != -1) {
                domain = meetUrl.substring(meetUrl.indexOf("www") + 4, meetUrl.lastIndexOf("/"));
                roomId = meetUrl.substring(meetUrl.indexOf("www") + 4);
            } else if (meetUrl.indexOf("://") != -1) {
                domain = meetUrl.substring(meetUrl.indexOf("://") + 3, meetUrl.lastIndexOf("/"));
                roomId = meetUrl.substring(meetUrl.indexOf("://") + 3);
            }
        }
        if (TextUtils.isEmpty(domain)) {
            return "";
        }

        String orgAlias = getOrgAlias();
        String orgMemberAlias = getOrgUserAlias();
        Log.d(TAG, "getPersonalUrl: domain={}, roomUrl={}, orgAlias={}, orgUserAlias={}", domain, roomId, orgAlias, orgMemberAlias);
        if (!TextUtils.isEmpty(orgAlias) && !TextUtils.isEmpty(orgMemberAlias)) {
            roomId = String.format("%s/room/%s/%s", domain, orgAlias, orgMemberAlias);
        }
        return roomId;
    }

    @Override
    public String getOriginalPersonalUrl() {
        UserBinder personalRoom = getPersonalRoom();
        String url = personalRoom != null ? personalRoom.getMeetUrl() : "";
        String orgAlias, orgMemberAlias, domain;
        if (!TextUtils.isEmpty(url)) {
            orgAlias = getOrgAlias();
            orgMemberAlias = getOrgUserAlias();
            domain = url.substring(0, url.lastIndexOf("/"));
            if (!TextUtils.isEmpty(orgAlias) && !TextUtils.isEmpty(orgMemberAlias)) {
                url = String.format("%s/room/%s/%s", domain, orgAlias, orgMemberAlias);
            }
        }
        return url;
    }

    /**
     * Needs both aliases; otherwise it fails with onError(404) and sends nothing. On success the
     * board id and meet key are copied into a new PersonalRoomData.
     */
    @Override
    public void fetchPersonalRoom(String orgAlias, String orgMemberAlias, Interactor.Callback<PersonalRoomData> callback) {
        if (!TextUtils.isEmpty(orgAlias) && !TextUtils.isEmpty(orgMemberAlias)) {
            JsonRequest req = new JsonRequest("GET_PERSONAL_ROOM_BY_ALIAS");
            req.setRequestId(UUID.randomUUID().toString());
            req.addDataItem("org_alias", orgAlias);
            req.addDataItem("org_member_alias", orgMemberAlias);

            Log.d(TAG, "fetchPersonalRoom: req={}", req);
            binderSdk.sendRequest(req, (response, s) -> {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData datas = response.getDatas();
                    String binderId = datas.stringValueWithKey("board_id");
                    String meetKey = datas.stringValueWithKey("meet_session_key");

                    PersonalRoomData roomData = new PersonalRoomData();
                    roomData.binderId = binderId;
                    roomData.meetKey = meetKey;

                    if (callback != null) {
                        callback.onCompleted(roomData);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            });
        } else if (callback != null) {
            callback.onError(404, "No org/user alias");
        }
    }

    /**
     * The level is sent unchanged as board_notification_level; there is no range check here.
     */
    @Override
    public void setBinderNotificationLevel(int level, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_ME");
        String id = UUID.randomUUID().toString();
        req.setRequestId(id);
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("board_notification_level", level);

        Log.d(TAG, "setBinderNotificationLevel: req={}", req);
        binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * The level is sent unchanged as session_notification_level.
     */
    @Override
    public void setMeetNotificationLevel(int level, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_ME");
        String id = UUID.randomUUID().toString();
        req.setRequestId(id);
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("session_notification_level", level);

        Log.d(TAG, "setMeetNotificationLevel: req={}", req);
        binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public void setEmailNotificationEnabled(boolean enabled, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_ME");
        String id = UUID.randomUUID().toString();
        req.setRequestId(id);
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("enable_notification_emails", enabled);

        Log.d(TAG, "setEmailNotificationEnabled: req={}", req);
        binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public DataUpgradeStatus getDataUpgradeStatus() {
        return dataUpgradeStatus;
    }

    @Override
    public UserLoadStatus getUserLoadStatus() {
        return userLoadStatus;
    }

    /**
     * Both passwords go to the server as given, and the result comes only through the callback.
     */
    @Override
    public void changePassword(@NonNull String oldPassword, @NonNull String newPassword, Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("CHANGE_PASSWORD");
        String id = UUID.randomUUID().toString();
        req.setRequestId(id);
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("old_password", oldPassword);
        req.addDataItem("new_password", newPassword);
        binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public void verifyPassword(String password, Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("VERIFY_PASSWORD");
        String id = UUID.randomUUID().toString();
        req.setRequestId(id);
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("password", password);
        binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * Reads the tag stored under that fixed key in tagsMap. Returns null until the tag list
     * contains it.
     */
    @Override
    public String getUCDeviceIdentifier() {
        MxTag deviceTag = null;
        if (tagsMap.containsKey("MXSoftPhoneRegisteredDeviceIdentifier")) {
            deviceTag = tagsMap.get("MXSoftPhoneRegisteredDeviceIdentifier");
        }
        if (deviceTag != null) {
            Log.d(TAG, "Current device tag is " + deviceTag.getValue());
            return deviceTag.getValue();
        }
        return null;
    }

    @Override
    public void deleteSignature(Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("USER_DELETE_SINGATURE");
        String id = UUID.randomUUID().toString();
        req.setRequestId(id);
        req.setObjectId(binderSdk.getUserId());

        Log.d(TAG, "deleteSignature(), req={}", req);
        binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * An empty signature returns without calling the callback. The style value is sent unchanged
     * next to it.
     */
    @Override
    public void updateUserSignature(@NonNull String signature, int style, Interactor.Callback<Void> callback) {
        if (TextUtils.isEmpty(signature)) {
            Log.w(TAG, "updateUserSignature: <filePath> cannot be empty!");
            return;
        }
        JsonRequest req = new JsonRequest("UPDATE_ME_UPDATE_SIGNATURE");
        String id = UUID.randomUUID().toString();
        req.setRequestId(id);
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("signature", signature);
        req.addDataItem("signature_style", style);

        Log.d(TAG, "updateUserSignature(), req={}", req);
        binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * First sends USER_DELETE_SINGATURE with no callback, then UPDATE_ME_CLEAR_SIGNATURE. Only the
     * second request's outcome reaches the caller.
     */
    @Override
    public void clearUserSignature(Interactor.Callback<Void> callback) {
        deleteSignature(null);

        JsonRequest req = new JsonRequest("UPDATE_ME_CLEAR_SIGNATURE");
        String id = UUID.randomUUID().toString();
        req.setRequestId(id);
        req.setObjectId(binderSdk.getUserId());

        Log.d(TAG, "clearUserSignature(), req={}", req);
        binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * Each part is sent only when non-empty, so passing just one leaves the other out of the
     * request.
     */
    @Override
    public void updateUserInitials(String initials, String text, Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_ME_UPDATE_INITIALS");
        String id = UUID.randomUUID().toString();
        req.setRequestId(id);
        req.setObjectId(binderSdk.getUserId());

        if (!TextUtils.isEmpty(initials)) {
            req.addDataItem("initials", initials);
        }
        if (!TextUtils.isEmpty(text)) {
            req.addDataItem("initials_text", text);
        }

        Log.d(TAG, "updateUserInitials(), req={}", req);
        binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public void clearUserInitials(Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_ME_CLEAR_INITIALS");
        String id = UUID.randomUUID().toString();
        req.setRequestId(id);
        req.setObjectId(binderSdk.getUserId());

        Log.d(TAG, "clearUserInitials(), req={}", req);
        binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * Uses the cached currentUser field rather than getCurrentUser, so it returns silently before
     * that cache exists. DownloadAdapter reports progress for the signature property, and the
     * override only adds a log line once the request is done.
     */
    @Override
    public void downloadUserSignature(EntityBase.OnDownloadListener listener) {
        if (currentUser == null) {
            Log.w(TAG, "downloadUserSignature: no user object!");
            return;
        }
        JsonRequest req = new JsonRequest("RETRIEVE_PROPERTY");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(currentUser.getObjectId());
        req.setItemId(currentUser.getId());
        req.addDataItem("properties", Arrays.asList("signature"));
        req.setReportProgress(true);
        binderSdk.sendRequest(req, new DownloadAdapter("signature", listener) {
            @Override
            public void onResponse(JsonResponse response, String callValueKey) {
                super.onResponse(response, callValueKey);
                if (response.isRequestDone()) {
                    Log.d(TAG, "downloadUserSignature: completed");
                }
            }
        });
    }

    /**
     * Same flow as downloadUserSignature, for the initials property.
     */
    @Override
    public void downloadUserInitials(EntityBase.OnDownloadListener listener) {
        if (currentUser == null) {
            Log.w(TAG, "downloadUserInitials: no user object!");
            return;
        }
        JsonRequest req = new JsonRequest("RETRIEVE_PROPERTY");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(currentUser.getObjectId());
        req.setItemId(currentUser.getId());
        req.addDataItem("properties", Arrays.asList("initials"));
        req.setReportProgress(true);
        binderSdk.sendRequest(req, new DownloadAdapter("initials", listener) {
            @Override
            public void onResponse(JsonResponse response, String callValueKey) {
                super.onResponse(response, callValueKey);
                if (response.isRequestDone()) {
                    Log.d(TAG, "downloadUserInitials: completed");
                }
            }
        });
    }

    /**
     * An empty subject or message returns without calling the callback. Sender name and email are
     * sent as given, and the attachment name and path only when non-empty.
     */
    @Override
    public void sendFeedback(@NonNull String subject, @NonNull String msg, String senderName, String senderEmail,
                             String filePath, String fileName, Interactor.Callback<Void> callback) {
        if (TextUtils.isEmpty(subject) || TextUtils.isEmpty(msg)) {
            Log.w(TAG, "sendFeedback(), <subject> or <message> cannot be empty!");
            return;
        }

        JsonRequest req = new JsonRequest("USER_SEND_FEEDBACK");
        String id = UUID.randomUUID().toString();
        req.setRequestId(id);
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("subject", subject);
        req.addDataItem("message", msg);
        req.addDataItem("name", senderName);
        req.addDataItem("email", senderEmail);
        if (!TextUtils.isEmpty(fileName)) {
            req.addDataItem("attachment_name", fileName);
        }
        if (!TextUtils.isEmpty(filePath)) {
            req.addDataItem("attachment_path", filePath);
        }

        Log.d(TAG, "sendFeedback(), req={}", req);
        binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * Runs the user subscription, tag list and role fetch once: it needs a non-empty user id and
     * the subscribed flag unset. The flag is set before the requests, so a nested call does
     * nothing.
     */
    @Override
    public void subscribe() {
        String userId = binderSdk.getUserId();
        if (!TextUtils.isEmpty(userId) && !subscribed) {
            Log.d(TAG, "subscribe: ");
            subscribed = true;
            subscribeUser();
            retrieveTags();
            retrieveUserRole();
        } else if (TextUtils.isEmpty(userId)) {
            Log.w(TAG, "subscribe: user id is empty!");
        }
    }

    /**
     * Runs each profile callback's onMeetRoomUpdated under the instance lock. handleUserEvent
     * calls it after resubscribing the personal room.
     */
    @Override
    public void notifyMeetRoomUpdated(BinderObject meetRoom) {
        synchronized (this) {
            for (OnMyProfileCallback callback : myProfileCallbacks) {
                callback.onMeetRoomUpdated(meetRoom);
            }
        }
    }

    /**
     * Uses a fresh request id each time and stores nothing, unlike subscribeMeetRoom. The reply
     * becomes a BinderObject through responseWithBoard.
     */
    @Override
    public void checkIsMeetRoom(@NonNull String meetKey, Interactor.Callback<BinderObject> callback) {
        String reqId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("CHECK_PERSONAL_ROOM");
        req.setRequestId(reqId);
        req.addDataItem("meet_key", meetKey);
        Log.d(TAG, "checkIsMeetRoom: req={}", req);
        binderSdk.sendRequest(req, ResponseUtils.responseWithBoard(callback));
    }

    /**
     * When nothing has been fetched, builds a default role from null data and the current
     * internal-user flag. The result is stored, so later calls return the same object until
     * retrieveUserRole or updateAnonymousUser replaces it.
     */
    @Override
    public UserRole getUserRole() {
        if (userRole == null) {
            boolean isInternal = getCurrentUser().isInternalUser();
            userRole = UserRole.from(null, isInternal);
        }
        return userRole;
    }

    /**
     * Throws IllegalStateException when this instance holds no SDK. Completes with qr_token, or
     * with null when the success reply has no data.
     */
    @Override
    public void createQRToken(final Interactor.Callback<String> callback) {
        if (binderSdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }

        Log.i(TAG, "createQRToken: ");

        JsonRequest req = new JsonRequest("CREATE_QR_TOKEN");
        String id = UUID.randomUUID().toString();
        req.setRequestId(id);
        req.setObjectId(binderSdk.getUserId());

        Log.d(TAG, "createQRToken: req={}", req);
        binderSdk.sendRequest(req, (response, s) -> {
            Log.d(TAG, "createQRToken: response={}");
            if (response.isRequestSuccess()) {
                String qrToken = null;
                JsonResponseData data = response.getDatas();
                if (data != null) {
                    qrToken = data.stringValueWithKey("qr_token");
                }
                if (callback != null) {
                    callback.onCompleted(qrToken);
                }
            } else if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        });
    }

    /**
     * The object id is whatever getOrgId returns, including null for a user without an org.
     * Completes with invitation_token, or null when the reply has no data.
     */
    @Override
    public void createInviteToken(final Interactor.Callback<String> callback) {
        if (binderSdk == null) {
            throw new IllegalStateException("createInviteToken The SDK must not be null");
        }

        Log.i(TAG, "createInviteToken: ");

        JsonRequest req = new JsonRequest("CREATE_UPDATE_INVITATION_TOKEN");
        String id = UUID.randomUUID().toString();
        req.setRequestId(id);
        req.setObjectId(getOrgId());

        Log.d(TAG, "createInviteToken: req={}", req);
        binderSdk.sendRequest(req, (response, s) -> {
            Log.d(TAG, "createInviteToken: response={}");
            if (response.isRequestSuccess()) {
                String qrToken = null;
                JsonResponseData data = response.getDatas();
                if (data != null) {
                    qrToken = data.stringValueWithKey("invitation_token");
                }
                if (callback != null) {
                    callback.onCompleted(qrToken);
                }
            } else if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        });
    }

    /**
     * On success the group is stored for getOrgId and its tags are cached. On error the stored
     * group is cleared, so getOrgId stops using a mocked id.
     */
    @Override
    public void fetchMockOrgId(String domain, final Interactor.Callback<GroupObject> callback) {
        if (binderSdk == null) {
            throw new IllegalStateException("fetchMockOrgId The SDK must not be null");
        }

        MEPCoreManager.getInstance().getGroupManager().retrieveMockGroup(new Interactor.Callback<GroupObject>() {
            @Override
            public void onCompleted(GroupObject groupObject) {
                mockGroup = groupObject;
                // Caching here lets getOrgTags return these tags while there is no logged-in or
                // non-anonymous user.
                cacheOrgTags(mockGroup.getTags());
                if (callback != null) {
                    callback.onCompleted(mockGroup);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                mockGroup = null;
                if (callback != null) {
                    callback.onError(errorCode, errorMsg);
                }
            }
        });
    }

    /**
     * Readiness depends on the error code alone: 400 means not deployed, and any other code,
     * including success, means deployed. The stored value then drives isAIServerReady. The request
     * goes through SdkFactory's SDK, not the field.
     */
    @Override
    public void checkIfAIServerDeployed(Function1<Boolean, Unit> callback) {
        Log.d(TAG, "checkIfAIServerDeployed: ");
        JsonRequest req = new JsonRequest("GET_AI_TOKEN");
        req.setRequestId(UUID.randomUUID().toString());
        SdkFactory.getBinderSdk().sendRequest(req, (response, s) -> {
            aiServerReady = response.getErrorCode() != 400;
            Log.d(TAG, "checkIfAIServerDeployed: deployed? {}", aiServerReady);
            if (callback != null) {
                callback.invoke(aiServerReady);
            }
        });
    }

    /**
     * A logged-in, non-anonymous user reads org_tags from the SDK and refreshes the cache. Anyone
     * else gets the cached copy, if setApplication has run. Empty or unparsable JSON gives null.
     */
    @Override
    public JSONObject getOrgTags() {
        String userId = binderSdk.getUserId();

        String json = null;
        if(!TextUtils.isEmpty(userId) && !binderSdk.isAnonymousUser()) {
            json = binderSdk.getPropertyStringValue(userId, "", "org_tags");
            // Cache for anonymous user
            cacheOrgTags(json);
        } else {
            // Fetch from SharedPreferences
            if (sharedPreferences != null) {
                json = sharedPreferences.getString("tags", null);
                Log.i(TAG, "getOrgTags: use cache");
            }
        }

        Log.d(TAG, "getOrgTags(), userId={}, json={}", userId, json);
        try {
            return TextUtils.isEmpty(json) ? null : new JSONObject(json);
        } catch (JSONException e) {
            Log.d(TAG, "", e);
        }
        return null;
    }

    /**
     * Writes only a non-null value that differs from the cached one, so repeated reads do not
     * rewrite the file. apply saves in the background. Does nothing before setApplication.
     */
    @Override
    public void cacheOrgTags(String json) {
        Log.d(TAG, "cacheOrgTags: ");
        if (sharedPreferences != null) {
            String cache = sharedPreferences.getString("tags", null);
            if (json != null && !json.equals(cache)) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("tags", json);
                editor.apply();
            }
        }
    }

    /**
     * Without an org it returns without calling the callback. server must be a decimal integer
     * string: Integer.valueOf turns "3" into 3 and throws NumberFormatException for anything else.
     */
    @Override
    public void getOrgResource(String server, Interactor.Callback<String> callback) {
        String orgId = getOrgId();
        if (TextUtils.isEmpty(orgId)) {
            Log.w(TAG, "getOrgResource: not an org user!");
            return;
        }
        JsonRequest req = new JsonRequest("DOWNLOAD_RESOURCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(orgId);
        req.addDataItem("sequence", Integer.valueOf(server));

        Log.d(TAG, "getOrgResource: req={}", req);
        binderSdk.sendRequest(req, ResponseUtils.responseWithResourcePath(callback));
    }

    @Override
    public void updateUserTimeZone(String timeZone, Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_ME");
        String id = UUID.randomUUID().toString();
        req.setRequestId(id);
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("timezone", timeZone);

        Log.d(TAG, "updateUserTimeZone(), req={}", req);
        binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * An empty language is left out, so the UPDATE_ME request then carries no data item.
     */
    @Override
    public void updateUserLanguage(String language, Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_ME");
        String id = UUID.randomUUID().toString();
        req.setRequestId(id);
        req.setObjectId(binderSdk.getUserId());
        if (!TextUtils.isEmpty(language)) {
            req.addDataItem("language", language);
        }
        Log.d(TAG, "updateUserLanguage(), req={}", req);
        binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * A success reply without data calls neither onCompleted nor onError.
     */
    @Override
    public void getAnonymousUser(Interactor.Callback<String> callback) {
        JsonRequest req = new JsonRequest("GET_ANOYMOUS_USER");
        req.setRequestId(UUID.randomUUID().toString());
        Log.d(TAG, "getAnonymousUser: req={}", req);
        binderSdk.sendRequest(req, (response, s) -> {
            Log.d(TAG, "getAnonymousUser: response={}", response);
            if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                JsonResponseData re = response.getDatas();
                if (re != null) {
                    String id = re.stringValueWithKey("user_id");
                    if (callback != null) {
                        callback.onCompleted(id);
                    }
                }
            } else if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        });
    }

    /**
     * idsPair must not be null, and each id is sent only when non-empty. A non-empty ACL JSON is
     * applied when the reply arrives, whatever the outcome: userRole is rebuilt from it and the
     * ACL manager re-initialised, while bad JSON is only logged. The callback then gets the
     * request outcome.
     */
    @Override
    public void updateAnonymousUser(String token, Pair<String, String> idsPair, String aclAsJson, Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_ANOYMOUS_USER");
        String reqId = UUID.randomUUID().toString();
        req.setRequestId(reqId);
        if (!TextUtils.isEmpty(idsPair.getFirst())) {
            req.addDataItem("user_id", idsPair.getFirst());
        }
        if (!TextUtils.isEmpty(idsPair.getSecond())) {
            req.addDataItem("board_id", idsPair.getSecond());
        }
        Log.d(TAG, "updateAnonymousUser: req={}, aclAsJson={}", req, aclAsJson);
        binderSdk.sendRequest(req, (response, s) -> {
            Log.d(TAG, "updateAnonymousUser: response={}", response);
            if (!TextUtils.isEmpty(aclAsJson)) {
                try {
                    Me currentUser = getCurrentUser();
                    Log.d(TAG, "updateAnonymousUser: isInternal=" + currentUser.isInternalUser());
                    userRole = UserRole.from(new JsonResponseData(new JSONObject(aclAsJson)), currentUser.isInternalUser());
                    Log.d(TAG, "updateAnonymousUser: acl=" + userRole);
                    MEPCoreManager.getInstance().getACLManager().reInitUserRole();
                } catch (JSONException e) {
                    Log.e(TAG, "updateAnonymousUser: failed", e);
                }
            }
            if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                if (callback != null) {
                    callback.onCompleted(null);
                }
            } else if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        });
    }

    /**
     * Sends the device's current time in milliseconds, and the reply is only logged.
     */
    @Override
    public void updateActionAccessTime() {
        JsonRequest req = new JsonRequest("UPDATE_ACTION_ITEM");
        String reqId = UUID.randomUUID().toString();
        req.setRequestId(reqId);
        req.addDataItem("action_accessed_time", System.currentTimeMillis());
        req.setObjectId(binderSdk.getUserId());
        Log.d(TAG, "updateActionAccessTime: req={}", req);
        binderSdk.sendRequest(req, (response, s) -> {
            Log.d(TAG, "updateActionAccessTime: response={}", response);
        });
    }

    /**
     * The flag is sent unchanged as enable_digest_email.
     */
    @Override
    public void updateEnableDigestEmail(boolean enable, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_ME");
        String id = UUID.randomUUID().toString();
        req.setRequestId(id);
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("enable_digest_email", enable);

        Log.d(TAG, "updateEnableDigestEmail(), req={}", req);
        binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public int getSignatureStyle() {
        return getCurrentUser().getSignatureStyle();
    }

    /**
     * Returns the live map, so changes made through it show up in getTags, getTag and the tag
     * handlers.
     */
    @Override
    public HashMap<String, MxTag> getTagsMap() {
        return tagsMap;
    }

    /**
     * Sends the new email without checks and adds the verification code only when it is non-empty,
     * unlike the two-argument overload, which throws on an empty email.
     */
    @Override
    public void updateUserEmail(String newEmail, String verificationCode, Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_ME_EMAIL");
        String id = UUID.randomUUID().toString();
        req.setRequestId(id);
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("email", newEmail);
        if (!TextUtils.isEmpty(verificationCode)) {
            req.addDataItem("verification_code", verificationCode);
        }

        Log.d(TAG, "updateUserEmail(), req={}", req);
        binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * Sends both values without checks; the result comes only through the callback.
     */
    @Override
    public void updateUserPhone(String newPhone, String verificationCode, Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_ME_PHONE_NUMBER");
        String id = UUID.randomUUID().toString();
        req.setRequestId(id);
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("phone_number", newPhone);
        req.addDataItem("verification_code", verificationCode);

        Log.d(TAG, "updateUserPhone(), req={}", req);
        binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * The busy-time JSON becomes the whole request data instead of being added item by item.
     */
    @Override
    public void saveMeetAvailabilityData(JSONObject busyTime, Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_ME_BUSY_TIME");
        String id = UUID.randomUUID().toString();
        req.setRequestId(id);
        req.setObjectId(binderSdk.getUserId());
        req.setData(busyTime);

        Log.d(TAG, "saveMeetAvailabilityData(), req={}", req);
        binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * Carries no object id. Completes with null on success and passes the SDK error otherwise.
     */
    @Override
    public void sendKeepAlive(Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("USER_KEEP_ALIVE");
        req.setRequestId(UUID.randomUUID().toString());

        Log.v(TAG, "sendKeepAlive(), req={}", req);
        binderSdk.sendRequest(req, (response, s) -> {
            if (response.isRequestSuccess()) {
                if (callback != null) {
                    callback.onCompleted(null);
                }
            } else {
                if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void setWorkspaceReminderEnabled(boolean enable, final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_ME");
        String id = UUID.randomUUID().toString();
        req.setRequestId(id);
        req.setObjectId(binderSdk.getUserId());
        // The flag is inverted and sent under the turn_off_board_action_reminder key.
        req.addDataItem("turn_off_board_action_reminder", !enable);

        Log.d(TAG, "setWorkspaceReminderEnabled: req={}", req);
        binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }
}
