/*
 * Builds JSON requests that create, delete or sync local boards and sends them through the binder
 * SDK. Each request gets a fresh random UUID as its request id and goes to
 * SdkFactory.getBinderSdk().sendRequest, whose listener turns a SUCCESS response into onCompleted
 * and anything else into onError with the response's code and description. Create and sync
 * requests share sendLocalBoardRequest, which reports the board_id from the response data. A sync
 * first queries the binder through BinderQueryCallback, which may add a board_id and apply
 * notification defaults before the request is sent.
 */
package com.belrazo.binder.model.util;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.core.ConversationManager;
import com.belrazo.core.MEPCoreManager;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.UUID;

public class LocalBoardUtils {

    private LocalBoardUtils() {}

    /**
     * Looks up the current user's existing relation conversation with the given user, using the
     * conversation type ConversationManager suggests for that user; the result goes straight to
     * the callback.
     */
    static void queryMyRelationBinder(@NonNull UserObject userObject, Interactor.Callback<UserBinder> callback) {
        MEPCoreManager.getInstance().getConversationManager().queryMyRelationConversation(userObject.getUserId(),
                ConversationManager.getSuggestedConversationType(userObject), callback);
    }

    /**
     * Derives the flags from the contact's type: a UserRelation gives isRelationConversation true
     * and isDirectConversation false, and any other UserObject gives the reverse, so exactly one
     * flag is sent.
     */
    public static void createLocalBoard(@NonNull UserObject contact, Interactor.Callback<String> callback) {
        boolean isRelationConversation = contact instanceof UserRelation;
        boolean isDirectConversation = !isRelationConversation ? true : false;
        createLocalBoard(contact, isRelationConversation, isDirectConversation, callback);
    }

    public static void createLocalBoard(@NonNull UserObject contact, boolean isRelationConversation, boolean isDirectConversation, Interactor.Callback<String> callback) {
        Log.d("LocalBoardUtils", "createLocalBoard: isRelationConversation={}, isDirectConversation={}",
                isRelationConversation, isDirectConversation);
        JsonRequest jsonRequest = new JsonRequest("CREATE_LOCAL_BOARD");
        jsonRequest.setRequestId(UUID.randomUUID().toString());
        jsonRequest.addDataItem("peer_user_id", contact.getUserId());
        // The flags are exclusive in the request: if both are true only is_relation is sent, and
        // if both are false neither is.
        if (isRelationConversation) {
            jsonRequest.addDataItem("is_relation", Boolean.TRUE);
        } else if (isDirectConversation) {
            jsonRequest.addDataItem("is_conversation", Boolean.TRUE);
        }
        jsonRequest.addDataItem("is_external", contact.isExternalUser());
        jsonRequest.addDataItem("invite_directly", Boolean.FALSE);
        jsonRequest.addDataItem("email_off", Boolean.TRUE);
        // This flag goes into the options rather than the data items.
        jsonRequest.addOptionItem("supress_invite_feed", Boolean.TRUE);
        Log.d("LocalBoardUtils", "createLocalBoard(), request={}", jsonRequest);
        sendLocalBoardRequest(jsonRequest, callback);
    }

    public static void createACDBoard(Interactor.Callback<String> callback, String boardName, long routingChannelId) {
        JsonRequest jsonRequest = new JsonRequest("CREATE_LOCAL_BOARD");
        jsonRequest.setRequestId(UUID.randomUUID().toString());
        jsonRequest.addDataItem("is_acd", Boolean.TRUE);
        jsonRequest.addDataItem("name", boardName);
        jsonRequest.addDataItem("routing_channel", routingChannelId);
        Log.d("LocalBoardUtils", "createACDBoard(), request={}", jsonRequest);
        sendLocalBoardRequest(jsonRequest, callback);
    }

    public static void createLocalInboxBoard(Interactor.Callback<String> callback) {
        JsonRequest jsonRequest = new JsonRequest("CREATE_LOCAL_BOARD");
        jsonRequest.setRequestId(UUID.randomUUID().toString());
        jsonRequest.addDataItem("is_inbox", Boolean.TRUE);
        Log.d("LocalBoardUtils", "createLocalInboxBoard(), request={}", jsonRequest);
        sendLocalBoardRequest(jsonRequest, callback);
    }

    public static void createLocalAIBoard(String name, String aiUserId, Interactor.Callback<String> callback) {
        JsonRequest jsonRequest = new JsonRequest("CREATE_LOCAL_BOARD");
        jsonRequest.setRequestId(UUID.randomUUID().toString());
        // A null name is sent as an empty string rather than left out.
        jsonRequest.addDataItem("name", name != null ? name : "");
        jsonRequest.addDataItem("type", 1000);
        jsonRequest.addDataItem("is_conversation", Boolean.TRUE);
        jsonRequest.addDataItem("peer_user_id", aiUserId);
        // Unlike createLocalBoard, invite_directly is true here and placed among the options, not
        // the data items.
        jsonRequest.addOptionItem("invite_directly", Boolean.TRUE);
        jsonRequest.addOptionItem("supress_invite_feed", Boolean.TRUE);
        Log.d("LocalBoardUtils", "createLocalAIBoard(), request={}", jsonRequest);
        sendLocalBoardRequest(jsonRequest, callback);
    }

    public static void deleteLocalBoard(@NonNull String binderId, Interactor.Callback<Void> callback) {
        // TextUtils.isEmpty is true for null as well as an empty string, so both reach the
        // IllegalArgumentException below before anything is sent.
        if (!TextUtils.isEmpty(binderId)) {
            JsonRequest jsonRequest = new JsonRequest("DELETE_LOCAL_BOARD");
            jsonRequest.setRequestId(UUID.randomUUID().toString());
            jsonRequest.addDataItem("board_id", binderId);
            Log.d("LocalBoardUtils", "deleteLocalBoard(), request={}", jsonRequest);
            SdkFactory.getBinderSdk().sendRequest(jsonRequest, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse jsonResponse, String sessionId) {
                    if (jsonResponse.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                        if (callback != null) {
                            // Deletion has no result to report, so success completes with null; a
                            // null callback is allowed and the response is then dropped.
                            callback.onCompleted(null);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(jsonResponse.getErrorCode(), jsonResponse.getErrorDescription());
                        }
                    }
                }
            });
        } else {
            throw new IllegalArgumentException("No board id!");
        }
    }

    public static void syncLocalBoard(@NonNull String binderId, Interactor.Callback<String> callback) {
        if (!TextUtils.isEmpty(binderId)) {
            JsonRequest jsonRequest = new JsonRequest("SYNC_LOCAL_BOARD");
            jsonRequest.setRequestId(UUID.randomUUID().toString());
            // The board is named by the object id here, while board_id may be added to the data
            // later by BinderQueryCallback.
            jsonRequest.setObjectId(binderId);
            // Sending is deferred into onDone so the request leaves only after the binder lookup,
            // the relation check and any notification defaults have finished.
            Runnable onDone = () -> {
                Log.d("LocalBoardUtils", "syncLocalBoard(), request={}", jsonRequest);
                sendLocalBoardRequest(jsonRequest, callback);
            };
            // A new interactor for each call; BinderQueryCallback keeps it to apply notification
            // defaults.
            UserBindersInteractorImpl interactor = new UserBindersInteractorImpl();
            interactor.queryBinder(binderId, new BinderQueryCallback(interactor, onDone, jsonRequest));
        } else {
            throw new IllegalArgumentException("No board id!");
        }
    }

    private static void sendLocalBoardRequest(JsonRequest jsonRequest, Interactor.Callback<String> callback) {
        SdkFactory.getBinderSdk().sendRequest(jsonRequest, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse jsonResponse, String sessionId) {
                if (jsonResponse.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    // Stays null when the response carries no data, so onCompleted can receive
                    // null even on success.
                    String boardId = null;
                    JsonResponseData responseData = jsonResponse.getDatas();
                    if (responseData != null) {
                        boardId = responseData.stringValueWithKey("board_id");
                    }
                    if (callback != null) {
                        callback.onCompleted(boardId);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(jsonResponse.getErrorCode(), jsonResponse.getErrorDescription());
                    }
                }
            }
        });
    }
}
