package com.belrazo.meetsdk;

import android.view.View;

public interface ScreenShareProvider {
    void quitShare(ApiCallback<Void> callback);

    /**
     * The view that shows the shared screen to an attendee, or null when this user shares.
     */
    View getAttendeeView();

    /**
     * Each callback receives the provider that raised it.
     */
    interface OnScreenShareEventListener {
        void onScreenShareStarted(ScreenShareProvider provider);

        void onScreenSharePaused(ScreenShareProvider provider);

        void onScreenShareResumed(ScreenShareProvider provider);

        void onScreenShareStopped(ScreenShareProvider provider);
    }
}
