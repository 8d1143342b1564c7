/*
 * Turns user-binder operations into JsonRequest messages for the MxBinderSdk taken from
 * SdkFactory, and turns each JsonResponse back into UserBinder, OrgPublicBinder, BinderObject or
 * MeetingInfo values that are handed to a callback. Most operations are one-shot: a random UUID
 * request id, a request type string, data and option items, then sendRequest with a listener. Two
 * long-lived subscriptions keep in-memory maps current, one for the user's timeline and one for an
 * org's public binders: the first reply fills the map, and later pushes add, patch or remove
 * entries before listeners are told. unsubscribe, unsubscribeOrgPublicBinders and cleanup empty
 * those maps and drop the listeners, so listeners must be set again after resubscribing.
 */
package com.belrazo.binder.model.interactor;

import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.ResponseUtils;
import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderWorkflow;
import com.belrazo.binder.model.entity.MeetingInfo;
import com.belrazo.binder.model.entity.OrgPublicBinder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.util.CoreSdkUtils;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.JsonHelper;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance owns its own SDK reference, subscription ids and caches. Two instances subscribed
 * at the same time therefore register separate listeners and keep separate maps. The maps are read
 * and written both by the public methods and by the SDK listener callbacks registered here.
 */
public class UserBindersInteractorImpl implements UserBindersInteractor {

    private static final String TAG = "UserBindersInteractorImpl";

    /**
     * Taken once in the constructor. subscribe, retrieveBinders, subscribeOrgPublicBinders and
     * retrieveContentLibraryBinders throw IllegalStateException when it is null.
     */
    private MxBinderSdk binderSdk;
    /**
     * Request id of the live timeline subscription, and also the key of its registered listener;
     * null or empty means not subscribed. subscribe sets it and unsubscribe clears it. While it is
     * non-empty, another subscribe call answers from the cache and sends nothing.
     */
    private String binderSubscribeId;
    /**
     * Same role as binderSubscribeId for the org-public subscription. subscribeOrgPublicBinders
     * sets it and unsubscribeOrgPublicBinders clears it.
     */
    private String orgPublicSubscribeId;

    /**
     * Cache keyed by the user-binder id, which is the reply's "id" field and not the binder id.
     * handleRetrieveBindersResponse fills it, handleBindersUpdate patches it, the create handlers
     * read it to reuse an existing entry, and unsubscribe empties it.
     */
    private Map<String, UserBinder> userBinders = new HashMap<>();
    /**
     * Cache keyed by the org-public entry id. The first subscription reply replaces its contents
     * and later pushes patch it. Listeners receive its live values() view, not a copy.
     */
    private Map<String, OrgPublicBinder> orgPublicBinders = new HashMap<>();
    /**
     * Receives the created, updated and deleted batches from the timeline subscription. It is set
     * through setOnUserBinderCallback and reset to null by unsubscribe when a subscription was
     * active.
     */
    private OnUserBinderCallback userBinderCallback;
    /**
     * Receives the full org-public list after each applied push. It is reset to null by
     * unsubscribeOrgPublicBinders when a subscription was active.
     */
    private OnOrgPublicBinderCallback orgPublicBinderCallback;

    /**
     * Default constructor
     */
    public UserBindersInteractorImpl() {
        super();
        // The SDK is read from SdkFactory once, here, so the instance keeps whatever SDK object
        // the factory returned at construction.
        binderSdk = SdkFactory.getBinderSdk();
    }

    /**
     * Favorite toggle for org-public binders. Unlike the FAVORITE_BOARD/UNFAVORITE_BOARD path, it
     * is an UPDATE_ORG_PUBLIC_BOARD request addressed to the current user, with the user-binder id
     * as item and the flag in is_favorite.
     */
    private JsonRequest buildFavoriteRequest(UserBinder binder, boolean favorited) {
        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("UPDATE_ORG_PUBLIC_BOARD");
        req.setRequestId(requestId);
        req.setObjectId(binderSdk.getUserId());
        req.setItemId(binder.getId());
        req.addDataItem("is_favorite", favorited);
        return req;
    }

    /**
     * Org-public counterpart of the unread-badge request. It has the same UPDATE_ORG_PUBLIC_BOARD
     * shape as buildFavoriteRequest, but its only data item is accessed_time set to 0L.
     */
    private JsonRequest buildMarkReadRequest(UserBinder binder) {
        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("UPDATE_ORG_PUBLIC_BOARD");
        req.setRequestId(requestId);
        req.setObjectId(binderSdk.getUserId());
        req.setItemId(binder.getId());
        req.addDataItem("accessed_time", 0L);
        return req;
    }

    /**
     * Shared by the timeline subscription's first reply and by retrieveBinders. On success each
     * board entry becomes a new UserBinder, put into userBinders under its id, replacing any
     * earlier object with that id. The callback then gets the whole cache, so binders cached
     * earlier but absent from this reply are included as well. A failed reply passes the error
     * code and description through unchanged.
     */
    private void handleRetrieveBindersResponse(JsonResponse resp, Interactor.Callback<Collection<UserBinder>> callback) {
        if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData datas = resp.getDatas();
            List<JsonResponseData> boards = datas.datasWithKey("boards");
            if (boards != null) {
                for (JsonResponseData board : boards) {
                    // Each board carries three ids: id is the cache key, board_id is kept as the
                    // inner binder id, and real_board_id becomes the binder id that later requests
                    // such as ACCEPT_BOARD, DELETE_BOARD and DUPLICATE_BOARD send.
                    String id = board.stringValueWithKey("id");
                    String innerBinderId = board.stringValueWithKey("board_id");
                    String binderId = board.stringValueWithKey("real_board_id");

                    UserBinder binder = new UserBinder();
                    binder.setId(id);
                    binder.setObjectId(binderSdk.getUserId());
                    binder.setBinderId(binderId);
                    binder.setInnerBinderId(innerBinderId);
                    // is_meet and last_feed_timestamp are read only when present, which matches
                    // the properties list that subscribe asks for. A reply from retrieveBinders,
                    // which sends no properties list, may lack them.
                    if (board.hasKey("is_meet")) {
                        binder.setIsMeet(board.boolValueWithKey("is_meet"));
                    }
                    if (board.hasKey("last_feed_timestamp")) {
                        binder.setLastFeedTimestamp(board.longValueWithKey("last_feed_timestamp"));
                    }
                    // put replaces any existing entry, so when a board id appears twice in one
                    // reply only the last object stays cached.
                    userBinders.put(id, binder);
                }
            }
            if (callback != null) {
                callback.onCompleted(userBinders.values());
            }
        } else {
            if (callback != null) {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        }
    }

    /**
     * Applies a pushed timeline change set. Each board entry carries an operation. ADD reuses or
     * creates a cached binder, UPDATE touches only binders already cached, and DELETE removes from
     * the cache. The three lists are created lazily, and each non-empty list is reported once,
     * after the whole batch has been applied. A non-success push is ignored and no listener is
     * called.
     */
    private void handleBindersUpdate(JsonResponse resp) {
        Log.i(TAG, "handleBindersUpdate, " + resp);
        if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData datas = resp.getDatas();
            List<JsonResponseData> boards = datas.datasWithKey("boards");
            if (boards != null) {
                List<UserBinder> createdBinders = null;
                List<UserBinder> updatedBinders = null;
                List<UserBinder> deletedBinders = null;
                for (JsonResponseData board : boards) {
                    String id = board.stringValueWithKey("id");
                    String op = board.stringValueWithKey("operation");
                    // An ADD for an id already cached reports the existing object rather than a
                    // new one. A newly created entry has only its id and owner set here.
                    if ("ADD".equals(op)) {   //add
                        UserBinder binder = userBinders.get(id);
                        if (binder == null) {
                            binder = new UserBinder();
                            binder.setId(id);
                            binder.setObjectId(binderSdk.getUserId());
                            userBinders.put(id, binder);
                        }
                        if (createdBinders == null) {
                            createdBinders = new ArrayList<>();
                        }
                        createdBinders.add(binder);
                    } else if ("UPDATE".equals(op)) { //update
                        // An UPDATE for an id that is not cached is dropped without a report. For
                        // a cached binder, clearCache is called on the same object that is then
                        // handed to the listener.
                        UserBinder binder = userBinders.get(id);
                        if (binder != null) {
                            if (updatedBinders == null) {
                                updatedBinders = new ArrayList<>();
                            }
                            updatedBinders.add(binder);
                            binder.clearCache();
                        }
                    } else if ("DELETE".equals(op)) {  //delete
                        // DELETE always adds an entry to the deleted list. When the id was not
                        // cached, a placeholder carrying only the id and the current user id
                        // stands in for it.
                        if (deletedBinders == null) {
                            deletedBinders = new ArrayList<>();
                        }
                        UserBinder binder = userBinders.remove(id);
                        if (binder == null) {
                            binder = new UserBinder();
                            binder.setId(id);
                            binder.setObjectId(binderSdk.getUserId());
                        }
                        deletedBinders.add(binder);
                    }
                }
                // Listeners run only after the loop, so each one sees the cache with every
                // operation of the batch already applied. Example: a push of ADD a, DELETE b and
                // UPDATE c (c cached) gives onUserBindersCreated([a]), then
                // onUserBindersUpdated([c]), then onUserBindersDeleted([b]).
                if (userBinderCallback != null) {
                    if (createdBinders != null && !createdBinders.isEmpty()) {
                        userBinderCallback.onUserBindersCreated(createdBinders);
                    }
                    if (updatedBinders != null && !updatedBinders.isEmpty()) {
                        userBinderCallback.onUserBindersUpdated(updatedBinders);
                    }
                    if (deletedBinders != null && !deletedBinders.isEmpty()) {
                        userBinderCallback.onUserBindersDeleted(deletedBinders);
                    }
                }
            }
        }
    }

    /**
     * Sends one request of the given type about one binder. The single data item id carries the
     * binder id, not the user-binder id. An empty type throws IllegalArgumentException before
     * anything is built or sent.
     */
    private <T> void sendBinderRequest(UserBinder userBinder, String type, MxBinderSdk.OnResponseListener listener) {
        if (StringUtils.isEmpty(type)) {
            throw new IllegalArgumentException("<type> must not be empty");
        }

        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest(type);
        req.setRequestId(requestId);
        req.setObjectId(userBinder.getObjectId());
        // The object id is the binder's own owner id rather than the SDK's current user id, so a
        // binder built for another user id is addressed to that user.
        req.addDataItem("id", userBinder.getBinderId());

        Log.d(TAG, "sendRequest(), request={}", req);
        binderSdk.sendRequest(req, listener);
    }

    /**
     * Shared completion path for createBinder, createBlankWorkflow and startConversation. On
     * success it takes the returned id from the cache or builds a bare UserBinder, then runs
     * applyDefaultNotificationSettings. Once that answers, it either creates an empty workflow
     * (when newEmptyWorkflow is set) or completes. Errors from the settings step or the workflow
     * step are only logged, and the caller still gets onCompleted with the binder. Only a failed
     * create reply reaches onError.
     */
    private void handleCreateBinderResponse(JsonResponse resp, boolean newEmptyWorkflow, Interactor.Callback<UserBinder> callback) {
        Log.d(TAG, "handleCreateBinderResponse, response={}, newEmptyWorkflow={}", resp, newEmptyWorkflow);
        if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData datas = resp.getDatas();
            String id = datas.stringValueWithKey("id");
            // The id read here is the user-binder id. A newly built binder is not added to
            // userBinders, so it enters the cache only when a subscription push or a retrieve
            // brings it.
            UserBinder binder = userBinders.get(id);
            if (binder == null) {
                binder = new UserBinder();
                binder.setId(id);
                binder.setObjectId(binderSdk.getUserId());
            }

            // binder is reassigned above, so it is not effectively final and cannot be captured.
            // This final copy is what the lambda and the anonymous callbacks below capture.
            final UserBinder finalUserBinder = binder;
            // Built now but run only from inside the settings callback, so the workflow is
            // requested strictly after the settings step has answered.
            final Runnable createWorkflowTask = () -> {
                // Create an empty workflow after creating binder.
                BinderInteractorImpl binderInteractor = new BinderInteractorImpl(new BinderObject(finalUserBinder.getBinderId()));
                binderInteractor.createWorkflow("", "", new Interactor.Callback<BinderWorkflow>() {
                    @Override
                    public void onCompleted(BinderWorkflow workflow) {
                        Log.d(TAG, "createWorkflow: success");
                        if (callback != null) {
                            callback.onCompleted(finalUserBinder);
                        }
                    }

                    // A workflow failure is logged and still completes with the binder, so the
                    // caller gets the binder the server created even though no workflow was added.
                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(TAG, "createWorkflow: errorCode={}, message={}", errorCode, errorMessage);
                        if (callback != null) {
                            callback.onCompleted(finalUserBinder);
                        }
                    }
                });
            };

            // Both branches continue the same way, so the outcome of the settings step never
            // changes what the caller receives. In this class the step calls onCompleted straight
            // away, on the calling thread.
            applyDefaultNotificationSettings(binder, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void var) {
                    Log.d(TAG, "applyDefaultNotificationSettings: success");
                    if (newEmptyWorkflow) {
                        createWorkflowTask.run();
                    } else {
                        if (callback != null) {
                            callback.onCompleted(finalUserBinder);
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "applyDefaultNotificationSettings: errorCode={}, message={}", errorCode, errorMessage);
                    if (newEmptyWorkflow) {
                        createWorkflowTask.run();
                    } else {
                        if (callback != null) {
                            callback.onCompleted(finalUserBinder);
                        }
                    }
                }
            });
        } else {
            if (callback != null) {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        }
    }

    /**
     * First reply of the org-public subscription. The do { } while (false) block lets a missing
     * data section or a missing org_public_boards list break out early without touching the cache,
     * yet still fall through to onCompleted with whatever the cache already holds. Only a
     * well-formed reply empties the map and refills it, with the latest entry winning for a
     * repeated id.
     */
    private void handleRetrieveOrgPublicBinderListResponse(String orgId, JsonResponse resp, Interactor.Callback<Collection<OrgPublicBinder>> callback) {
        Log.d(TAG, "handleRetrieveOrgPublicBinderListResponse, response={}", resp);
        if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            do {
                JsonResponseData data = resp.getDatas();
                if (data == null) {
                    Log.w(TAG, "handleRetrieveOrgPublicBinderListResponse unexcpet result, data absent");
                    break;
                }

                List<JsonResponseData> orgPublics = data.datasWithKey("org_public_boards");
                if (orgPublics == null) {
                    Log.w(TAG, "handleRetrieveOrgPublicBinderListResponse unexcpet result, boards absent");
                    break;
                }

                // Cleared only after both checks pass, so a malformed success reply keeps the
                // previous contents instead of reporting an empty list.
                orgPublicBinders.clear();
                for (JsonResponseData item : orgPublics) {
                    String id = item.stringValueWithKey("id");
                    String innerBinderId = item.stringValueWithKey("board_id");

                    // The org id comes from the subscribe call, not from the reply, so every entry
                    // is tagged with the org that was subscribed.
                    OrgPublicBinder binder = new OrgPublicBinder(orgId, id);
                    binder.setInnerBinderId(innerBinderId);
                    orgPublicBinders.put(id, binder);
                }
            } while (false);

            if (callback != null) {
                callback.onCompleted(orgPublicBinders.values());
            }
        } else {
            Log.w(TAG, "handleRetrieveOrgPublicBinderListResponse error, response={}", resp);
            if (callback != null) {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        }
    }

    /**
     * Applies a pushed change set to orgPublicBinders. The do/while(false) wrapper turns each
     * failed check (non-success code, no data, no org_public_boards) into a break that also skips
     * the listener. ADD and UPDATE both insert an id that is not cached and leave a cached object
     * as it is; DELETE removes a cached id. The listener always gets the full current view, never
     * the individual changes.
     */
    private void handleOrgPublicBindersUpdate(String orgId, JsonResponse resp) {
        do {
            if (resp.getCodeType() != JsonResponse.ResponseCodeType.SUCCESS) {
                Log.i(TAG, "handleOrgPublicBindersUpdate error, response={}", resp);
                break;
            }

            JsonResponseData data = resp.getDatas();
            if (data == null) {
                Log.w(TAG, "handleOrgPublicBindersUpdate unexcpet result, data absent");
                break;
            }

            List<JsonResponseData> orgPublics = data.datasWithKey("org_public_boards");
            if (orgPublics == null) {
                Log.w(TAG, "handleOrgPublicBindersUpdate unexcpet result, boards absent");
                break;
            }

            for (JsonResponseData orgPublic : orgPublics) {
                String id = orgPublic.stringValueWithKey("id");
                OrgPublicBinder existOrgPublic = orgPublicBinders.get(id);
                boolean exist = (existOrgPublic != null);
                // For a known id this is the cached object itself, so ADD or UPDATE on that id
                // changes nothing in the map. Only an unknown id gets a new OrgPublicBinder tagged
                // with the subscribed org.
                OrgPublicBinder newOrgPublic = existOrgPublic != null ? existOrgPublic : new OrgPublicBinder(orgId, id);

                String op = orgPublic.stringValueWithKey("operation");
                if ("ADD".equals(op)) {
                    if (!exist) {
                        orgPublicBinders.put(id, newOrgPublic);
                    }
                } else if ("UPDATE".equals(op)) {    //update
                    if (!exist) {
                        orgPublicBinders.put(id, newOrgPublic);
                    }
                } else if ("DELETE".equals(op)) {  //delete
                    // Deleting an id that is not cached does nothing.
                    if (exist) {
                        orgPublicBinders.remove(id);
                    }
                }
            }

            // build cache value finished.
            if (orgPublicBinderCallback != null) {
                // Example: a cache holding a and b plus a push of ADD c and DELETE a leads to
                // onUpdated with a view containing b and c.
                orgPublicBinderCallback.onUpdated(orgPublicBinders.values());
            }
        } while (false);
    }

    /**
     * Turns the content-library reply into BinderObjects, keeping each result item's
     * inner_board_id as the object id. A success without a result list completes with an empty
     * list. Nothing here is written to a cache.
     */
    private void handleRetrieveBinderObjectsResponse(JsonResponse resp,
                                                     Interactor.Callback<List<BinderObject>> callback) {
        List<BinderObject> binderObjectList = new ArrayList<>();

        if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData datas = resp.getDatas();
            List<JsonResponseData> result = datas.datasWithKey("result");
            if (result != null) {
                for (JsonResponseData item : result) {
                    String boardId = item.stringValueWithKey("board_id");
                    String innerboardId = item.stringValueWithKey("inner_board_id");

                    BinderObject binderObject = new BinderObject();
                    binderObject.setObjectId(innerboardId);

                    binderObjectList.add(binderObject);
                }
            }
            if (callback != null) {
                callback.onCompleted(binderObjectList);
            }
        } else {
            if (callback != null) {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        }
    }

    /**
     * Replaces any previous listener. Only pushes handled after this call reach it, and
     * unsubscribing an active subscription resets it to null.
     */
    @Override
    public void setOnUserBinderCallback(OnUserBinderCallback callback) {
        userBinderCallback = callback;
    }

    /**
     * Picks one of two request shapes. Org-public binders go through buildFavoriteRequest. Other
     * binders send FAVORITE_BOARD or UNFAVORITE_BOARD, with the binder's owner as object id and
     * its user-binder id as item. Either way, the reply goes to the listener that
     * ResponseUtils.responseWithNull builds from the callback.
     */
    @Override
    public void markBinderAsFavorite(UserBinder userBinder, boolean isFavorite, Interactor.Callback<Void> callback) {
        Log.d(TAG, "markBinderAsFavorite, binder={}, isFavorite={}", userBinder, isFavorite);

        JsonRequest req = null;
        if (userBinder.isOrgPublicBinder()) {
            req = buildFavoriteRequest(userBinder, isFavorite);
        } else {
            String requestId = UUID.randomUUID().toString();
            String type = isFavorite ? "FAVORITE_BOARD" : "UNFAVORITE_BOARD";
            req = new JsonRequest(type);
            req.setRequestId(requestId);
            req.setObjectId(userBinder.getObjectId());
            req.setItemId(userBinder.getId());
        }

        Log.d(TAG, "markBinderAsFavorite(), request={}", req);
        binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * Org-public binders reuse the UPDATE_ORG_PUBLIC_BOARD shape. Other binders send
     * USER_CLEAR_USERBOARD_UNREAD_BADGE, carrying the user-binder id as the userboard_id data item
     * rather than as the request's item id.
     */
    @Override
    public void markBinderAsRead(UserBinder userBinder, Interactor.Callback<Void> callback) {
        JsonRequest req = null;
        if (userBinder.isOrgPublicBinder()) {
            req = buildMarkReadRequest(userBinder);
        } else {
            String requestId = UUID.randomUUID().toString();
            String type = "USER_CLEAR_USERBOARD_UNREAD_BADGE";
            req = new JsonRequest(type);
            req.setRequestId(requestId);
            req.setObjectId(userBinder.getObjectId());
            req.addDataItem("userboard_id", userBinder.getId());
        }

        Log.d(TAG, "markBinderAsRead(), request={}", req);
        binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * Muting is a notification-level change: true sends level 20 and false sends level 0 through
     * setNotificationLevel. A null binder therefore reports error 404 in the same way.
     */
    @Override
    public void mute(UserBinder userBinder, boolean mute, Interactor.Callback<Void> callback) {
        Log.d(TAG, "mute(), userBinder={}, mute={}", userBinder, mute);
        setNotificationLevel(userBinder, mute ? 20 : 0, callback);
    }

    /**
     * Sends ACCEPT_BOARD through sendBinderRequest. Only after a success, and only when
     * CoreSdkUtils.canApplyDefaultNotificationSettings allows it for this binder, does it run
     * applyDefaultNotificationSettings. A failure of that settings step is logged but still
     * completes the caller, so onError reflects only the accept itself.
     */
    @Override
    public void acceptBinder(final UserBinder userBinder, final Interactor.Callback<Void> callback) {
        Log.d(TAG, "acceptBinder()");
        sendBinderRequest(userBinder, "ACCEPT_BOARD", new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String err) {
                Log.d(TAG, "acceptBinder(), response={}", resp);
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (CoreSdkUtils.canApplyDefaultNotificationSettings(userBinder)) {
                        applyDefaultNotificationSettings(userBinder, new Interactor.Callback<Void>() {
                            @Override
                            public void onCompleted(Void var) {
                                Log.d(TAG, "applyDefaultNotificationSettings: success");
                                if (callback != null) {
                                    callback.onCompleted(null);
                                }
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                Log.e(TAG, "applyDefaultNotificationSettings: errorCode={}, message={}", errorCode, errorMessage);
                                if (callback != null) {
                                    callback.onCompleted(null);
                                }
                            }
                        });
                    } else {
                        if (callback != null) {
                            callback.onCompleted(null);
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Sends DECLINE_BOARD with the same object id and binder-id data item as acceptBinder, but
     * with no follow-up step.
     */
    @Override
    public void declineBinder(UserBinder userBinder, final Interactor.Callback<Void> callback) {
        Log.d(TAG, "declineBinder()");
        sendBinderRequest(userBinder, "DECLINE_BOARD", ResponseUtils.responseWithNull(callback));
    }

    /**
     * DELETE_BOARD sets no request object id. The binder is named only by the object_id data item,
     * which holds the binder id rather than the user-binder id.
     */
    @Override
    public void deleteBinder(UserBinder userBinder, Interactor.Callback<Void> callback) {
        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("DELETE_BOARD");
        req.setRequestId(requestId);
        req.addDataItem("object_id", userBinder.getBinderId());

        Log.d(TAG, "deleteBinder(), request={}", req);
        binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * Sends the same request as the UserBinder overload, for callers that only hold a binder id.
     */
    @Override
    public void deleteBinder(String binderId, Interactor.Callback<Void> callback) {
        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("DELETE_BOARD");
        req.setRequestId(requestId);
        req.addDataItem("object_id", binderId);

        Log.d(TAG, "deleteBinder(), request={}", req);
        binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * Delegates with showOrgPublic set to false, so org-public boards are not requested.
     */
    @Override
    public void subscribe(boolean except_meet, Interactor.Callback<Collection<UserBinder>> callback) {
        subscribe(except_meet, false, callback);
    }

    /**
     * Opens the timeline subscription once. A new UUID is both the request id and the key of the
     * listener: onExecute handles the first full reply and onResponse handles each later push. If
     * a subscription id already exists, nothing is sent and the callback gets the current cache at
     * once. The flags passed to such a second call have no effect until unsubscribe runs.
     */
    @Override
    public void subscribe(boolean except_meet, boolean showOrgPublic, Interactor.Callback<Collection<UserBinder>> callback) {
        if (binderSdk == null) {
            throw new IllegalStateException("mBinderSdk must not be null");
        }

        if (StringUtils.isEmpty(binderSubscribeId)) {
            binderSubscribeId = UUID.randomUUID().toString();
            // The listener is registered under the same id before the request is sent, so it is in
            // place when replies tagged with that id come back.
            binderSdk.registerSubscribeListener(binderSubscribeId, new MxBinderSdk.OnSubscribeListener() {
                @Override
                public void onExecute(JsonResponse resp, String err) {
                    // The callback given to this subscribe call is captured by the listener and
                    // receives the initial list.
                    handleRetrieveBindersResponse(resp, callback);
                }

                @Override
                public void onResponse(JsonResponse resp, String err) {
                    handleBindersUpdate(resp);
                }
            });

            // Sends the same request type as retrieveBinders, but with setSubscribe(true) and
            // sendLongRequest instead of a one-shot sendRequest.
            JsonRequest req = new JsonRequest("RETRIEVE_TIMELINE_V1");
            req.setRequestId(binderSubscribeId);
            req.setObjectId(binderSdk.getUserId());
            req.setSubscribe(true);
            // except_meet goes in as a request filter, while showOrgPublic below goes in as an
            // option item.
            if (except_meet) {
                req.addFilter("except_meet");
            }

            if (showOrgPublic) {
                req.addOptionItem("show_org_public_board", Boolean.TRUE);
            }

            // Always asks for is_meet and last_feed_timestamp, which handleRetrieveBindersResponse
            // reads when present. is_org_public_board is added only when org-public boards are
            // requested.
            List<String> props = new ArrayList<>();
            props.add("is_meet");
            props.add("last_feed_timestamp");
            if (showOrgPublic) {
                props.add("is_org_public_board");
            }
            req.addDataItem("properties", props);

            Log.d(TAG, "subscribe(), request={}", req);
            binderSdk.sendLongRequest(req);
        } else {
            Log.w(TAG, "subscribe(), it is already subscribed, please call unsubscribe() first!");
            if (callback != null) {
                callback.onCompleted(userBinders.values());
            }
        }
    }

    /**
     * Empties the cache even when no subscription is active. It unregisters the listener and drops
     * userBinderCallback only when an id exists. After it runs, the next subscribe starts over
     * with a new id.
     */
    @Override
    public void unsubscribe() {
        userBinders.clear();
        if (!StringUtils.isEmpty(binderSubscribeId)) {
            binderSdk.unregisterSubscribeListener(binderSubscribeId);
            binderSubscribeId = null;
            userBinderCallback = null;
        }
    }

    /**
     * One-shot timeline read. It shares handleRetrieveBindersResponse with the subscription, so
     * its results are merged into userBinders and the callback gets the whole cache, not only this
     * reply.
     */
    @Override
    public void retrieveBinders(boolean except_meet, final Interactor.Callback<Collection<UserBinder>> callback) {
        if (binderSdk == null) {
            throw new IllegalStateException("mBinderSdk must not be null");
        }

        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("RETRIEVE_TIMELINE_V1");
        req.setRequestId(requestId);
        req.setObjectId(binderSdk.getUserId());
        if (except_meet) {
            req.addFilter("except_meet");
        }

        Log.d(TAG, "retrieveBinders(), request={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String err) {
                handleRetrieveBindersResponse(resp, callback);
            }
        });
    }

    /**
     * Null invitees throw IllegalArgumentException, and null or empty lists inside it are left out
     * of the request. The result is a new list of bare UserBinders (id and owner only) and never
     * touches the cache.
     */
    @Override
    public void retrieveSimilarBinders(InviteesVO invitees, final Interactor.Callback<List<UserBinder>> callback) {
        if (invitees == null) {
            throw new IllegalArgumentException("<invitees> must not be null");
        }

        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("GET_SIMILAR_BOARD");
        req.setRequestId(requestId);
        req.setObjectId(binderSdk.getUserId());
        List<String> emails = invitees.getEmails();
        if (emails != null && !emails.isEmpty()) {
            req.addDataItem("email", emails);
        }
        List<String> userIds = invitees.getUserIds();
        if (userIds != null && !userIds.isEmpty()) {
            req.addDataItem("user_ids", userIds);
        }
        List<String> teamIds = invitees.getTeamIds();
        if (teamIds != null && !teamIds.isEmpty()) {
            req.addDataItem("team_ids", teamIds);
        }

        Log.d(TAG, "retrieveSimilarBinders(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String err) {
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData datas = resp.getDatas();
                    List<UserBinder> binders = new ArrayList<>();
                    List<JsonResponseData> boards = datas.datasWithKey("boards");
                    if (boards != null) {
                        for (JsonResponseData board : boards) {
                            String id = board.stringValueWithKey("id");

                            UserBinder binder = new UserBinder();
                            binder.setId(id);
                            binder.setObjectId(binderSdk.getUserId());

                            binders.add(binder);
                        }
                    }
                    if (callback != null) {
                        callback.onCompleted(binders);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Asks the server for one user binder, with only_query_from_local set to false. Entries
     * without an item_id are skipped. Each remaining entry is built with the two-argument
     * UserBinder constructor from the current user id and that item_id, and the callback gets the
     * first one.
     */
    @Override
    public void queryBinder(@NonNull String userBinderId, final Interactor.Callback<UserBinder> callback) {
        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("QUERY_USERBOARDS");
        req.setRequestId(requestId);
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("only_query_from_local", Boolean.FALSE);
        req.addDataItem("board_ids", Collections.singletonList(userBinderId));

        Log.d(TAG, "queryUserBinders, req={}", req);
        binderSdk.sendRequest(req, (resp, err) -> {
            Log.d(TAG, "queryUserBinders, resp={}", resp);
            if (!resp.isRequestSuccess()) {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                return;
            }
            List<UserBinder> binders = new ArrayList<>();
            JsonResponseData datas = resp.getDatas();
            // A missing data section or boards list is treated as an empty list. That case ends in
            // onCompleted(null), not onError.
            List<JsonResponseData> items = datas != null ? datas.datasWithKey("boards") : null;
            if (items == null) {
                items = Collections.emptyList();
            }

            for (JsonResponseData item : items) {
                String userBinderItem = item.stringValueWithKey("item_id");
                if (!TextUtils.isEmpty(userBinderItem)) {
                    UserBinder userBinder = new UserBinder(binderSdk.getUserId(), userBinderItem);
                    binders.add(userBinder);
                }
            }
            callback.onCompleted(binders.isEmpty() ? null : binders.get(0));
        });
    }

    /**
     * Delegates entirely to CoreSdkUtils.queryWithBinderId; nothing here touches the cache.
     */
    @Override
    public void queryBinderWithUserId(@NonNull @NotNull String binderId, @Nullable String userId, Interactor.Callback<UserBinder> callback) {
        CoreSdkUtils.queryWithBinderId(binderId, userId, callback);
    }

    /**
     * Short form with an empty binder id, no password and fetchLatest false. Each of those is then
     * left out of the request.
     */
    @Override
    public void queryMeet(@NonNull String meetKey, final Interactor.Callback<UserBinder> callback) {
        queryMeet(meetKey, "", null, false, callback);
    }

    /**
     * Looks up a meet's user binder as the current user. Every field in the request is optional:
     * an empty meetId, binderId or password, or a false fetchLatest, is omitted. A success with a
     * data section gives a bare UserBinder with the returned id; a success without one gives null.
     */
    @Override
    public void queryMeet(@NonNull String meetId, String binderId, @Nullable String password, boolean fetchLatest, final Interactor.Callback<UserBinder> callback) {
        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("USER_QUERY_USERBOARD_BY_MEET_KEY");
        req.setRequestId(requestId);
        req.setObjectId(binderSdk.getUserId());
        if (!TextUtils.isEmpty(meetId)) {
            req.addDataItem("meet_key", meetId);
        }
        if (!TextUtils.isEmpty(binderId)) {
            req.addDataItem("board_id", binderId);
        }
        if (!TextUtils.isEmpty(password)) {
            req.addDataItem("password", password);
        }
        if (fetchLatest) {
            req.addDataItem("fetch_latest", Boolean.TRUE);
        }


        // the request may carry the meeting password, so it is not logged
        Log.d(TAG, "queryMeet(), hasPassword={}", !TextUtils.isEmpty(password));
        binderSdk.sendRequest(req, (resp, err) -> {
            if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                JsonResponseData datas = resp.getDatas();
                UserBinder binder = null;
                if (datas != null) {
                    String id = datas.stringValueWithKey("id");

                    binder = new UserBinder();
                    binder.setId(id);
                    binder.setObjectId(binderSdk.getUserId());
                }
                if (callback != null) {
                    callback.onCompleted(binder);
                }
            } else {
                if (callback != null) {
                    callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                }
            }
        });
    }

    /**
     * Delegates with no binder id and fetchLatest set to false.
     */
    @Override
    public void queryMeetAnonymous(@NonNull String meetKey, String userId, @Nullable String password, Interactor.Callback<UserBinder> callback) {
        queryMeetAnonymous(meetKey, null, userId, password, false, callback);
    }

    /**
     * Variant for a caller identified by userId instead of the SDK's current user. That id is the
     * request's object id and also the owner of the returned binder. An empty meetKey logs and
     * returns with no request and no callback. Unlike queryMeet, fetch_latest is always sent, as
     * true or false.
     */
    @Override
    public void queryMeetAnonymous(@NonNull String meetKey, String binderId, String userId, @Nullable String password, boolean fetchLatest, final Interactor.Callback<UserBinder> callback) {
        if (TextUtils.isEmpty(meetKey)) {
            Log.w(TAG, "queryMeet(), <meetId> cannot be empty!");
            return;
        }

        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("USER_QUERY_USERBOARD_BY_MEET_KEY");
        req.setRequestId(requestId);
        req.setObjectId(userId);
        req.addDataItem("meet_key", meetKey);
        if (!TextUtils.isEmpty(binderId)) {
            req.addDataItem("board_id", binderId);
        }
        if (!TextUtils.isEmpty(password)) {
            req.addDataItem("password", password);
        }
        req.addDataItem("fetch_latest", fetchLatest);

        // the request may carry the meeting password, so it is not logged
        Log.d(TAG, "queryMeet(), hasPassword={}", !TextUtils.isEmpty(password));
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String err) {
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData datas = resp.getDatas();
                    UserBinder binder = null;
                    if (datas != null) {
                        String id = datas.stringValueWithKey("id");

                        binder = new UserBinder();
                        binder.setId(id);
                        binder.setObjectId(userId);
                    }
                    if (callback != null) {
                        callback.onCompleted(binder);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Reads a meet's status and name by session key, with domain sent as an option item. An empty
     * key logs and returns without a callback. A MeetingInfo is built only when the success reply
     * has a data section.
     */
    @Override
    public void queryMeetingInfo(String meetKey, String domain, Interactor.Callback<MeetingInfo> callback) {
        if (TextUtils.isEmpty(meetKey)) {
            Log.w(TAG, "queryMeetInfo(), <sessionKey> cannot be empty!");
            return;
        }

        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("READ_MEET_INFO");
        req.setRequestId(requestId);
        req.addDataItem("session_key", meetKey);
        req.addOptionItem("domain", domain);

        Log.d(TAG, "queryMeetInfo(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String err) {
                Log.d(TAG, "queryMeetInfo, response={}", resp);
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData datas = resp.getDatas();
                    if (datas != null) {
                        int meetStatus = datas.intValueWithKey("meet_status");
                        String meetName = datas.stringValueWithKey("name");

                        MeetingInfo meet = new MeetingInfo();
                        meet.setMeetStatus(meetStatus);
                        meet.setMeetName(meetName);
                        if (callback != null) {
                            callback.onCompleted(meet);
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Delegates with a binder that is neither restricted nor temporary.
     */
    @Override
    public void createBinder(String name, final Interactor.Callback<UserBinder> callback) {
        createBinder(name, false, false, callback);
    }

    /**
     * Creates a temporary binder with an empty name through CREATE_BOARD. createTempBoard is
     * different: it sends its own CREATE_TEMP_BOARD request.
     */
    @Override
    public void createTempBinder(Interactor.Callback<UserBinder> callback) {
        createBinder("", false, true, callback);
    }

    /**
     * Sends CREATE_BOARD with type 100 and an optional description. It is the only caller that
     * passes newEmptyWorkflow true to handleCreateBinderResponse, so an empty workflow is added to
     * the new binder before the callback fires.
     */
    @Override
    public void createBlankWorkflow(@NonNull String name, @Nullable String description, Interactor.Callback<UserBinder> callback) {
        Log.d(TAG, "createBlankWorkflow: ");
        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("CREATE_BOARD");
        req.setRequestId(requestId);
        req.addDataItem("name", name);
        req.addDataItem("type", 100);
        if (!TextUtils.isEmpty(description)) {
            req.addDataItem("description", description);
        }
        Log.d(TAG, "createBlankWorkflow(), request={}", req);
        binderSdk.sendRequest(req, (resp, err) -> handleCreateBinderResponse(resp, true, callback));
    }

    /**
     * A null name is sent as an empty string. restricted chooses between is_restricted and
     * is_use_member_avatar_as_cover, so exactly one of those two flags is sent; temp adds is_temp.
     * Completion goes through handleCreateBinderResponse without a workflow.
     */
    @Override
    public void createBinder(String name, boolean restricted, boolean temp, final Interactor.Callback<UserBinder> callback) {
        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("CREATE_BOARD");
        req.setRequestId(requestId);
        req.addDataItem("name", name != null ? name : "");
        if (restricted) {
            req.addDataItem("is_restricted", Boolean.TRUE);
        } else {
            req.addDataItem("is_use_member_avatar_as_cover", Boolean.TRUE);
        }

        if (temp) {
            req.addDataItem("is_temp", Boolean.TRUE);
        }

        Log.d(TAG, "createBinder(), request={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String err) {
                handleCreateBinderResponse(resp, false, callback);
            }
        });
    }

    /**
     * Delegates with inviteDirectly set to false.
     */
    @Override
    @Deprecated
    public void startConversation(InviteesVO invitees, Interactor.Callback<UserBinder> callback) {
        startConversation(invitees, false, callback);
    }

    /**
     * Builds CREATE_CONVERSATION from every non-empty invitee list and always sends
     * invite_directly and supress_invite_feed (true) as options. Null invitees throw
     * IllegalArgumentException. The reply is handled like a binder creation, so the caller gets
     * the binder after the default notification step.
     */
    @Override
    public void startConversation(InviteesVO invitees, boolean inviteDirectly, Interactor.Callback<UserBinder> callback) {
        if (invitees == null) {
            throw new IllegalArgumentException("invitees must not be null");
        }

        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("CREATE_CONVERSATION");
        req.setRequestId(requestId);
        List<String> emails = invitees.getEmails();
        if (emails != null && !emails.isEmpty()) {
            req.addDataItem("emails", emails);
        }
        List<String> userIds = invitees.getUserIds();
        if (userIds != null && !userIds.isEmpty()) {
            req.addDataItem("user_ids", userIds);
        }

        List<String> uniqueIds = invitees.getUniqueIds();
        if (uniqueIds != null && !uniqueIds.isEmpty()) {
            req.addDataItem("unique_ids", uniqueIds);
        }
        // Cross-org invitees become a list of maps, one per org id, each holding org_id and that
        // org's unique_ids. Example: {o1: [u1, u2]} becomes [{org_id: o1, unique_ids: [u1, u2]}].
        Map<String, List<String>> orgIds = invitees.getOrgIds();
        if (orgIds != null && !orgIds.isEmpty()) {
            List<Map<String, Object>> params = new ArrayList<>();
            for (String orgId : orgIds.keySet()) {
                Map<String, Object> org = new HashMap<>();
                org.put("org_id", orgId);
                org.put("unique_ids", orgIds.get(orgId));
                params.add(org);
            }

            // Below API level 19 the list is sent as the string returned by JsonHelper.stringify;
            // otherwise it is sent as the list of maps itself.
            if (Build.VERSION.SDK_INT < 19) {
                req.addDataItem("cross_org_unique_ids", JsonHelper.stringify(params));
            } else {
                req.addDataItem("cross_org_unique_ids", params);
            }
        }

        req.addOptionItem("invite_directly", inviteDirectly);
        req.addOptionItem("supress_invite_feed", Boolean.TRUE);

        Log.d(TAG, "startConversation(), request={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String err) {
                handleCreateBinderResponse(resp, false, callback);
            }
        });
    }

    /**
     * Finds existing conversations with the given invitees. The request is built like
     * startConversation's, without the options and with the current user as object id. Null
     * invitees log and return without a callback. A success gives bare UserBinders, or an empty
     * list when no boards come back; nothing is cached.
     */
    @Override
    public void retrieveConversations(InviteesVO invitees, final Interactor.Callback<List<UserBinder>> callback) {
        if (invitees == null) {
            Log.w(TAG, "retrieveConversations(), <inviteesVO> cannot be null!!");
            return;
        }

        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("GET_CONVERSATION");
        req.setRequestId(requestId);
        req.setObjectId(binderSdk.getUserId());
        List<String> emails = invitees.getEmails();
        if (emails != null && !emails.isEmpty()) {
            req.addDataItem("emails", emails);
        }
        List<String> userIds = invitees.getUserIds();
        if (userIds != null && !userIds.isEmpty()) {
            req.addDataItem("user_ids", userIds);
        }

        List<String> uniqueIds = invitees.getUniqueIds();
        if (uniqueIds != null && !uniqueIds.isEmpty()) {
            req.addDataItem("unique_ids", uniqueIds);
        }

        Map<String, List<String>> orgIds = invitees.getOrgIds();
        if (orgIds != null && !orgIds.isEmpty()) {
            List<Map<String, Object>> params = new ArrayList<>();
            for (String orgId : orgIds.keySet()) {
                Map<String, Object> org = new HashMap<>();
                org.put("org_id", orgId);
                org.put("unique_ids", orgIds.get(orgId));
                params.add(org);
            }

            // Same API-level split as in startConversation.
            if (Build.VERSION.SDK_INT < 19) {
                req.addDataItem("cross_org_unique_ids", JsonHelper.stringify(params));
            } else {
                req.addDataItem("cross_org_unique_ids", params);
            }
        }

        Log.d(TAG, "retrieveConversations(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String err) {
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    List<UserBinder> binders = new ArrayList<>();
                    JsonResponseData datas = resp.getDatas();
                    if (datas != null) {
                        List<JsonResponseData> boards = datas.datasWithKey("boards");
                        if (boards != null) {
                            for (JsonResponseData board : boards) {
                                String id = board.stringValueWithKey("id");

                                UserBinder binder = new UserBinder();
                                binder.setId(id);
                                binder.setObjectId(binderSdk.getUserId());

                                binders.add(binder);
                            }
                        }
                    }

                    if (callback != null) {
                        callback.onCompleted(binders);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Ends both subscriptions. Each step empties its cache and, when subscribed, unregisters its
     * listener and drops its callback.
     */
    @Override
    public void cleanup() {
        unsubscribe();
        unsubscribeOrgPublicBinders();
    }

    @Override
    public void duplicateBinder(UserBinder userBinder, String newName, final Interactor.Callback<UserBinder> callback) {
        if (userBinder == null) {
            Log.w(TAG, "duplicateBinder(), <userBinder> cannot be null!");
            return;
        }
        if (StringUtils.isEmpty(newName)) {
            Log.w(TAG, "duplicateBinder(), <newName> cannot be empty!");
            return;
        }

        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("DUPLICATE_BOARD");
        req.setRequestId(requestId);
        req.setObjectId(binderSdk.getUserId());

        req.addDataItem("name", newName);
        req.addDataItem("id", userBinder.getBinderId());

        req.addDataItem("duplicate_with_transactions", Boolean.TRUE);
        req.addDataItem("set_assignee_to_owner", Boolean.TRUE);
        req.addDataItem("filter_types", "todo");

        Log.d(TAG, "duplicateBinder(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String err) {
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData datas = resp.getDatas();
                    UserBinder binder = null;
                    if (datas != null) {
                        String id = datas.stringValueWithKey("id");

                        binder = new UserBinder();
                        binder.setId(id);
                        binder.setObjectId(binderSdk.getUserId());
                    }

                    if (callback != null) {
                        callback.onCompleted(binder);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Sends BOARD_INVITE addressed to the binder id, with joinType as access_type and every
     * non-empty invitee list. A null binder or null invitees logs and returns without calling
     * back. email_off and invite_directly are always sent, and the welcome message only when it is
     * non-empty.
     */
    @Override
    public void inviteMembers(UserBinder userBinder, InviteesVO invitees, int joinType,
                              String welcomeMsg, boolean emailOff, boolean inviteDirectly, Interactor.Callback<Void> callback) {
        if (userBinder == null || invitees == null) {
            Log.w(TAG, "inviteMembers(), <binder> or <invitees> cannot be null!");
            return;
        }

        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("BOARD_INVITE");
        req.setRequestId(requestId);
        req.setObjectId(userBinder.getBinderId());
        // The silent flag follows the SDK's per-binder setting, checked with the same binder id
        // used as the object id.
        if (binderSdk.isSendNotificationOff(userBinder.getBinderId())) {
            req.setSilent(true);
        }
        req.addDataItem("access_type", joinType);
        List<String> emails = invitees.getEmails();
        if (emails != null && !emails.isEmpty()) {
            req.addDataItem("emails", emails);
        }
        List<String> userIds = invitees.getUserIds();
        if (userIds != null && !userIds.isEmpty()) {
            req.addDataItem("user_ids", userIds);
        }
        List<String> uniqueIds = invitees.getUniqueIds();
        if (uniqueIds != null && !uniqueIds.isEmpty()) {
            req.addDataItem("unique_ids", uniqueIds);
        }

        List<String> teamIds = invitees.getTeamIds();
        if (teamIds != null && !teamIds.isEmpty()) {
            req.addDataItem("team_ids", teamIds);
        }

        Map<String, List<String>> orgIds = invitees.getOrgIds();
        if (orgIds != null && !orgIds.isEmpty()) {
            List<Map<String, Object>> params = new ArrayList<>();
            for (String orgId : orgIds.keySet()) {
                Map<String, Object> org = new HashMap<>();
                org.put("org_id", orgId);
                org.put("unique_ids", orgIds.get(orgId));
                params.add(org);
            }

            // Same API-level split as in startConversation.
            if (Build.VERSION.SDK_INT < 19) {
                req.addDataItem("cross_org_unique_ids", JsonHelper.stringify(params));
            } else {
                req.addDataItem("cross_org_unique_ids", params);
            }
        }

        if (!StringUtils.isEmpty(welcomeMsg)) {
            req.addDataItem("message", welcomeMsg);
        }
        req.addOptionItem("email_off", emailOff);
        req.addOptionItem("invite_directly", inviteDirectly);

        Log.d(TAG, "inviteMembers(), request={}", req);
        binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * Checks invitees with CONVERSATION_CHECK_USER_ISRESTRICT, using only emails, user ids and
     * unique ids; team and org ids are not sent. A null invitees logs and returns without calling
     * back.
     */
    @Override
    public void checkIfExistExternalMembers(InviteesVO invitees, final OnRestrictCallback callback) {
        if (invitees == null) {
            Log.w(TAG, "checkIfExistExternalMembers(), <inviteesVO> cannot be null");
            return;
        }

        List<String> users = invitees.getEmails();
        List<String> userIds = invitees.getUserIds();
        List<String> unionIds = invitees.getUniqueIds();

        boolean hasEmail = (users != null && users.size() > 0);
        boolean hasUserId = (userIds != null && userIds.size() > 0);
        boolean hasUnionId = (unionIds != null && unionIds.size() > 0);

        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("CONVERSATION_CHECK_USER_ISRESTRICT");
        req.setRequestId(requestId);
        req.setObjectId(binderSdk.getUserId());
        if (hasEmail) {
            req.addDataItem("emails", users);
        }
        if (hasUserId) {
            req.addDataItem("user_ids", userIds);
        }
        if (hasUnionId) {
            req.addDataItem("unique_ids", unionIds);
        }

        Log.d(TAG, "checkIfExistExternalMembers(), request={}", req);

        // The request is already built and logged, but when all three lists are empty it is never
        // sent: the callback gets (false, null) at once.
        if (!(hasEmail || hasUserId || hasUnionId)) {
            if (callback != null) {
                callback.onCompleted(false, null);
            }
            return;
        }

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String err) {
                // A successful reply answers (true, null). Any non-success reply answers false
                // together with an InviteesVO built from the reply. Example: a failure whose data
                // lists one email gives onCompleted(false, invitees holding just that email).
                if (resp.isRequestSuccess()) {
                    if (callback != null) {
                        callback.onCompleted(true, null);
                    }
                } else {
                    // This local InviteesVO shadows the parameter. It holds only the lists the
                    // server returned, each set only when non-empty, and stays empty when the
                    // reply has no data.
                    InviteesVO invitees = new InviteesVO();
                    JsonResponseData datas = resp.getDatas();
                    if (datas != null) {
                        List<String> emails = datas.stringArrayValueWithKey("emails");
                        List<String> userIds = datas.stringArrayValueWithKey("user_ids");
                        List<String> uniqueIds = datas.stringArrayValueWithKey("unique_ids");

                        if (emails != null && emails.size() > 0) {
                            invitees.setEmails(emails);
                        }

                        if (userIds != null && userIds.size() > 0) {
                            invitees.setUserIds(userIds);
                        }

                        if (uniqueIds != null && uniqueIds.size() > 0) {
                            invitees.setUniqueIds(uniqueIds);
                        }
                    }

                    if (callback != null) {
                        callback.onCompleted(false, invitees);
                    }
                }
            }
        });
    }

    /**
     * Sends GET_BOARD by binder id as the current user; an empty id sends nothing and never calls
     * back. Only the first board in the reply is used, giving a bare UserBinder with its id, or
     * null when the boards list is missing or empty.
     */
    @Override
    public void fetchUserBinder(@NonNull String binderId, final Interactor.Callback<UserBinder> callback) {
        if (!StringUtils.isEmpty(binderId)) {

            JsonRequest req = new JsonRequest("GET_BOARD");
            req.setRequestId(UUID.randomUUID().toString());
            req.setObjectId(binderSdk.getUserId());
            req.addDataItem("id", binderId);
            Log.d(TAG, "fetchUserBinder: req={}", req);
            binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse resp, String err) {
                    if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {

                        UserBinder binder = null;
                        List<JsonResponseData> respDatas = resp.getDatas().datasWithKey("boards");
                        if (respDatas != null && !respDatas.isEmpty()) {

                            JsonResponseData boardData = respDatas.get(0);
                            String id = boardData.stringValueWithKey("id");

                            binder = new UserBinder();
                            binder.setId(id);
                            binder.setObjectId(binderSdk.getUserId());
                        }

                        if (callback != null) {
                            callback.onCompleted(binder);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                        }
                    }
                }
            });
        }
    }

    /**
     * A null binder fails at once through onError with code 404, and no request is sent. Otherwise
     * UPDATE_NOTIFICATION_LEVEL goes out as the current user, with the user-binder id as item and
     * the level passed through unchanged as push_notification_level; no range is checked here.
     */
    @Override
    public void setNotificationLevel(UserBinder userBinder, int level, Interactor.Callback<Void> callback) {
        if (userBinder == null) {
            if (callback != null) {
                callback.onError(404, "no user board.");
            }
            return;
        }

        JsonRequest req = new JsonRequest("UPDATE_NOTIFICATION_LEVEL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getUserId());
        req.setItemId(userBinder.getId());
        req.addDataItem("push_notification_level", level);

        Log.d(TAG, "setNotificationLevel: req={}", req);
        binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * Replaces the org-public listener. unsubscribeOrgPublicBinders sets it back to null when a
     * subscription was active.
     */
    @Override
    public void setOnOrgPublicBinderCallback(OnOrgPublicBinderCallback callback) {
        orgPublicBinderCallback = callback;
    }

    /**
     * Follows the same pattern as subscribe: one UUID serves as request id and listener key, the
     * first reply goes through handleRetrieveOrgPublicBinderListResponse, and pushes go through
     * handleOrgPublicBindersUpdate. orgId is captured by the listener and tags every cached entry.
     * A second call while subscribed only logs and, unlike subscribe, does not call the callback.
     */
    @Override
    public void subscribeOrgPublicBinders(@NonNull String orgId, Interactor.Callback<Collection<OrgPublicBinder>> callback) {
        if (binderSdk == null) {
            throw new IllegalStateException("mBinderSdk must not be null");
        }

        if (StringUtils.isEmpty(orgPublicSubscribeId)) {
            orgPublicSubscribeId = UUID.randomUUID().toString();
            binderSdk.registerSubscribeListener(orgPublicSubscribeId, new MxBinderSdk.OnSubscribeListener() {
                @Override
                public void onExecute(JsonResponse resp, String err) {
                    handleRetrieveOrgPublicBinderListResponse(orgId, resp, callback);
                }

                @Override
                public void onResponse(JsonResponse resp, String err) {
                    handleOrgPublicBindersUpdate(orgId, resp);
                }
            });

            // Sends RETRIEVE_LIST on the org object for the org_public_boards property, which is
            // the key both handlers read.
            JsonRequest req = new JsonRequest("RETRIEVE_LIST");
            req.setRequestId(orgPublicSubscribeId);
            req.setObjectId(orgId);
            req.addDataItem("property", "org_public_boards");
            req.setSubscribe(true);

            Log.d(TAG, "subscribeOrgPublicBinders(), request={}", req);
            binderSdk.sendLongRequest(req);
        } else {
            Log.w(TAG, "subscribeOrgPublicBinders(), it is already subscribed, please call unsubscribe() first!");
        }
    }

    /**
     * Mirrors unsubscribe: always empties the cache, and unregisters and drops the listener only
     * when a subscription id exists.
     */
    @Override
    public void unsubscribeOrgPublicBinders() {
        orgPublicBinders.clear();
        if (!StringUtils.isEmpty(orgPublicSubscribeId)) {
            binderSdk.unregisterSubscribeListener(orgPublicSubscribeId);
            orgPublicSubscribeId = null;
            orgPublicBinderCallback = null;
        }
    }

    /**
     * Addressed to the org id passed in, with the org-public entry id as item.
     */
    @Override
    public void followOrgPublicBinder(@NonNull String orgId,
                                      @NonNull OrgPublicBinder orgPublicBinder,
                                      Interactor.Callback<Void> callback) {
        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("FOLLOW_ORG_PUBLIC_BOARD");
        req.setRequestId(requestId);
        req.setObjectId(orgId);
        req.setItemId(orgPublicBinder.getId());

        Log.d(TAG, "followOrgPublicBinder(), req={}", req);
        binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * Takes the object id from orgPublicBinder.getObjectId() instead of a separate org argument,
     * with the entry id as item.
     */
    @Override
    public void unfollowOrgPublicBinder(@NonNull OrgPublicBinder orgPublicBinder, Interactor.Callback<Void> callback) {
        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("UNFOLLOW_ORG_PUBLIC_BOARD");
        req.setRequestId(requestId);
        req.setObjectId(orgPublicBinder.getObjectId());
        req.setItemId(orgPublicBinder.getId());

        Log.d(TAG, "followOrgPublicBinder(), req={}", req);
        binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * Sends nothing: it completes the callback with null at once, on the calling thread.
     * handleCreateBinderResponse and acceptBinder chain on it, so they go straight on to their
     * next step.
     */
    @Override
    public void applyDefaultNotificationSettings(UserBinder userBinder, Interactor.Callback<Void> callback) {
        if (callback != null) {
            callback.onCompleted(null);
        }
    }


    /**
     * Delegates with no binder id, no template and no variables.
     */
    @Override
    public void createACDSRBinder(String name, String description, long routingChannel,
                                  boolean isAcd, boolean isSr, final Interactor.Callback<UserBinder> callback) {
        createACDSRBinder(name, description, routingChannel, isAcd, isSr, null, null, null, null, callback);
    }


    /**
     * Sends ACD_SR_CREATE_REQUEST. Name and description default to empty strings, and the routing
     * channel and both flags are always sent. A non-empty binderId is sent as board_id. Variables
     * are gathered only when a template id is given. On success the reply is resolved against the
     * cache without going through handleCreateBinderResponse.
     */
    @Override
    public void createACDSRBinder(String name, String description, long routingChannel,
                                  boolean isAcd, boolean isSr, @Nullable String binderId,
                                  @Nullable String templateBinderId, @Nullable Map<String, String> variableMap,
                                  @Nullable List<Variables> variables,
                                  final Interactor.Callback<UserBinder> callback) {
        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("ACD_SR_CREATE_REQUEST");
        req.setRequestId(requestId);
        req.addDataItem("name", name != null ? name : "");
        req.addDataItem("description", description != null ? description : "");
        req.addDataItem("routing_channel", routingChannel);
        req.addDataItem("is_acd", isAcd);
        req.addDataItem("is_sr", isSr);

        if (!TextUtils.isEmpty(binderId)) {
            req.addDataItem("board_id", binderId);
        }
        // A template id also sets no_owner and gathers variables from both sources into one JSON
        // array: first each map entry as a name/value pair, then each Variables object as name,
        // type and value. The array is attached only when it has at least one element. Example: a
        // map {a: 1} plus one Variables x gives two elements, a before x.
        if (!TextUtils.isEmpty(templateBinderId)) {
            req.addDataItem("template_board_id", templateBinderId);
            req.addDataItem("no_owner", Boolean.TRUE);
            JSONArray variablesRequest = new JSONArray();
            if (variableMap != null && !variableMap.isEmpty()) {
                // One try covers the whole map loop, so a JSONException stops the remaining map
                // entries. The list loop below catches per item and skips only the failing one.
                try {
                    for (Map.Entry<String, String> item : variableMap.entrySet()) {
                        JSONObject object = new JSONObject();
                        object.put("variable_name", item.getKey());
                        object.put("variable_value", item.getValue());
                        variablesRequest.put(object);
                    }
                } catch (JSONException e) {
                    Log.w(TAG, "createACDSRBinder: {}", e.getMessage());
                }
            }

            if (variables != null && !variables.isEmpty()) {
                for (Variables variable : variables) {
                    JSONObject object = new JSONObject();
                    try {
                        object.put("variable_name", variable.getName());
                        object.put("variable_type", variable.getType());
                        object.put("variable_value", variable.getString_value());
                        variablesRequest.put(object);
                    } catch (JSONException e) {
                        Log.w(TAG, "createACDSRBinder:variablesAutomationRoleEmail {}", e.getMessage());
                    }
                }
            }
            if (variablesRequest.length() > 0) {
                req.addDataItem("variables", variablesRequest);
            }
        }
        Log.d(TAG, "createACDSRBinder(), request={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String err) {
                Log.d(TAG, "createACDSRBinder(), response={}", resp);
                // On success the returned id is looked up in userBinders, and an id that is not
                // cached becomes a bare UserBinder; the cache itself is not changed either way.
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData datas = resp.getDatas();
                    String id = datas.stringValueWithKey("id");
                    UserBinder binder = userBinders.get(id);
                    if (binder == null) {
                        binder = new UserBinder();
                        binder.setId(id);
                        binder.setObjectId(binderSdk.getUserId());
                    }
                    if (callback != null) {
                        callback.onCompleted(binder);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Sends UPDATE_ACTION_ITEM as the current user. The user-binder id and enabledTime go out as
     * the data items item_id and enabled_time, not through setItemId.
     */
    @Override
    public void setEnabledTime(UserBinder userBinder, long enabledTime, Interactor.Callback<Void> callback) {
        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("UPDATE_ACTION_ITEM");
        req.setRequestId(requestId);
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("item_id", userBinder.getId());
        req.addDataItem("enabled_time", enabledTime);

        Log.d(TAG, "setEnabledTime(), request={}", req);
        binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * CREATE_TEMP_BOARD carries only a request id. The result is resolved like in
     * createACDSRBinder: the cached binder for the returned id if there is one, otherwise a bare
     * one. The notification step of handleCreateBinderResponse is not run.
     */
    @Override
    public void createTempBoard(Interactor.Callback<UserBinder> callback) {
        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("CREATE_TEMP_BOARD");
        req.setRequestId(requestId);

        Log.d(TAG, "createTempBoard(), request={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String err) {
                Log.d(TAG, "createTempBoard, " + resp);
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData datas = resp.getDatas();
                    String id = datas.stringValueWithKey("id");
                    UserBinder binder = userBinders.get(id);
                    if (binder == null) {
                        binder = new UserBinder();
                        binder.setId(id);
                        binder.setObjectId(binderSdk.getUserId());
                    }
                    if (callback != null) {
                        callback.onCompleted(binder);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * DELETE_TEMP_BOARD carries only a request id; no binder is named.
     */
    @Override
    public void deleteTempBoard(Interactor.Callback<Void> callback) {
        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("DELETE_TEMP_BOARD");
        req.setRequestId(requestId);

        Log.d(TAG, "deleteTempBoard(), request={}", req);
        binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * Reads content-library binders for the current user. file, action and filter_client_resources
     * are always sent, and org_id only when non-empty. A non-empty parentBinderId is sent as
     * parent_board_id; otherwise include_default true is sent instead, so exactly one of the two
     * appears.
     */
    @Override
    public void retrieveContentLibraryBinders(@Nullable String orgId,
                                              @Nullable String parentBinderId,
                                              boolean file, boolean action,
                                              boolean filterClientResources,
                                              Interactor.Callback<List<BinderObject>> callback) {
        if (binderSdk == null) {
            throw new IllegalStateException("mBinderSdk must not be null");
        }

        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("READ_CONTENT_LIBRARY_BOARDS");
        req.setRequestId(requestId);
        req.setObjectId(binderSdk.getUserId());
        if (!TextUtils.isEmpty(orgId)) {
            req.addDataItem("org_id", orgId);
        }
        req.addDataItem("file", file);
        req.addDataItem("action", action);
        req.addDataItem("filter_client_resources", filterClientResources);
        if (!TextUtils.isEmpty(parentBinderId)) {
            req.addDataItem("parent_board_id", parentBinderId);
        } else {
            req.addDataItem("include_default", Boolean.TRUE);
        }

        Log.d(TAG, "retrieveContentLibraryBinders(), request={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String err) {
                Log.d(TAG, "retrieveContentLibraryBinders(), resp={}", resp);
                handleRetrieveBinderObjectsResponse(resp, callback);
            }
        });
    }

    /**
     * Archives or unarchives several binders in one ARCHIVE_BOARD request; the two archive_for_all
     * flags extend it to all members or to all internal members. Without a callback the reply is
     * only logged. On success the callback gets the ids listed in the reply's boards, and an
     * absent data section gives an empty list.
     */
    @Override
    public void markBindersAsArchived(List<String> binderIds, boolean archive, boolean archiveMembers, boolean archiveInternalMembers, Interactor.Callback<List<String>> callback) {
        String requestId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("ARCHIVE_BOARD");
        req.setRequestId(requestId);
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("is_archive", archive);
        req.addDataItem("boards", binderIds);
        req.addDataItem("archive_for_all_board_members", archiveMembers);
        req.addDataItem("archive_for_all_internal_members", archiveInternalMembers);

        Log.d(TAG, "markBindersAsArchived(), request={}", req);
        binderSdk.sendRequest(req, (resp, err) -> {
            Log.d(TAG, "markBindersAsArchived(), response={}", resp);

            if (callback == null) {
                return;
            }

            if (resp.getCodeType() != JsonResponse.ResponseCodeType.SUCCESS) {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                return;
            }

            JsonResponseData datas = resp.getDatas();
            // The requested count is only a capacity hint. The list holds just the ids the server
            // returned, which can be fewer than those requested.
            List<String> successBinders = new ArrayList<>(binderIds.size());
            if (datas != null) {
                List<String> ids = datas.stringArrayValueWithKey("boards");
                successBinders.addAll(ids);
            }

            callback.onCompleted(successBinders);
        });
    }

    /**
     * Pages through auto-archived binders, sending startPage and pageSize as page_start and
     * page_size. A success without data completes with an empty Result.
     */
    @Override
    public void readAutoArchivedBinders(@NonNull String startPage, int pageSize,
                                        @NonNull final Interactor.Callback<GlobalSearchInteractor.Result> callback) {
        JsonRequest req = new JsonRequest("READ_AUTO_ARCHIVED_BOARDS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("page_start", startPage);
        req.addDataItem("page_size", pageSize);

        Log.d(TAG, "readAutoArchivedBinders(), req={}", req);
        binderSdk.sendRequest(req, (resp, err) -> {
            Log.d(TAG, "readAutoArchivedBinders(), response={}", resp);
            if (!resp.isRequestSuccess()) {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                return;
            }

            GlobalSearchInteractor.Result result = new GlobalSearchInteractor.Result();
            JsonResponseData datas = resp.getDatas();
            if (datas == null) {
                callback.onCompleted(result);
                return;
            }

            // The reply's sequence, count and page_start are copied into the Result. Each result
            // entry then adds one Item carrying its board id and user-board id.
            result.setSequence(datas.stringValueWithKey("sequence"));
            result.setCount(datas.intValueWithKey("count"));
            result.setPageStart(datas.stringValueWithKey("page_start"));

            List<JsonResponseData> list = datas.datasWithKey("result");
            for (JsonResponseData itemData : list) {
                GlobalSearchInteractor.Item item = new GlobalSearchInteractor.Item();

                item.setBoardId(itemData.stringValueWithKey("board_id"));
                item.setUserBoardId(itemData.stringValueWithKey("userboard_id"));

                result.addItem(item);
            }

            callback.onCompleted(result);
        });
    }

    /**
     * Uses ACCEPT_BOARD like acceptBinder, but with no object id, the binder id and invite code as
     * data items, and no default-notification step. The invite code is added even when it is null.
     */
    @Override
    public void joinBinder(@NonNull String binderId, @Nullable String inviteCode, @Nullable Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("ACCEPT_BOARD");
        req.setRequestId(UUID.randomUUID().toString());
        req.addDataItem("id", binderId);
        req.addDataItem("invite_code", inviteCode);

        Log.d(TAG, "joinBinder, req={}", req);
        binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * Sends SET_BOARD_ACTIVE_STATUS as the current user, naming the binder by its binder id in
     * board_id and sending active as is_active.
     */
    @Override
    public void activateBinder(@NonNull UserBinder binder, boolean active, Interactor.Callback<Void> callback) {
        Log.d(TAG, "activateBinder: ");
        JsonRequest req = new JsonRequest("SET_BOARD_ACTIVE_STATUS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("board_id", binder.getBinderId());
        req.addDataItem("is_active", active);

        Log.d(TAG, "activateBinder, req={}", req);
        binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * The temporary binder's id is the request's object id, and the request carries no data items.
     */
    @Override
    public void convertTempBinderToNormal(String tempBinderId, Interactor.Callback<Void> callback) {
        Log.d(TAG, "convertTempBinderToNormal: tempBinderId=$tempBinderId");
        JsonRequest req = new JsonRequest("CONVERT_TMP_BOARD_TO_NORMAL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(tempBinderId);

        Log.d(TAG, "activateBinder, req={}", req);
        binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }
}
