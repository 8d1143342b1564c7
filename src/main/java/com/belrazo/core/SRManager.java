package com.belrazo.core;

import androidx.annotation.NonNull;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.util.Log;

/**
 * Per-user manager for service-request binders. MEPCoreManager builds it with the other managers
 * and calls cleanup() when it tears them down; it keeps no state besides the SDK.
 */
public final class SRManager {
    private static final String TAG = "SRManager";
    private final MxBinderSdk sdk;

    SRManager(@NonNull MxBinderSdk sdk) {
        this.sdk = sdk;
    }

    void cleanup() {
        Log.d(TAG, "cleanup(), userId={}", sdk.getUserId());
    }
}
