/*
 * Records the screen into an MPEG-4 file through MediaProjection: a MediaRecorder takes microphone
 * audio and a Surface as its video source, and a VirtualDisplay mirrors the screen onto that
 * surface. A bound client calls setMediaProject with the screen capture permission result, then
 * setConfig, then startRecord. pasueRecording and resumeRecording act on the live recorder, and
 * stopRecord tears down the recorder, the display and the surface. The running flag blocks a
 * second start and makes stopRecord do nothing when no recording is active. onDestroy stops any
 * recording and then the projection.
 */
package com.belrazo.binder.ui.clip2;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.view.Surface;

import androidx.annotation.RequiresApi;

import com.belrazo.util.Log;

import java.io.IOException;

public class RecordService extends Service {
    private static final String tag = "RecordService";
    private MediaProjection mediaProjection;
    private MediaRecorder mediaRecorder;
    private VirtualDisplay virtualDisplay;
    private Surface surface;
    /**
     * Used when setConfig is not called; densityDpi and frameRate start at 0 and are only set by
     * setConfig.
     */
    private int videoWidth = 720;
    private int videoHeight = 1280;
    private int densityDpi;
    private int frameRate;
    /**
     * True only between a successful startRecord and the next stopRecord.
     */
    private boolean running;
    private HandlerThread handlerThread;

    private void resetState() {

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void createVirtualDisplay() {
        // This needs the surface of a prepared recorder, so it is only called after initRecorder
        // succeeds; AUTO_MIRROR makes the display show the screen at videoWidth by videoHeight and
        // densityDpi.
        virtualDisplay = mediaProjection.createVirtualDisplay("MainScreen", videoWidth, videoHeight,
                densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initRecorder(String videoPath) {
        Log.i(tag, "initRecorder: frameRate={}, width={}, height={}, videoPath={}",
                frameRate, videoWidth, videoHeight, videoPath);
        mediaRecorder = new MediaRecorder();
        // MediaRecorder needs its sources set before the output format, and the format set before
        // the file, size and encoders; reordering these calls throws IllegalStateException.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setOutputFile(videoPath);
        mediaRecorder.setVideoSize(videoWidth, videoHeight);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // Both rates come from setConfig; for example, setConfig(1080, 1920, 440, 30) gives a 1080
        // by 1920 H.264 stream at 30 fps and 500000 bits per second, with AAC audio.
        mediaRecorder.setCaptureRate(frameRate);
        mediaRecorder.setVideoFrameRate(frameRate);
        mediaRecorder.setVideoEncodingBitRate(500000);
        try {
            mediaRecorder.prepare();
            // The recorder's input surface is only valid after prepare, which is why it is fetched
            // here.
            surface = mediaRecorder.getSurface();
        } catch (IOException e) {
            // On failure the recorder is released and both fields are nulled; startRecord reads
            // the null recorder as the failure signal.
            Log.w(tag, "", e);
            mediaRecorder.release();
            mediaRecorder = null;
            surface = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new RecordBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        Log.i(tag, "onCreate");
        super.onCreate();
        handlerThread = new HandlerThread("record_service_thread", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        running = false;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onDestroy() {
        Log.i(tag, "onDestroy");
        super.onDestroy();
        // stopRecord runs before the projection is stopped, so the recorder and display are
        // released while the projection they depend on still exists.
        stopRecord();
        if(handlerThread != null) {
            handlerThread.quit();
            handlerThread = null;
        }
        if(mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
    }

    public void setMediaProject(Context context, int resultCode, Intent data) {
        resetState();
        // resultCode and data must be the result of the screen capture permission request; the
        // service name string is the value of Context.MEDIA_PROJECTION_SERVICE.
        mediaProjection = ((MediaProjectionManager) context.getSystemService("media_projection")).getMediaProjection(resultCode, data);
        if(mediaProjection != null) {
            // From Android 14 a projection refuses to capture until a callback is registered.
            mediaProjection.registerCallback(new MediaProjection.Callback() {}, null);
        }
    }

    public boolean isRunning() {
        return running;
    }

    public void setConfig(int width, int height, int dpi, int frameRate) {
        videoWidth = width;
        videoHeight = height;
        densityDpi = dpi;
        this.frameRate = frameRate;
    }

    public boolean startRecord(String videoPath) {
        Log.i(tag, "startRecord: videoPath={}", videoPath);
        Log.i(tag, "startRecord: running={}", running);
        // Returns false when there is no projection, a recording is already running or the
        // recorder cannot be prepared.
        if(mediaProjection == null || running) {
            return false;
        } else {
            initRecorder(videoPath);
            if(mediaRecorder == null) {
                return false;
            }
            // The display is created first so frames reach the recorder's surface, then recording
            // starts; running is only set once both steps are done.
            createVirtualDisplay();
            mediaRecorder.start();
            running = true;
            return true;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    public void pasueRecording() {
        if(mediaRecorder != null) {
            // Pausing and resuming need API 24, and both calls do nothing when no recorder exists.
            mediaRecorder.pause();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    public void resumeRecording() {
        if(mediaRecorder != null) {
            mediaRecorder.resume();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean stopRecord() {
        if(!running) {
            return false;
        } else {
            // The flag is cleared first, so a repeated call returns false instead of releasing
            // twice.
            running = false;
            if(mediaRecorder != null) {
                try {
                    // stop throws RuntimeException when no data was recorded, as when stopping
                    // right after start; it is caught so the recorder is still reset and released.
                    mediaRecorder.stop();
                } catch (RuntimeException e) {
                    Log.w(tag, "", e);
                }
                mediaRecorder.reset();
                mediaRecorder.release();
                mediaRecorder = null;
            }

            if(virtualDisplay != null) {
                virtualDisplay.release();
                virtualDisplay = null;
            }

            // The surface is released last because both the recorder and the display used it.
            if(surface != null) {
                surface.release();
                surface = null;
            }

            return true;
        }
    }

    public class RecordBinder extends Binder {
        /**
         * Lets clients call the service's methods directly on this instance.
         */
        public RecordService getRecordService() {
            return RecordService.this;
        }
    }
}
