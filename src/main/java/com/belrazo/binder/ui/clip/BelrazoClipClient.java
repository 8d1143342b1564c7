/*
 * Contract for a client that records a given view, optionally with a camera view, into a named
 * file. Callers start, pause, resume, stop or cancel it and hear the outcome through
 * OnRecordListener, which can also supply a watermark bitmap for the video.
 */
package com.belrazo.binder.ui.clip;

import android.graphics.Bitmap;
import android.view.View;

import com.belrazo.android.cameraview.CameraView;

public interface BelrazoClipClient {
    void setOnRecordListener(OnRecordListener listener);

    void setRecordedView(View view);

    void startRecording(String filename);

    void stopRecording();

    void pauseRecording();

    void resumeRecording();

    public void cancelRecording();

    public void setCameraView(CameraView cameraView);

    public boolean isRecordingStarted();

    public boolean isRecordingPaused();

    long getRecordingFileSize();

    public static interface OnRecordListener {
        void onRecordStarted();

        void onRecordStopped(String fileName, long duration);

        void onRecordPaused();

        void onRecordResumed();

        void onRecordError();

        Bitmap onCreateVideoWatermark(Bitmap bitmap);
    }
}
