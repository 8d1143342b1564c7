/*
 * Last step of the channel setup chain: receives the outcome of applying default notification
 * settings to the confirmed channel's binder and only logs it, success at debug level and failure
 * with its error code and message.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.util.Log;

class BelrazoChannelNotificationSettingsCallback implements Interactor.Callback<Void> {
    final BelrazoChannelBinderQueryCallback queryCallback;

    BelrazoChannelNotificationSettingsCallback(BelrazoChannelBinderQueryCallback queryCallback) {
        this.queryCallback = queryCallback;
    }

    @Override
    public void onCompleted(Void result) {
        Log.d("UserRelationInteractorImpl", "applyDefaultNotificationSettings: success");
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.e("UserRelationInteractorImpl", "applyDefaultNotificationSettings: errorCode={}, message={}", errorCode, message);
    }
}
