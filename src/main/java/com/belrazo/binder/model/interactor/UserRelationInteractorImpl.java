/*
 * Manages a user's relations through JSON requests sent over an MxBinderSdk, which init must
 * supply before any other call. Relations are kept in a cache keyed by id. retrieve and subscribe
 * fill it from RETRIEVE_LIST replies, and subscription pushes change it with ADD, UPDATE and
 * DELETE operations, which are reported to the callback given to init. Each remaining method
 * builds one request with a random request id, in most cases with the current user id as object
 * id, sends it, and maps the reply onto the caller's optional callback. createBelrazoChannel hands
 * its reply to BelrazoChannelResponseListener for a follow-up binder query.
 */
package com.belrazo.binder.model.interactor;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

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
     * Relation cache keyed by relation id. collectRelations and ADD pushes add entries, DELETE
     * pushes remove them, and cleanup empties it. An id keeps the same UserRelation object for as
     * long as it stays cached.
     */
    private final Map<String, UserRelation> relationCache = new HashMap<>();
    /**
     * Receives batched create, update and delete notifications from subscription pushes. It is set
     * by init and may be null; pushes still change the cache in that case.
     */
    private UserRelationInteractor.OnUserRelationCallback relationCallback;
    private MxBinderSdk sdk = null;
    /**
     * Id of the active RETRIEVE_LIST subscription, used both as its request id and as the key of
     * its registered listener; null when not subscribed.
     */
    private String subscriptionId = null;

    public UserRelationInteractorImpl() {
    }

    /**
     * Shared builder for CREATE_SOCIAL_CONNECTION, used by createSocialChannel and
     * reInviteSocialChannel. Type and email are always sent, even when the email is null. The
     * other strings are sent only when non-empty, and resend_invitation_code only when bool is
     * non-null. The callback gets board_id from the reply data, or null when the reply has no
     * data.
     */
    private void createSocialConnection(String str, String str2, int i, String str3, String str4, String str5, String str6, Boolean bool, final Interactor.Callback<String> callback) {
        JsonRequest jsonRequest = new JsonRequest("CREATE_SOCIAL_CONNECTION");
        jsonRequest.setRequestId(UUID.randomUUID().toString());
        jsonRequest.setObjectId(this.sdk.getUserId());
        jsonRequest.addDataItem("type", Integer.valueOf(i));
        jsonRequest.addDataItem("email", str);
        if (!TextUtils.isEmpty(str2)) {
            jsonRequest.addDataItem("phone_num", str2);
        }
        if (!TextUtils.isEmpty(str3)) {
            jsonRequest.addDataItem("name", str3);
        }
        if (!TextUtils.isEmpty(str4)) {
            jsonRequest.addDataItem("first_name", str4);
        }
        if (!TextUtils.isEmpty(str5)) {
            jsonRequest.addDataItem("last_name", str5);
        }
        if (!TextUtils.isEmpty(str6)) {
            jsonRequest.addDataItem("user_id", str6);
        }
        if (bool != null) {
            jsonRequest.addDataItem("resend_invitation_code", bool);
        }
        Log.d(TAG, "createSocialChannel, req={}", jsonRequest);
        this.sdk.sendRequest(jsonRequest, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse jsonResponse, String str) {
                Log.d(UserRelationInteractorImpl.TAG, "createSocialChannel(), response={}", jsonResponse);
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
     * Applies a pushed list of relation changes to the cache and groups the affected relations by
     * operation. A failed push, a push without data, or data without a relations list changes
     * nothing. Operations other than ADD, UPDATE and DELETE are ignored.
     */
    private void handleRelationsUpdated(JsonResponse jsonResponse) {
        if (jsonResponse.isRequestSuccess()) {
            JsonResponseData datas = jsonResponse.getDatas();
            String str = TAG;
            if (datas == null) {
                Log.w(str, "handleRelationsUpdated: no response content!");
                return;
            }
            List<JsonResponseData> datasWithKey = datas.datasWithKey("relations");
            if (datasWithKey == null) {
                Log.w(str, "handleRelationsUpdated: no relations data!");
                return;
            }
            ArrayList arrayList = null;
            ArrayList arrayList2 = null;
            ArrayList arrayList3 = null;
            for (JsonResponseData jsonResponseData : datasWithKey) {
                String stringValueWithKey = jsonResponseData.stringValueWithKey("operation");
                String stringValueWithKey2 = jsonResponseData.stringValueWithKey("id");
                // ADD reuses the cached relation for the id when there is one, so a repeated ADD
                // reports the same object again instead of creating a second one.
                if ("ADD".equals(stringValueWithKey)) {
                    UserRelation relation = relationCache.get(stringValueWithKey2);
                    if (relation == null) {
                        relation = new UserRelation(sdk.getUserId(), stringValueWithKey2);
                        relationCache.put(stringValueWithKey2, relation);
                    }
                    if (arrayList == null) {
                        arrayList = new ArrayList();
                    }
                    arrayList.add(relation);
                } else if ("UPDATE".equals(stringValueWithKey)) {
                    UserRelation relation2 = relationCache.get(stringValueWithKey2);
                    if (relation2 != null) {
                        if (arrayList2 == null) {
                            arrayList2 = new ArrayList();
                        }
                        arrayList2.add(relation2);
                    }
                } else if ("DELETE".equals(stringValueWithKey)) {
                    UserRelation relation3 = relationCache.remove(stringValueWithKey2);
                    if (relation3 != null) {
                        if (arrayList3 == null) {
                            arrayList3 = new ArrayList();
                        }
                        arrayList3.add(relation3);
                    }
                }
            }
            // The lists are built lazily, and each one is reported only if non-empty, in the order
            // created, updated, deleted. Example: ADD a, UPDATE b with b uncached, then DELETE a
            // reports [a] as created and [a] as deleted, and leaves a out of the cache.
            if (relationCallback != null) {
                if (arrayList != null && !arrayList.isEmpty()) {
                    relationCallback.onRelationsCreated(arrayList);
                }
                if (arrayList2 != null && !arrayList2.isEmpty()) {
                    relationCallback.onRelationsUpdated(arrayList2);
                }
                if (arrayList3 != null && !arrayList3.isEmpty()) {
                    relationCallback.onRelationsDeleted(arrayList3);
                }
            }
        }
    }

    /**
     * Completes a RETRIEVE_LIST reply, either from retrieve or from the subscription's onExecute.
     * Success is judged by the code type being SUCCESS. On success the reply's relations are
     * merged into the cache and the callback gets the whole cache; otherwise it gets the error
     * code and description.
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
     * Adds a relation for each id in the reply that is not yet cached. Cached ids keep their
     * objects, and cached ids missing from the reply stay in the cache. The result is the
     * HashMap's values view, so it reflects later cache changes, including a later cleanup, rather
     * than being a snapshot.
     */
    private Collection<UserRelation> collectRelations(JsonResponseData jsonResponseData) {
        if (jsonResponseData != null) {
            List<JsonResponseData> datasWithKey = jsonResponseData.datasWithKey("relations");
            if (datasWithKey != null) {
                for (JsonResponseData stringValueWithKey : datasWithKey) {
                    String stringValueWithKey2 = stringValueWithKey.stringValueWithKey("id");
                    UserRelation relation = relationCache.get(stringValueWithKey2);
                    if (relation == null) {
                        relation = new UserRelation(this.sdk.getUserId(), stringValueWithKey2);
                        relationCache.put(stringValueWithKey2, relation);
                    }
                }
            }
        }
        return this.relationCache.values();
    }

    /**
     * Must be called before any request method, since only subscribe and retrieve check for a
     * missing sdk.
     */
    @Override
    public void init(MxBinderSdk mxBinderSdk, UserRelationInteractor.OnUserRelationCallback onUserRelationCallback) {
        this.sdk = mxBinderSdk;
        this.relationCallback = onUserRelationCallback;
    }

    @Override
    public void subscribe(final Interactor.Callback<Collection<UserRelation>> callback) {
        MxBinderSdk mxBinderSdk = this.sdk;
        if (mxBinderSdk != null) {
            // Drops any earlier subscription first, so at most one listener per instance stays
            // registered. The new id is then also used as the request id, so replies are routed to
            // this listener.
            unsubscribe();
            JsonRequest jsonRequest = new JsonRequest("RETRIEVE_LIST");
            String uuid = UUID.randomUUID().toString();
            this.subscriptionId = uuid;
            // The listener is registered before the long request is sent, so it is in place for
            // the first reply. onExecute completes the caller's callback through
            // handleRelationsResponse, and onResponse passes pushes to handleRelationsUpdated.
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
            jsonRequest.setSubscribe(true);
            this.sdk.sendLongRequest(jsonRequest);
            return;
        }
        // Reached when init has not run; nothing has been registered or sent at this point.
        throw new IllegalStateException("mBinderSdk must not be null");
    }

    /**
     * One-shot form of subscribe: the same RETRIEVE_LIST query without the subscribe flag or a
     * registered listener. Later changes are not pushed, and subscriptionId is left untouched.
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

    /**
     * Short overload that fills in an empty display id and keeps notifications on. Its arguments
     * shift by one: str4 becomes the email, str5 the unique id, str6 the phone number and str7 the
     * welcome message. The empty display id is then skipped by the isEmpty check.
     */
    @Override
    public void createRelation(String str, @Nullable String str2, @Nullable String str3, @Nullable String str4, @Nullable String str5, @Nullable String str6, @Nullable String str7, @Nullable Interactor.Callback<UserRelation> callback) {
        createRelation(str, str2, str3, "", str4, str5, str6, str7, false, callback);
    }

    @Override
    public void createRelation(String str, @Nullable String str2, @Nullable String str3, @Nullable String str4, @Nullable String str5, @Nullable String str6, @Nullable String str7, @Nullable String str8, boolean z, @Nullable final Interactor.Callback<UserRelation> callback) {
        String str9 = str;
        String str10 = str5;
        String str11 = str7;
        // Rejects the call before anything is sent when both the email (str5) and the phone number
        // (str7) are null or empty; either one alone is enough.
        if (TextUtils.isEmpty(str5) && TextUtils.isEmpty(str7)) {
            throw new IllegalArgumentException("Email and phone number cannot be empty at the same time!");
        }
        JsonRequest jsonRequest = new JsonRequest("CREATE_RELATION");
        jsonRequest.setRequestId(UUID.randomUUID().toString());
        jsonRequest.setObjectId(this.sdk.getUserId());
        if (!TextUtils.isEmpty(str9)) {
            jsonRequest.addDataItem("name", str9);
        }
        if (!TextUtils.isEmpty(str2)) {
            jsonRequest.addDataItem("first_name", str2);
        }
        // last_name is always added, even when str3 is null or empty, unlike the other name
        // fields.
        jsonRequest.addDataItem("last_name", str3);
        if (!TextUtils.isEmpty(str4)) {
            jsonRequest.addDataItem("display_id", str4);
        }
        if (!TextUtils.isEmpty(str10)) {
            jsonRequest.addDataItem("email", str10);
        }
        if (!TextUtils.isEmpty(str6)) {
            jsonRequest.addDataItem("unique_id", str6);
        }
        if (!TextUtils.isEmpty(str11)) {
            jsonRequest.addDataItem("phone_number", str11);
        }
        if (!TextUtils.isEmpty(str8)) {
            jsonRequest.addDataItem("welcome_message", str8);
        }
        // Both of these flags are set on every call: no_relation_board in the data and
        // supress_invite_feed in the options.
        Boolean bool = Boolean.TRUE;
        jsonRequest.addDataItem("no_relation_board", bool);
        jsonRequest.addOptionItem("supress_invite_feed", bool);
        // z adds the email_off and sms_off options together; this overload cannot set just one of
        // them.
        if (z) {
            jsonRequest.addOptionItem("email_off", bool);
            jsonRequest.addOptionItem("sms_off", bool);
        }
        Log.d(TAG, "createRelation: req={}", jsonRequest);
        this.sdk.sendRequest(jsonRequest, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse jsonResponse, String str) {
                Log.i(UserRelationInteractorImpl.TAG, "createRelation(), response={}", jsonResponse);
                if (jsonResponse.isRequestSuccess()) {
                    // A successful reply without data completes with null. Otherwise the relation
                    // is built from relation_id for the current user and is not put into the
                    // cache.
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
     * Email-or-phone overload. Unlike the longer form, it does not check that either value is
     * present, and it always sets resend_email and resend_sms.
     */
    @Override
    public void createRelation(String str, String str2, final Interactor.Callback<UserRelation> callback) {
        JsonRequest jsonRequest = new JsonRequest("CREATE_RELATION");
        jsonRequest.setRequestId(UUID.randomUUID().toString());
        jsonRequest.setObjectId(this.sdk.getUserId());
        if (!TextUtils.isEmpty(str)) {
            jsonRequest.addDataItem("email", str);
        }
        if (!TextUtils.isEmpty(str2)) {
            jsonRequest.addDataItem("phone_number", str2);
        }
        Boolean bool = Boolean.TRUE;
        jsonRequest.addDataItem("resend_email", bool);
        jsonRequest.addDataItem("resend_sms", bool);
        jsonRequest.addDataItem("no_relation_board", bool);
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
     * Delegates with no welcome message.
     */
    @Override
    public void createBelrazoChannel(@NonNull UserRelation userRelation, boolean z, Interactor.Callback<String> callback) {
        createBelrazoChannel(userRelation, (String) null, z, callback);
    }

    /**
     * Confirms the relation with CONFIRM_RELATION. z both adds resend_email and is passed to
     * BelrazoChannelResponseListener as its resend flag, so a resend skips the binder query that
     * otherwise follows a reply with a board id. A new UserBindersInteractorImpl is created for
     * each call and carried by that listener.
     */
    @Override
    public void createBelrazoChannel(@NonNull UserRelation userRelation, @Nullable String str, boolean z, @Nullable Interactor.Callback<String> callback) {
        JsonRequest jsonRequest = new JsonRequest("CONFIRM_RELATION");
        jsonRequest.setRequestId(UUID.randomUUID().toString());
        jsonRequest.setObjectId(this.sdk.getUserId());
        jsonRequest.addDataItem("relation_id", userRelation.getId());
        Boolean bool = Boolean.TRUE;
        jsonRequest.addOptionItem("supress_invite_feed", bool);
        if (!TextUtils.isEmpty(str)) {
            jsonRequest.addDataItem("welcome_message", str);
        }
        if (z) {
            jsonRequest.addDataItem("resend_email", bool);
        }
        Log.d(TAG, "createBelrazoChannel, req={}", jsonRequest);
        this.sdk.sendRequest(jsonRequest, new UserRelationInteractorImpl$BelrazoChannelResponseListener(this, z, new UserBindersInteractorImpl(), callback));
    }

    /**
     * Another CONFIRM_RELATION send, with separate resend flags for email (z) and SMS (z2).
     * no_relation_board is always sent, as true or false from z3. The reply's board_id goes
     * straight to the callback, with no follow-up binder query.
     */
    @Override
    public void resendInvitationForBelrazoChannel(@NonNull UserRelation userRelation, boolean z, boolean z2, boolean z3, final Interactor.Callback<String> callback) {
        JsonRequest jsonRequest = new JsonRequest("CONFIRM_RELATION");
        jsonRequest.setRequestId(UUID.randomUUID().toString());
        jsonRequest.setObjectId(this.sdk.getUserId());
        jsonRequest.addDataItem("relation_id", userRelation.getId());
        Boolean bool = Boolean.TRUE;
        jsonRequest.addOptionItem("supress_invite_feed", bool);
        if (z) {
            jsonRequest.addDataItem("resend_email", bool);
        }
        if (z2) {
            jsonRequest.addDataItem("resend_sms", bool);
        }
        jsonRequest.addDataItem("no_relation_board", Boolean.valueOf(z3));
        Log.d(TAG, "resendInvitationForBelrazoChannel, req={}", jsonRequest);
        this.sdk.sendRequest(jsonRequest, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse jsonResponse, String str) {
                Log.d(UserRelationInteractorImpl.TAG, "resendInvitationForBelrazoChannel: response={}", jsonResponse);
                if (jsonResponse.isRequestSuccess()) {
                    String str2 = null;
                    JsonResponseData datas = jsonResponse.getDatas();
                    if (datas != null) {
                        str2 = datas.stringValueWithKey("board_id");
                    }
                    if (callback != null) {
                        callback.onCompleted(str2);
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
     * Reorders the arguments for createSocialConnection: str is the email, str5 the phone, str2 to
     * str4 the name, first name and last name, and str6 the user id. No resend flag is sent.
     */
    @Override
    public void createSocialChannel(@NonNull String str, String str2, String str3, String str4, String str5, String str6, int i, Interactor.Callback<String> callback) {
        createSocialConnection(str, str5, i, str2, str3, str4, str6, (Boolean) null, callback);
    }

    /**
     * Resends a social connection invitation for user id str to email str2 and phone str3, with
     * resend_invitation_code true and no names.
     */
    @Override
    public void reInviteSocialChannel(@NonNull String str, String str2, String str3, int i, final Interactor.Callback<Void> callback) {
        Interactor.Callback<String> callback2 = null;
        // The adapter drops the board id, so the Void callback gets null. When no callback is
        // given, null is passed on and createSocialConnection's null checks apply.
        if (callback != null) {
            callback2 = new Interactor.Callback<String>() {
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
        createSocialConnection(str2, str3, i, (String) null, (String) null, (String) null, str, Boolean.TRUE, callback2);
    }

    /**
     * Creates a relation from a QR token; the reply is only read when a callback is given. A
     * successful reply still fails with code -1 when it has no data or an empty relation_id.
     * board_id is optional and is passed through as the entry value, possibly null.
     */
    @Override
    public void createRelation(@NonNull String str, final Interactor.Callback<Map.Entry<UserRelation, String>> callback) {
        JsonRequest jsonRequest = new JsonRequest("CREATE_RELATION_VIA_QR_TOKEN");
        jsonRequest.setRequestId(UUID.randomUUID().toString());
        jsonRequest.setObjectId(this.sdk.getUserId());
        jsonRequest.addDataItem("no_relation_board", Boolean.TRUE);
        jsonRequest.addDataItem("qr_token", str);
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
                    String str2 = UserRelationInteractorImpl.TAG;
                    if (datas == null) {
                        Log.d(str2, "createRelation failed, no data field in response[{}]", jsonResponse);
                        callback.onError(-1, "no relation nor board found");
                        return;
                    }
                    String stringValueWithKey = datas.stringValueWithKey("relation_id");
                    String stringValueWithKey2 = datas.stringValueWithKey("board_id");
                    if (TextUtils.isEmpty(stringValueWithKey)) {
                        Log.d(str2, "createRelation failed, no relation in response[{}]", jsonResponse);
                        callback.onError(-1, "no relation found");
                        return;
                    }
                    callback.onCompleted(new AbstractMap.SimpleEntry<>(new UserRelation(UserRelationInteractorImpl.this.sdk.getUserId(), stringValueWithKey), stringValueWithKey2));
                }
            }
        });
    }

    /**
     * Asks for a new verification email for client user id str; the callback gets null on success.
     */
    @Override
    public void requestEmailVerification(@NonNull String str, final Interactor.Callback<Void> callback) {
        JsonRequest jsonRequest = new JsonRequest("RESEND_VERIFY_EMAIL");
        jsonRequest.setRequestId(UUID.randomUUID().toString());
        jsonRequest.setObjectId(this.sdk.getUserId());
        jsonRequest.addDataItem("client_user_id", str);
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
     * Stops the subscription before clearing the cache. Collections returned earlier from
     * collectRelations are views of the cache and become empty as well.
     */
    @Override
    public void cleanup() {
        unsubscribe();
        this.relationCache.clear();
    }

    @Override
    public void unsubscribe() {
        Log.d(TAG, "unsubscribe: ");
        // Only the first call after subscribe unregisters anything. Later calls find
        // subscriptionId null and do nothing, which also lets subscribe call this before any
        // subscription exists.
        if (!TextUtils.isEmpty(this.subscriptionId)) {
            this.sdk.unregisterSubscribeListener(this.subscriptionId);
            this.subscriptionId = null;
        }
    }

    /**
     * Invites a user into the organization, using the org id from MyProfileInteractorImpl as
     * object id rather than the current user id. It throws before sending when both the email
     * (str4) and the phone (str5) are empty. last_name is always sent, and z adds both email_off
     * and sms_off.
     */
    @Override
    public void inviteInternalUser(String str, @Nullable String str2, @Nullable String str3, @Nullable String str4, @Nullable String str5, String str6, boolean z, final Interactor.Callback<Void> callback) {
        if (!TextUtils.isEmpty(str4) || !TextUtils.isEmpty(str5)) {
            JsonRequest jsonRequest = new JsonRequest("INVITE_INTERNAL_USER");
            jsonRequest.setRequestId(UUID.randomUUID().toString());
            jsonRequest.setObjectId(MyProfileInteractorImpl.getInstance().getOrgId());
            if (!TextUtils.isEmpty(str)) {
                jsonRequest.addDataItem("name", str);
            }
            if (!TextUtils.isEmpty(str2)) {
                jsonRequest.addDataItem("first_name", str2);
            }
            jsonRequest.addDataItem("last_name", str3);
            if (!TextUtils.isEmpty(str4)) {
                jsonRequest.addDataItem("email", str4);
            }
            if (!TextUtils.isEmpty(str5)) {
                jsonRequest.addDataItem("phone_number", str5);
            }
            if (!TextUtils.isEmpty(str6)) {
                jsonRequest.addDataItem("display_id", str6);
            }
            if (z) {
                Boolean bool = Boolean.TRUE;
                jsonRequest.addOptionItem("email_off", bool);
                jsonRequest.addOptionItem("sms_off", bool);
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
     * Reactivates the connection for board str with type i. Success is judged by the code type
     * being SUCCESS, and the callback then gets null.
     */
    @Override
    public void reactivateSocialConnection(String str, int i, String str2, final Interactor.Callback<Void> callback) {
        JsonRequest jsonRequest = new JsonRequest("REACTIVATE_SOCIAL_CONNECTION");
        jsonRequest.setObjectId(this.sdk.getUserId());
        jsonRequest.setRequestId(UUID.randomUUID().toString());
        jsonRequest.addDataItem("board_id", str);
        jsonRequest.addDataItem("type", Integer.valueOf(i));
        if (!TextUtils.isEmpty(str2)) {
            // reason_to_connect is sent only for type 30. For any other type, a non-empty reason
            // is logged and dropped, and the request is still sent.
            if (i == 30) {
                jsonRequest.addDataItem("reason_to_connect", str2);
            } else {
                Log.d(TAG, "reactivateSocialConnection: reason to connect not supported for {}", Integer.valueOf(i));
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
