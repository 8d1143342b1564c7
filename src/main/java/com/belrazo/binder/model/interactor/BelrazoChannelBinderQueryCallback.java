/*
 * Handles the result of the binder query that BelrazoChannelResponseListener starts after a
 * channel is confirmed. On success it asks CoreSdkUtils whether default notification settings
 * apply and, if they do, applies them through the listener's bindersInteractor. On error it only
 * logs.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.util.CoreSdkUtils;
import com.belrazo.util.Log;

class BelrazoChannelBinderQueryCallback implements Interactor.Callback<UserBinder> {
    final BelrazoChannelResponseListener listener;

    BelrazoChannelBinderQueryCallback(BelrazoChannelResponseListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCompleted(UserBinder binder) {
        Log.d("UserRelationInteractorImpl", "queryBinder: success==" + binder);
        if (CoreSdkUtils.canApplyDefaultNotificationSettings(binder)) {
            this.listener.bindersInteractor.applyDefaultNotificationSettings(binder, new BelrazoChannelNotificationSettingsCallback(this));
        }

    }

    /**
     * Errors end the chain here: nothing is passed on to the listener's responseCallback.
     */
    @Override
    public void onError(int errorCode, String message) {
        Log.e("UserRelationInteractorImpl", "queryBinder: errorCode={}, message={}", errorCode, message);
    }
}
