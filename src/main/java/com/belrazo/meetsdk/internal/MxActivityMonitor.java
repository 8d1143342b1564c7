/*
 * A singleton activity lifecycle callback that counts the started activities of one registered
 * Application. When the count goes from 0 to 1, the binder SDK is told the app entered the
 * foreground. When it drops from 1 to 0, the SDK is told the app is in the background.
 * Initializing with a different application moves the registration and resets the count.
 */
package com.belrazo.meetsdk.internal;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.util.Log;

/**
 * Counts the host app's started activities and tells the binder SDK when the app enters the
 * foreground (first started activity) or the background (last one stopped).
 */
public class MxActivityMonitor implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "MxActivityMonitor";
    private static final MxActivityMonitor INSTANCE = new MxActivityMonitor();

    private Application application;
    /**
     * Example: A starts (1, foreground), B starts (2), A stops (1), B stops (0, background).
     */
    private int startedCount = 0;

    private MxActivityMonitor() {
    }

    public static MxActivityMonitor getInstance() {
        return INSTANCE;
    }

    /**
     * Registers once per application; calling it again with the same application does nothing.
     */
    public void initialize(Application app) {
        if (app == null || app == application) {
            return;
        }
        if (application != null) {
            // The previous application is unregistered so that counts from two applications are
            // never mixed.
            application.unregisterActivityLifecycleCallbacks(this);
        }
        application = app;
        // Activities already started before registration are not counted. Their stops are absorbed
        // by the guard in onActivityStopped.
        startedCount = 0;
        application.registerActivityLifecycleCallbacks(this);
        Log.d(TAG, "initialize app=" + app);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
        if (startedCount == 1) {
            Log.i(TAG, "app enters foreground");
            // If no SDK exists yet, the transition is only logged and not reported.
            MxBinderSdk sdk = SdkFactory.getBinderSdk();
            if (sdk != null) {
                sdk.statisticUserEnterForground();
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Keeps the count from going negative when an activity that started before registration
        // stops.
        if (startedCount > 0) {
            startedCount--;
            if (startedCount == 0) {
                Log.i(TAG, "app enters background");
                MxBinderSdk sdk = SdkFactory.getBinderSdk();
                if (sdk != null) {
                    sdk.setAppBackground();
                }
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
