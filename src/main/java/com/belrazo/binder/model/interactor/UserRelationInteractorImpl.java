/*
 * Manages the current user's relations against the binder SDK: it builds JSON requests, sends them
 * through MxBinderSdk and maps the replies onto Interactor callbacks. init must run first, because
 * most requests take their object id from the sdk it stores. An in-memory cache keyed by relation
 * id keeps one UserRelation per id. retrieve and subscribe fill it from RETRIEVE_LIST replies,
 * subscription pushes add, report or remove entries, and cleanup ends the subscription and empties
 * the cache. The creation, confirmation and invitation methods are one-shot requests that hand
 * back a relation, a board id or nothing.
 */
package com.belrazo.binder.model.interactor;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class UserRelationInteractorImpl implements UserRelationInteractor {
    private static final String TAG = "UserRelationInteractorImpl";
    /**
     * Keyed by relation id. Only collectRelations and handleRelationsUpdated write to it, so the
     * UserRelation objects that createRelation returns are separate from any cached object with
     * the same id.
     */
    private final Map<String, UserRelation> relationCache = new HashMap<>();
    /**
     * Set by init. When it is null, subscription pushes still change the cache but are not
     * reported.
     */
    private UserRelationInteractor.OnUserRelationCallback relationCallback;
    /**
     * Null until init. subscribe and retrieve check it and throw IllegalStateException; the other
     * request methods use it directly, so init must have run before them.
     */
    private MxBinderSdk sdk = null;
    /**
     * Holds the UUID that serves as both the listener key and the request id of the live
     * subscription. It is null when no subscription exists, which is what lets unsubscribe be
     * called more than once.
     */
    private String subscriptionId = null;

    public UserRelationInteractorImpl() {
    }

    /**
     * Shared by createSocialChannel and reInviteSocialChannel. email and type are always sent.
     * Every other field is left out when it is null or empty. resend_invitation_code is left out
     * only when resendInvitationCode is null, so FALSE is still sent. The callback gets the
     * board_id from the response, or null when the response has no data.
     */
    private void createSocialConnection(String email, String phoneNum, int type, String name, String firstName, String lastName, String userId, Boolean resendInvitationCode, final Interactor.Callback<String> callback) {
        JsonRequest jsonRequest = new JsonRequest("CREATE_SOCIAL_CONNECTION");
        // Each request gets a fresh random UUID as its request id, so two calls in flight never
        // share one.
        jsonRequest.setRequestId(UUID.randomUUID().toString());
        // The object id is the user id the sdk reports, so init must have supplied the sdk before
        // this runs.
        jsonRequest.setObjectId(this.sdk.getUserId());
        jsonRequest.addDataItem("type", Integer.valueOf(type));
        jsonRequest.addDataItem("email", email);
        if (!TextUtils.isEmpty(phoneNum)) {
            jsonRequest.addDataItem("phone_num", phoneNum);
        }
        if (!TextUtils.isEmpty(name)) {
            jsonRequest.addDataItem("name", name);
        }
        if (!TextUtils.isEmpty(firstName)) {
            jsonRequest.addDataItem("first_name", firstName);
        }
        if (!TextUtils.isEmpty(lastName)) {
            jsonRequest.addDataItem("last_name", lastName);
        }
        if (!TextUtils.isEmpty(userId)) {
            jsonRequest.addDataItem("user_id", userId);
        }
        if (resendInvitationCode != null) {
            jsonRequest.addDataItem("resend_invitation_code", resendInvitationCode);
        }
        Log.d(TAG, "createSocialChannel, req={}", jsonRequest);
        this.sdk.sendRequest(jsonRequest, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse jsonResponse, String str) {
                Log.d(UserRelationInteractorImpl.TAG, "createSocialChannel(), response={}", jsonResponse);
                // On success the method returns before the error branch, so the callback sees
                // exactly one of onCompleted or onError.
                if (jsonResponse.isRequestSuccess()) {
                    String boardId = null;
                    JsonResponseData datas = jsonResponse.getDatas();
                    if (datas != null) {
                        boardId = datas.stringValueWithKey("board_id");
                    }
                    if (callback != null) {
                        callback.onCompleted(boardId);
                    }
                    return;
                }
                if (callback != null) {
                    callback.onError(jsonResponse.getErrorCode(), jsonResponse.getErrorDescription());
                }
            }
        });
    }

    /**
     * Applies one subscription push to the cache. Each entry carries an operation and an id. ADD
     * reuses or creates the cached relation, UPDATE reports only relations that are already
     * cached, DELETE removes and reports the cached relation, and any other operation is skipped.
     * A failed response is ignored without logging.
     */
    private void handleRelationsUpdated(JsonResponse jsonResponse) {
        if (jsonResponse.isRequestSuccess()) {
            JsonResponseData datas = jsonResponse.getDatas();
            if (datas == null) {
                Log.w(TAG, "handleRelationsUpdated: no response content!");
                return;
            }
            List<JsonResponseData> relationDatas = datas.datasWithKey("relations");
            if (relationDatas == null) {
                Log.w(TAG, "handleRelationsUpdated: no relations data!");
                return;
            }
            // The three lists stay null until they are needed. Each is reported only when
            // non-empty, in the order created, updated, deleted.
            ArrayList created = null;
            ArrayList updated = null;
            ArrayList deleted = null;
            // Example: the entries ADD a (not cached), UPDATE b (not cached) and DELETE a give
            // created [a] and deleted [a], with a put into the cache and then taken out again. b
            // is dropped, so only onRelationsCreated and onRelationsDeleted fire.
            for (JsonResponseData jsonResponseData : relationDatas) {
                String operation = jsonResponseData.stringValueWithKey("operation");
                String relationId = jsonResponseData.stringValueWithKey("id");
                if ("ADD".equals(operation)) {
                    UserRelation relation = relationCache.get(relationId);
                    // An ADD for an id that is already cached reports the existing object. Two
                    // ADDs for one id in the same push list that object twice in created.
                    if (relation == null) {
                        relation = new UserRelation(sdk.getUserId(), relationId);
                        relationCache.put(relationId, relation);
                    }
                    if (created == null) {
                        created = new ArrayList();
                    }
                    created.add(relation);
                } else if ("UPDATE".equals(operation)) {
                    // No fields of the entry are read here, so the cached object is reported
                    // unchanged. An id that is not in the cache is skipped.
                    UserRelation relation = relationCache.get(relationId);
                    if (relation != null) {
                        if (updated == null) {
                            updated = new ArrayList();
                        }
                        updated.add(relation);
                    }
                } else if ("DELETE".equals(operation)) {
                    UserRelation relation = relationCache.remove(relationId);
                    if (relation != null) {
                        if (deleted == null) {
                            deleted = new ArrayList();
                        }
                        deleted.add(relation);
                    }
                }
            }
            // Without a relationCallback the cache has still been changed above; the changes are
            // just not reported.
            if (relationCallback != null) {
                if (created != null && !created.isEmpty()) {
                    relationCallback.onRelationsCreated(created);
                }
                if (updated != null && !updated.isEmpty()) {
                    relationCallback.onRelationsUpdated(updated);
                }
                if (deleted != null && !deleted.isEmpty()) {
                    relationCallback.onRelationsDeleted(deleted);
                }
            }
        }
    }

    /**
     * Shared result path for retrieve and for subscribe's onExecute. Success is judged by
     * getCodeType() being SUCCESS, not by isRequestSuccess(). On success the callback gets the
     * whole cache after the response has been merged in, even when the response carries no data.
     */
    private void handleRelationsResponse(JsonResponse jsonResponse, Interactor.Callback<Collection<UserRelation>> callback) {
        if (jsonResponse.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            Log.d(TAG, "handleRelationsResponse: {}", jsonResponse);
            Collection<UserRelation> collectRelations = collectRelations(jsonResponse.getDatas());
            if (callback != null) {
                callback.onCompleted(collectRelations);
                return;
            }
            return;
        }
        if (callback != null) {
            callback.onError(jsonResponse.getErrorCode(), jsonResponse.getErrorDescription());
        }
    }

    /**
     * Adds a UserRelation for each listed id that is not yet cached and never removes any, so
     * entries from earlier responses or pushes stay. The result is the map's live values view, not
     * a copy, so it changes whenever the cache does. Example: cache {a} plus a response listing b
     * and c gives a view over a, b and c.
     */
    private Collection<UserRelation> collectRelations(JsonResponseData jsonResponseData) {
        if (jsonResponseData != null) {
            List<JsonResponseData> relationDatas = jsonResponseData.datasWithKey("relations");
            if (relationDatas != null) {
                for (JsonResponseData relationData : relationDatas) {
                    String relationId = relationData.stringValueWithKey("id");
                    UserRelation relation = relationCache.get(relationId);
                    if (relation == null) {
                        relation = new UserRelation(this.sdk.getUserId(), relationId);
                        relationCache.put(relationId, relation);
                    }
                }
            }
        }
        return this.relationCache.values();
    }

    /**
     * Only stores the two references and sends nothing. Calling it again replaces them but leaves
     * the cache and subscriptionId as they are.
     */
    @Override
    public void init(MxBinderSdk mxBinderSdk, UserRelationInteractor.OnUserRelationCallback onUserRelationCallback) {
        this.sdk = mxBinderSdk;
        this.relationCallback = onUserRelationCallback;
    }

    /**
     * Starts a live subscription to the relations list. One UUID serves as both the listener key
     * and the request id, which ties this request's replies to the listener. onExecute merges a
     * full list and completes the callback through handleRelationsResponse, and onResponse applies
     * pushes through handleRelationsUpdated.
     */
    @Override
    public void subscribe(final Interactor.Callback<Collection<UserRelation>> callback) {
        if (this.sdk != null) {
            // Any earlier subscription is dropped first, so this instance registers at most one
            // listener at a time. Calling subscribe twice replaces the subscription rather than
            // adding a second one.
            unsubscribe();
            JsonRequest jsonRequest = new JsonRequest("RETRIEVE_LIST");
            String uuid = UUID.randomUUID().toString();
            this.subscriptionId = uuid;
            // The listener is registered before the request carrying its id is sent, so it is in
            // place when a reply arrives.
            this.sdk.registerSubscribeListener(uuid, new MxBinderSdk.OnSubscribeListener() {
                @Override
                public void onResponse(JsonResponse jsonResponse, String str) {
                    handleRelationsUpdated(jsonResponse);
                }

                @Override
                public void onExecute(JsonResponse jsonResponse, String str) {
                    handleRelationsResponse(jsonResponse, callback);
                }
            });
            jsonRequest.setRequestId(this.subscriptionId);
            jsonRequest.setObjectId(this.sdk.getUserId());
            jsonRequest.addDataItem("property", "relations");
            // Unlike retrieve, no response listener is passed to the send call. Replies reach this
            // code only through the listener registered above.
            jsonRequest.setSubscribe(true);
            this.sdk.sendLongRequest(jsonRequest);
            return;
        }
        // Reached only when init has not supplied an sdk. Nothing is registered or sent in that
        // case.
        throw new IllegalStateException("mBinderSdk must not be null");
    }

    /**
     * One-shot form of the subscribe fetch: the same RETRIEVE_LIST request for the relations
     * property, but without setSubscribe, and any existing subscription is left alone. The reply
     * is merged into the cache, and the callback gets the whole cache.
     */
    @Override
    public void retrieve(final Interactor.Callback<Collection<UserRelation>> callback) {
        if (this.sdk != null) {
            JsonRequest jsonRequest = new JsonRequest("RETRIEVE_LIST");
            jsonRequest.setRequestId(UUID.randomUUID().toString());
            jsonRequest.setObjectId(this.sdk.getUserId());
            jsonRequest.addDataItem("property", "relations");
            this.sdk.sendRequest(jsonRequest, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse jsonResponse, String str) {
                    handleRelationsResponse(jsonResponse, callback);
                }
            });
            return;
        }
        throw new IllegalStateException("mBinderSdk must not be null");
    }

    @Override
    public void createRelation(String name, @Nullable String firstName, @Nullable String lastName, @Nullable String email, @Nullable String uniqueId, @Nullable String phoneNumber, @Nullable String welcomeMessage, @Nullable Interactor.Callback<UserRelation> callback) {
        // Sends an empty display id, which is then left out of the request. The remaining
        // arguments shift one place. Notifications stay on.
        createRelation(name, firstName, lastName, "", email, uniqueId, phoneNumber, welcomeMessage, false, callback);
    }

    /**
     * Builds a CREATE_RELATION request from whichever fields are non-empty. The callback gets a
     * new UserRelation for the returned relation_id, or null when the reply has no data. The
     * relation is not added to the cache; it appears there only through retrieve, subscribe or a
     * push.
     */
    @Override
    public void createRelation(String name, @Nullable String firstName, @Nullable String lastName, @Nullable String displayId, @Nullable String email, @Nullable String uniqueId, @Nullable String phoneNumber, @Nullable String welcomeMessage, boolean suppressInvitation, @Nullable final Interactor.Callback<UserRelation> callback) {
        // Rejected before any request is built when both email and phoneNumber are null or
        // empty.
        if (TextUtils.isEmpty(email) && TextUtils.isEmpty(phoneNumber)) {
            throw new IllegalArgumentException("Email and phone number cannot be empty at the same time!");
        }
        JsonRequest jsonRequest = new JsonRequest("CREATE_RELATION");
        jsonRequest.setRequestId(UUID.randomUUID().toString());
        jsonRequest.setObjectId(this.sdk.getUserId());
        if (!TextUtils.isEmpty(name)) {
            jsonRequest.addDataItem("name", name);
        }
        if (!TextUtils.isEmpty(firstName)) {
            jsonRequest.addDataItem("first_name", firstName);
        }
        // last_name is added whatever lastName holds, null included, while the other names are
        // added only when non-empty.
        jsonRequest.addDataItem("last_name", lastName);
        if (!TextUtils.isEmpty(displayId)) {
            jsonRequest.addDataItem("display_id", displayId);
        }
        if (!TextUtils.isEmpty(email)) {
            jsonRequest.addDataItem("email", email);
        }
        if (!TextUtils.isEmpty(uniqueId)) {
            jsonRequest.addDataItem("unique_id", uniqueId);
        }
        if (!TextUtils.isEmpty(phoneNumber)) {
            jsonRequest.addDataItem("phone_number", phoneNumber);
        }
        if (!TextUtils.isEmpty(welcomeMessage)) {
            jsonRequest.addDataItem("welcome_message", welcomeMessage);
        }
        // no_relation_board goes into the data and supress_invite_feed into the options on every
        // call, whatever the arguments are.
        jsonRequest.addDataItem("no_relation_board", Boolean.TRUE);
        jsonRequest.addOptionItem("supress_invite_feed", Boolean.TRUE);
        // suppressInvitation turns off both email and SMS delivery of the invitation.
        if (suppressInvitation) {
            jsonRequest.addOptionItem("email_off", Boolean.TRUE);
            jsonRequest.addOptionItem("sms_off", Boolean.TRUE);
        }
        Log.d(TAG, "createRelation: req={}", jsonRequest);
        this.sdk.sendRequest(jsonRequest, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse jsonResponse, String str) {
                Log.i(UserRelationInteractorImpl.TAG, "createRelation(), response={}", jsonResponse);
                if (jsonResponse.isRequestSuccess()) {
                    UserRelation userRelation = null;
                    JsonResponseData datas = jsonResponse.getDatas();
                    if (datas != null) {
                        userRelation = new UserRelation(UserRelationInteractorImpl.this.sdk.getUserId(), datas.stringValueWithKey("relation_id"));
                    }
                    if (callback != null) {
                        callback.onCompleted(userRelation);
                        return;
                    }
                    return;
                }
                if (callback != null) {
                    callback.onError(jsonResponse.getErrorCode(), jsonResponse.getErrorDescription());
                }
            }
        });
    }

    /**
     * Short CREATE_RELATION for just an email and a phone number. Neither value is checked before
     * sending; each is added only when non-empty. resend_email, resend_sms and no_relation_board
     * are always TRUE, no options are set, and the reply is handled as in the longer overload.
     */
    @Override
    public void createRelation(String email, String phoneNumber, final Interactor.Callback<UserRelation> callback) {
        JsonRequest jsonRequest = new JsonRequest("CREATE_RELATION");
        jsonRequest.setRequestId(UUID.randomUUID().toString());
        jsonRequest.setObjectId(this.sdk.getUserId());
        if (!TextUtils.isEmpty(email)) {
            jsonRequest.addDataItem("email", email);
        }
        if (!TextUtils.isEmpty(phoneNumber)) {
            jsonRequest.addDataItem("phone_number", phoneNumber);
        }
        jsonRequest.addDataItem("resend_email", Boolean.TRUE);
        jsonRequest.addDataItem("resend_sms", Boolean.TRUE);
        jsonRequest.addDataItem("no_relation_board", Boolean.TRUE);
        Log.d(TAG, "createRelation: req={}", jsonRequest);
        this.sdk.sendRequest(jsonRequest, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse jsonResponse, String str) {
                Log.d(UserRelationInteractorImpl.TAG, "createRelation(), response={}", jsonResponse);
                if (jsonResponse.isRequestSuccess()) {
                    UserRelation userRelation = null;
                    JsonResponseData datas = jsonResponse.getDatas();
                    if (datas != null) {
                        userRelation = new UserRelation(sdk.getUserId(), datas.stringValueWithKey("relation_id"));
                    }
                    if (callback != null) {
                        callback.onCompleted(userRelation);
                        return;
                    }
                    return;
                }
                if (callback != null) {
                    callback.onError(jsonResponse.getErrorCode(), jsonResponse.getErrorDescription());
                }
            }
        });
    }

    /**
     * Delegates with a null welcome message, so welcome_message is left out of the request.
     */
    @Override
    public void createBelrazoChannel(@NonNull UserRelation userRelation, boolean resendInvitation, Interactor.Callback<String> callback) {
        createBelrazoChannel(userRelation, null, resendInvitation, callback);
    }

    /**
     * Confirms an existing relation with CONFIRM_RELATION. The reply goes to
     * BelrazoChannelResponseListener, which gets a fresh UserBindersInteractorImpl for its
     * follow-up binder query and the resendInvitation flag that decides whether that query runs.
     */
    @Override
    public void createBelrazoChannel(@NonNull UserRelation userRelation, @Nullable String welcomeMessage, boolean resendInvitation, @Nullable Interactor.Callback<String> callback) {
        JsonRequest jsonRequest = new JsonRequest("CONFIRM_RELATION");
        jsonRequest.setRequestId(UUID.randomUUID().toString());
        jsonRequest.setObjectId(this.sdk.getUserId());
        jsonRequest.addDataItem("relation_id", userRelation.getId());
        jsonRequest.addOptionItem("supress_invite_feed", Boolean.TRUE);
        if (!TextUtils.isEmpty(welcomeMessage)) {
            jsonRequest.addDataItem("welcome_message", welcomeMessage);
        }
        // The same flag both adds resend_email here and, in the listener, stops the follow-up
        // binder query.
        if (resendInvitation) {
            jsonRequest.addDataItem("resend_email", Boolean.TRUE);
        }
        Log.d(TAG, "createBelrazoChannel, req={}", jsonRequest);
        this.sdk.sendRequest(jsonRequest, new BelrazoChannelResponseListener(this, resendInvitation, new UserBindersInteractorImpl(), callback));
    }

    /**
     * Sends the same CONFIRM_RELATION as createBelrazoChannel, but with separate email and SMS
     * flags. Its own listener only returns board_id and starts no binder query or notification
     * settings step.
     */
    @Override
    public void resendInvitationForBelrazoChannel(@NonNull UserRelation userRelation, boolean resendEmail, boolean resendSms, boolean noRelationBoard, final Interactor.Callback<String> callback) {
        JsonRequest jsonRequest = new JsonRequest("CONFIRM_RELATION");
        jsonRequest.setRequestId(UUID.randomUUID().toString());
        jsonRequest.setObjectId(this.sdk.getUserId());
        jsonRequest.addDataItem("relation_id", userRelation.getId());
        jsonRequest.addOptionItem("supress_invite_feed", Boolean.TRUE);
        if (resendEmail) {
            jsonRequest.addDataItem("resend_email", Boolean.TRUE);
        }
        if (resendSms) {
            jsonRequest.addDataItem("resend_sms", Boolean.TRUE);
        }
        // no_relation_board is always sent here, with whatever value noRelationBoard has, unlike
        // the other requests that always send TRUE.
        jsonRequest.addDataItem("no_relation_board", Boolean.valueOf(noRelationBoard));
        Log.d(TAG, "resendInvitationForBelrazoChannel, req={}", jsonRequest);
        this.sdk.sendRequest(jsonRequest, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse jsonResponse, String str) {
                Log.d(UserRelationInteractorImpl.TAG, "resendInvitationForBelrazoChannel: response={}", jsonResponse);
                if (jsonResponse.isRequestSuccess()) {
                    String boardId = null;
                    JsonResponseData datas = jsonResponse.getDatas();
                    if (datas != null) {
                        boardId = datas.stringValueWithKey("board_id");
                    }
                    if (callback != null) {
                        callback.onCompleted(boardId);
                        return;
                    }
                    return;
                }
                if (callback != null) {
                    callback.onError(jsonResponse.getErrorCode(), jsonResponse.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void createSocialChannel(@NonNull String email, String name, String firstName, String lastName, String phone, String userId, int type, Interactor.Callback<String> callback) {
        // Arguments are reordered for createSocialConnection. A null resend flag keeps
        // resend_invitation_code out of the request.
        createSocialConnection(email, phone, type, name, firstName, lastName, userId, null, callback);
    }

    /**
     * Resends an invitation through CREATE_SOCIAL_CONNECTION. The adapter callback drops the board
     * id and completes with null, and errors pass through unchanged. With a null callback, null is
     * passed on and the reply is only logged.
     */
    @Override
    public void reInviteSocialChannel(@NonNull String userId, String email, String phone, int type, final Interactor.Callback<Void> callback) {
        Interactor.Callback<String> stringCallback = null;
        if (callback != null) {
            stringCallback = new Interactor.Callback<String>() {
                @Override
                public void onCompleted(String str) {
                    callback.onCompleted(null);
                }

                @Override
                public void onError(int i, String str) {
                    callback.onError(i, str);
                }
            };
        }
        // Names are not sent, and resend_invitation_code is sent as TRUE.
        createSocialConnection(email, phone, type, null, null, null, userId, Boolean.TRUE, stringCallback);
    }

    /**
     * Creates a relation from a QR token. With a null callback the reply is ignored and not even
     * logged. Otherwise success needs response data with a non-empty relation_id. Missing data or
     * a missing relation id is reported as error code -1 with a fixed message.
     */
    @Override
    public void createRelation(@NonNull String qrToken, final Interactor.Callback<Map.Entry<UserRelation, String>> callback) {
        JsonRequest jsonRequest = new JsonRequest("CREATE_RELATION_VIA_QR_TOKEN");
        jsonRequest.setRequestId(UUID.randomUUID().toString());
        jsonRequest.setObjectId(this.sdk.getUserId());
        jsonRequest.addDataItem("no_relation_board", Boolean.TRUE);
        jsonRequest.addDataItem("qr_token", qrToken);
        Log.d(TAG, "createRelation, req={}", jsonRequest);
        this.sdk.sendRequest(jsonRequest, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse jsonResponse, String str) {
                if (callback != null) {
                    if (!jsonResponse.isRequestSuccess()) {
                        Log.d(UserRelationInteractorImpl.TAG, "createRelation failed, error response[{}] received", jsonResponse);
                        callback.onError(jsonResponse.getErrorCode(), jsonResponse.getErrorDescription());
                        return;
                    }
                    JsonResponseData datas = jsonResponse.getDatas();
                    if (datas == null) {
                        Log.d(UserRelationInteractorImpl.TAG, "createRelation failed, no data field in response[{}]", jsonResponse);
                        callback.onError(-1, "no relation nor board found");
                        return;
                    }
                    String relationId = datas.stringValueWithKey("relation_id");
                    String boardId = datas.stringValueWithKey("board_id");
                    if (TextUtils.isEmpty(relationId)) {
                        Log.d(UserRelationInteractorImpl.TAG, "createRelation failed, no relation in response[{}]", jsonResponse);
                        callback.onError(-1, "no relation found");
                        return;
                    }
                    // The key is a new UserRelation, not the cached one, and it is not added to
                    // the cache. board_id is passed on as it is, so the value may be null or
                    // empty.
                    callback.onCompleted(new AbstractMap.SimpleEntry<>(new UserRelation(UserRelationInteractorImpl.this.sdk.getUserId(), relationId), boardId));
                }
            }
        });
    }

    /**
     * Asks for the verification email for clientUserId to be sent again. The object id is the
     * current user, and the callback gets null on success or the response's error code and
     * description.
     */
    @Override
    public void requestEmailVerification(@NonNull String clientUserId, final Interactor.Callback<Void> callback) {
        JsonRequest jsonRequest = new JsonRequest("RESEND_VERIFY_EMAIL");
        jsonRequest.setRequestId(UUID.randomUUID().toString());
        jsonRequest.setObjectId(this.sdk.getUserId());
        jsonRequest.addDataItem("client_user_id", clientUserId);
        Log.d(TAG, "requestEmailVerification(), req={}", jsonRequest);
        this.sdk.sendRequest(jsonRequest, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse jsonResponse, String str) {
                if (jsonResponse.isRequestSuccess()) {
                    if (callback != null) {
                        callback.onCompleted(null);
                        return;
                    }
                    return;
                }
                if (callback != null) {
                    callback.onError(jsonResponse.getErrorCode(), jsonResponse.getErrorDescription());
                }
            }
        });
    }

    /**
     * Ends the subscription and empties the cache but keeps sdk and relationCallback, so subscribe
     * can be called again without init. Collections already returned by collectRelations are views
     * of the same map, so they become empty too.
     */
    @Override
    public void cleanup() {
        unsubscribe();
        this.relationCache.clear();
    }

    /**
     * Unregisters the listener stored under subscriptionId and clears the id, so a second call
     * does nothing.
     */
    @Override
    public void unsubscribe() {
        Log.d(TAG, "unsubscribe: ");
        if (!TextUtils.isEmpty(this.subscriptionId)) {
            this.sdk.unregisterSubscribeListener(this.subscriptionId);
            this.subscriptionId = null;
        }
    }

    /**
     * Invites a user into the organisation with INVITE_INTERNAL_USER. Unlike the other requests,
     * the object id is the org id from MyProfileInteractorImpl rather than the sdk's user id, and
     * neither no_relation_board nor supress_invite_feed is sent. The callback gets null on
     * success.
     */
    @Override
    public void inviteInternalUser(String name, @Nullable String firstName, @Nullable String lastName, @Nullable String email, @Nullable String phoneNumber, String displayId, boolean suppressInvitation, final Interactor.Callback<Void> callback) {
        // Same rule as createRelation: at least one of email or phoneNumber must be
        // non-empty, otherwise IllegalArgumentException is thrown.
        if (!TextUtils.isEmpty(email) || !TextUtils.isEmpty(phoneNumber)) {
            JsonRequest jsonRequest = new JsonRequest("INVITE_INTERNAL_USER");
            jsonRequest.setRequestId(UUID.randomUUID().toString());
            jsonRequest.setObjectId(MyProfileInteractorImpl.getInstance().getOrgId());
            if (!TextUtils.isEmpty(name)) {
                jsonRequest.addDataItem("name", name);
            }
            if (!TextUtils.isEmpty(firstName)) {
                jsonRequest.addDataItem("first_name", firstName);
            }
            // last_name is again added whatever lastName holds, as in createRelation.
            jsonRequest.addDataItem("last_name", lastName);
            if (!TextUtils.isEmpty(email)) {
                jsonRequest.addDataItem("email", email);
            }
            if (!TextUtils.isEmpty(phoneNumber)) {
                jsonRequest.addDataItem("phone_number", phoneNumber);
            }
            if (!TextUtils.isEmpty(displayId)) {
                jsonRequest.addDataItem("display_id", displayId);
            }
            if (suppressInvitation) {
                jsonRequest.addOptionItem("email_off", Boolean.TRUE);
                jsonRequest.addOptionItem("sms_off", Boolean.TRUE);
            }
            this.sdk.sendRequest(jsonRequest, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse jsonResponse, String str) {
                    Log.i(UserRelationInteractorImpl.TAG, "inviteInternal(), response={}", jsonResponse);
                    if (jsonResponse.isRequestSuccess()) {
                        if (callback != null) {
                            callback.onCompleted(null);
                            return;
                        }
                        return;
                    }
                    if (callback != null) {
                        callback.onError(jsonResponse.getErrorCode(), jsonResponse.getErrorDescription());
                    }
                }
            });
        } else {
            throw new IllegalArgumentException("Email and phone number cannot be empty at the same time!");
        }
    }

    /**
     * Reactivates a social connection for a board, always sending board_id and type.
     * reasonToConnect is forwarded only when it is non-empty and type equals
     * Constants.SocialType.WHATSAPP. For any other type it is logged and dropped, and the request
     * still goes out. Success is judged by getCodeType(), as in handleRelationsResponse.
     */
    @Override
    public void reactivateSocialConnection(String boardId, int type, String reasonToConnect, final Interactor.Callback<Void> callback) {
        JsonRequest jsonRequest = new JsonRequest("REACTIVATE_SOCIAL_CONNECTION");
        jsonRequest.setObjectId(this.sdk.getUserId());
        jsonRequest.setRequestId(UUID.randomUUID().toString());
        jsonRequest.addDataItem("board_id", boardId);
        jsonRequest.addDataItem("type", Integer.valueOf(type));
        if (!TextUtils.isEmpty(reasonToConnect)) {
            if (type == Constants.SocialType.WHATSAPP) {
                jsonRequest.addDataItem("reason_to_connect", reasonToConnect);
            } else {
                Log.d(TAG, "reactivateSocialConnection: reason to connect not supported for {}", Integer.valueOf(type));
            }
        }
        Log.i(TAG, "reactivateSocialConnection: req={}", jsonRequest);
        this.sdk.sendRequest(jsonRequest, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse jsonResponse, String str) {
                Log.i(UserRelationInteractorImpl.TAG, "reactivateSocialConnection: response={}", jsonResponse);
                if (jsonResponse.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                        return;
                    }
                    return;
                }
                if (callback != null) {
                    callback.onError(jsonResponse.getErrorCode(), jsonResponse.getErrorDescription());
                }
            }
        });
    }
}
