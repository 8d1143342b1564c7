package com.belrazo.core.audio;

import android.content.Context;
import android.media.MediaPlayer;

import com.belrazo.util.Log;

/**
 * Process-wide holder of the MediaPlayer that plays audio in pages, so that playback can be
 * checked and stopped from any view. Nothing in the SDK starts playback through it yet, so until
 * then there is no player and isPlaying() is false.
 */
public class MediaPlayerHelper {
    private static final String TAG = "MediaPlayerHelper";

    private static MediaPlayerHelper sInstance;

    private final Context context;
    private MediaPlayer mediaPlayer;

    private MediaPlayerHelper(Context context) {
        this.context = context;
    }

    /**
     * The first call fixes the context, kept as the application context.
     */
    public static synchronized MediaPlayerHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MediaPlayerHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    public boolean isPlaying() {
        try {
            return mediaPlayer != null && mediaPlayer.isPlaying();
        } catch (IllegalStateException e) {
            Log.w(TAG, "isPlaying", e);
            return false;
        }
    }

    /**
     * Stops and releases the player, if there is one.
     */
    public void cleanUp() {
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
            } catch (IllegalStateException e) {
                Log.w(TAG, "cleanUp", e);
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
