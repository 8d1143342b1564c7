/*
 * Turns a CONFIRM_RELATION reply into a board id for the caller, read from board_id in the
 * response data, or null when the data is missing. BelrazoChannelBinderQueryCallback and
 * BelrazoChannelNotificationSettingsCallback hold references back up this chain, and the first
 * reaches bindersInteractor through this listener, so one chain of three objects is built per
 * request.
 */
package com.belrazo.binder.model.interactor;

import android.text.TextUtils;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

/**
 * Response handler for CONFIRM_RELATION sent by createBelrazoChannel. On success it may start a
 * follow-up binder query, then always completes the caller's callback.
 */
class BelrazoChannelResponseListener implements MxBinderSdk.OnResponseListener {
    final UserRelationInteractorImpl impl;
    final UserBindersInteractor bindersInteractor;
    final boolean isResendInvitation;
    final Interactor.Callback responseCallback;

    BelrazoChannelResponseListener(UserRelationInteractorImpl impl, boolean isResendInvitation, UserBindersInteractor bindersInteractor, Interactor.Callback responseCallback) {
        this.impl = impl;
        this.isResendInvitation = isResendInvitation;
        this.bindersInteractor = bindersInteractor;
        this.responseCallback = responseCallback;
    }

    @Override
    public void onResponse(JsonResponse response, String str) {
        Log.i("UserRelationInteractorImpl", "createBelrazoChannel(), response={}", response);
        if (response.isRequestSuccess()) {
            String boardId = null;
            JsonResponseData datas = response.getDatas();
            if (datas != null) {
                boardId = datas.stringValueWithKey("board_id");
            }

            Log.d("UserRelationInteractorImpl", "createBelrazoChannel: boardId={}, isResendInvitation={}", boardId, this.isResendInvitation);
            // With isResendInvitation true, or with a null or empty board id, no query is started
            // and the default notification settings are not touched.
            if (!TextUtils.isEmpty(boardId) && !this.isResendInvitation) {
                this.bindersInteractor.queryBinder(boardId, new BelrazoChannelBinderQueryCallback(this));
            }

            // The caller's result does not depend on the outcome of the query or the settings
            // step, because both of those only log.
            Interactor.Callback callback = this.responseCallback;
            if (callback != null) {
                callback.onCompleted(boardId);
            }
        } else {
            Interactor.Callback callback = this.responseCallback;
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }

    }
}
