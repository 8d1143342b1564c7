/*
 * Ends the notification-defaults step of a binder sync: whether applying the defaults succeeds or
 * fails, it logs the outcome and runs onDone, so the pending request is sent either way.
 */
package com.belrazo.binder.model.util;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.util.Log;

class NotificationSettingsCallback implements Interactor.Callback<Void> {
    final Runnable onDone;
    final BinderQueryCallback binderQueryCallback;

    NotificationSettingsCallback(BinderQueryCallback callback, Runnable onDone) {
        this.binderQueryCallback = callback;
        this.onDone = onDone;
    }

    @Override
    public void onCompleted(Void result) {
        Log.d("LocalBoardUtils", "applyDefaultNotificationSettings: success");
        onDone.run();
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.e("LocalBoardUtils", "applyDefaultNotificationSettings: errorCode={}, message={}", errorCode, message);
        onDone.run();
    }
}
