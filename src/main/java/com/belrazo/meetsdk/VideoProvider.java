/*
 * Contract for a session's video component: quitVideo leaves it, and the listener reports tracks
 * added and removed and a disconnect with its SessionError.
 */
package com.belrazo.meetsdk;

public interface VideoProvider {
    void quitVideo(ApiCallback<Void> callback);

    /**
     * Each callback receives the provider that raised it.
     */
    interface OnVideoEventListener {
        void onVideoTrackAdded(VideoProvider videoProvider, VideoTrack track);

        void onVideoTrackRemoved(VideoProvider videoProvider, VideoTrack track);

        void onVideoDisconnected(VideoProvider videoProvider, SessionError error);
    }
}
