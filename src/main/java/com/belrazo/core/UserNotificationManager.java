package com.belrazo.core;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.entity.Me;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.util.Log;

/**
 * Keeps the current user's notification list subscribed for the lifetime of the user's managers.
 * The repository does not subscribe by itself, so the subscription is opened here and closed by
 * release().
 */
public final class UserNotificationManager {
    private static final String TAG = "UserNotificationManager";
    private final UserNotificationRepository repository;

    UserNotificationManager(@NonNull MxBinderSdk sdk, @NonNull Me me) {
        Log.d(TAG, "UserNotificationManager(), userId={}", me.getUserId());
        repository = new UserNotificationRepository(sdk);
        repository.subscribe(null);
    }

    void release() {
        repository.destroy();
    }
}
