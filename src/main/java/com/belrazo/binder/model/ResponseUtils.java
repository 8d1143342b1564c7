package com.belrazo.binder.model;

import androidx.annotation.Nullable;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderTodoListInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

import java.util.ArrayList;
import java.util.List;

/**
 * Response listeners that turn a done response into a callback: onCompleted with the value read
 * from the response data on success, onError with the error's detail code and description
 * otherwise. Every callback may be null.
 */
public class ResponseUtils {

    /**
     * Turns a successful response into the callback's value; it runs only after isRequestSuccess
     * has passed.
     */
    private interface Parser<T> {
        T parse(JsonResponse response);
    }

    private static <T> MxBinderSdk.OnResponseListener responseWith(@Nullable final Interactor.Callback<T> callback, final Parser<T> parser) {
        return (response, requestId) -> {
            // With no callback the listener ignores every response, and the parser never runs.
            if (callback == null) {
                return;
            }
            if (response.isRequestSuccess()) {
                callback.onCompleted(parser.parse(response));
            } else {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        };
    }

    private static String stringValue(JsonResponse response, String key) {
        JsonResponseData datas = response.getDatas();
        // Null when the response has no data or lacks the key.
        return datas == null ? null : datas.stringValueWithKey(key);
    }

    public static MxBinderSdk.OnResponseListener responseWithNull(@Nullable Interactor.Callback<Void> callback) {
        // Void callbacks complete with null as their value.
        return responseWith(callback, response -> null);
    }

    /**
     * When a hook is given, a successful login is handed to it with the caller's callback, and the
     * hook completes that callback when it is done; otherwise the callback completes at once.
     */
    public static MxBinderSdk.OnResponseListener responseWithLogin(@Nullable final Interactor.Callback<Void> callback,
                                                                   @Nullable final Interactor.Callback<Interactor.Callback<Void>> hook) {
        // Unlike responseWith, a null callback does not stop the hook. On success the hook
        // receives the caller's callback and becomes responsible for completing it, so this
        // listener does not complete it itself. Errors bypass the hook and go straight to the
        // callback.
        return (response, requestId) -> {
            if (response.isRequestSuccess()) {
                if (hook != null) {
                    hook.onCompleted(callback);
                } else if (callback != null) {
                    callback.onCompleted(null);
                }
            } else if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        };
    }

    public static MxBinderSdk.OnResponseListener responseWith2FA(@Nullable Interactor.Callback<Void> callback,
                                                                 @Nullable Interactor.Callback<Interactor.Callback<Void>> hook) {
        // Two-factor responses follow exactly the login path.
        return responseWithLogin(callback, hook);
    }

    public static MxBinderSdk.OnResponseListener responseWithAccessToken(@Nullable Interactor.Callback<String> callback) {
        return responseWith(callback, response -> stringValue(response, "access_token"));
    }

    public static MxBinderSdk.OnResponseListener responseWithOrgList(@Nullable Interactor.Callback<List<String>> callback) {
        return responseWith(callback, response -> {
            JsonResponseData datas = response.getDatas();
            List<String> orgIds = datas == null ? null : datas.stringArrayValueWithKey("org_ids");
            // A missing org_ids list completes with an empty list, never with null.
            return orgIds == null ? new ArrayList<>() : orgIds;
        });
    }

    private static BizGroupMember groupMember(JsonResponse response) {
        String itemId = stringValue(response, "group_user_item_id");
        // The item id decides whether a member exists: without group_user_item_id the result is
        // null, even when org_id is present.
        return itemId == null ? null : new BizGroupMember(stringValue(response, "org_id"), itemId);
    }

    public static MxBinderSdk.OnResponseListener responseWithVerifyLocalCode(@Nullable Interactor.Callback<BizGroupMember> callback) {
        return responseWith(callback, ResponseUtils::groupMember);
    }

    public static MxBinderSdk.OnResponseListener responseWithGroupSearchMember(@Nullable Interactor.Callback<BizGroupMember> callback) {
        return responseWith(callback, response -> {
            JsonResponseData datas = response.getDatas();
            List<JsonResponseData> members = datas == null ? null : datas.datasWithKey("group_users");
            // Only the first entry of group_users is used, with the org id taken from the
            // signed-in profile rather than from the response. An empty or missing list yields
            // null.
            return members == null || members.isEmpty() ? null
                    : new BizGroupMember(MyProfileInteractorImpl.getInstance().getOrgId(), members.get(0).stringValueWithKey("id"));
        });
    }

    public static MxBinderSdk.OnResponseListener responseWithSharedBoards(@Nullable Interactor.Callback<List<UserBinder>> callback) {
        return responseWith(callback, response -> {
            List<UserBinder> binders = new ArrayList<>();
            JsonResponseData datas = response.getDatas();
            List<JsonResponseData> boards = datas == null ? null : datas.datasWithKey("boards");
            if (boards != null) {
                for (JsonResponseData board : boards) {
                    UserBinder binder = new UserBinder();
                    // Each board becomes a UserBinder whose object id is the current user's id and
                    // whose item id is the board id.
                    binder.setObjectId(SdkFactory.getBinderSdk().getUserId());
                    binder.setId(board.stringValueWithKey("id"));
                    binders.add(binder);
                }
            }
            return binders;
        });
    }

    /**
     * The new todo carries the todo_id of the response, in the given binder.
     */
    public static MxBinderSdk.OnResponseListener responseWithNewTodo(final BinderObject binder, @Nullable final Interactor.Callback<BinderTodo> callback) {
        return (response, requestId) -> {
            if (response.isRequestSuccess()) {
                BinderTodoListInteractorImpl.handleCreateTodoResp(response, binder, callback);
            } else if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        };
    }

    public static MxBinderSdk.OnResponseListener responseWithBoard(@Nullable Interactor.Callback<BinderObject> callback) {
        return responseWith(callback, response -> {
            String boardId = stringValue(response, "board_id");
            // Without a board_id the callback receives null rather than a BinderObject with no id.
            return boardId == null ? null : new BinderObject(boardId);
        });
    }

    public static MxBinderSdk.OnResponseListener responseWithResourcePath(@Nullable Interactor.Callback<String> callback) {
        return responseWith(callback, response -> stringValue(response, "resource_path"));
    }
}
