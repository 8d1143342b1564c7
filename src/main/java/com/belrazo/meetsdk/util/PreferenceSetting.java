/*
 * A process-wide singleton that holds the SDK's private shared preferences; they exist only after
 * initWithContext is given a context.
 */
package com.belrazo.meetsdk.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own shared preferences, opened once from the application context.
 */
public class PreferenceSetting {
    private static final String PREFERENCE_NAME = "meetsdk_settings";
    private static final PreferenceSetting INSTANCE = new PreferenceSetting();

    private SharedPreferences preferences;

    private PreferenceSetting() {
    }

    public static PreferenceSetting getInstance() {
        return INSTANCE;
    }

    public void initWithContext(Context context) {
        // A null context leaves any earlier preferences in place. The application context is used
        // so that no activity is kept.
        if (context != null) {
            preferences = context.getApplicationContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        }
    }
}
