/*
 * Posts a user activity record to the server through the binder SDK. getInstance hands out one
 * shared instance, created when the holder class is first loaded. Both postActivityLog overloads
 * build a POST_USER_ACTIVITY request tagged with the SDK's current user id and report the outcome
 * to the caller's callback.
 */
package com.belrazo.binder.model.interactor;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.util.Log;

import java.util.UUID;

public class ActivityLogInteractorImpl implements ActivityLogInteractor {

    public static ActivityLogInteractor getInstance() {
        return ActivityLogInteractorImpl.SingletonHolder.INSTANCE;
    }

    @Override
    public void postActivityLog(String actionGroupId, String actionTypeId, String clientIp, String boardId, String detail, @NonNull Interactor.Callback<Void> callback) {
        // Passes null as the account, so account_id is left out of the request.
        postActivityLog(null, actionGroupId, actionTypeId, clientIp, boardId, detail, callback);
    }

    @Override
    public void postActivityLog(String accountId, String actionGroupId, String actionTypeId, String clientIp, String boardId, String detail, @NonNull Interactor.Callback<Void> callback) {

        JsonRequest req = new JsonRequest("POST_USER_ACTIVITY");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("action_group_id", actionGroupId);
        req.addDataItem("action_type_id", actionTypeId);
        req.addDataItem("platform", "Android");
        req.addDataItem("client_ip", clientIp);
        if (!TextUtils.isEmpty(boardId)) {
            req.addDataItem("board_id", boardId);
        }
        if (!TextUtils.isEmpty(accountId)) {
            req.addDataItem("account_id", accountId);
        }

        if (TextUtils.equals(actionTypeId, "TO_DO_CREATED")) {
            req.addDataItem("todo_name", detail);
        } else if (TextUtils.equals(actionTypeId, "TRANSACTION_CREATED")) {
            try {
                // detail "12" sends 12; "abc" or null throws NumberFormatException, which is
                // logged, and the request goes out without a sequence.
                req.addDataItem("transaction_sequence", Integer.valueOf(detail));
            } catch (NumberFormatException e) {
                Log.w(TAG, "", e);
            }
        } else {
            req.addDataItem("detail", detail);
        }
        Log.i(TAG, "subscribe: req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String requestId) {
                // Success is checked through the response code type; callback is required to be
                // non-null and is called without a check.
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    callback.onCompleted(null);
                } else {
                    callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void cleanup() {
    }

    /**
     * Captured once when the instance is built and reused for every request.
     */
    private MxBinderSdk binderSdk = SdkFactory.getBinderSdk();

    private static class SingletonHolder {
        private static final ActivityLogInteractor INSTANCE = new ActivityLogInteractorImpl();
    }

    private static final String TAG = "ActivityLogInteractorImpl";
}
