package com.belrazo.core;

import androidx.annotation.NonNull;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.util.Log;

/**
 * Per-user manager for the user's action items. MEPCoreManager builds it with the other managers
 * and calls cleanup() when it tears them down; it keeps no state besides the SDK.
 */
public final class ActionItemManager {
    private static final String TAG = "ActionItemManager";
    private final MxBinderSdk sdk;

    ActionItemManager(@NonNull MxBinderSdk sdk) {
        this.sdk = sdk;
    }

    void cleanup() {
        Log.d(TAG, "cleanup(), userId={}", sdk.getUserId());
    }
}
