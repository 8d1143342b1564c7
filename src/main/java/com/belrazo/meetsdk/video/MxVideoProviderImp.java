/*
 * Connects a live session to the video engine and keeps one track per roster. The constructor
 * leaves the session empty, so initWith must run before joinVideo, which otherwise fails with
 * 1281. joinVideo creates one AVProvider on first use; its events add and remove remote tracks
 * keyed by roster id, and the local track is added after a successful join. An engine error or
 * quitVideo clears componentValid and tells the left listener once, and cleanup releases all
 * tracks before the engine.
 */
package com.belrazo.meetsdk.video;

import android.content.Context;

import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.Participant;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.meetsdk.VideoProvider;
import com.belrazo.meetsdk.VideoTrack;
import com.belrazo.meetsdk.error.SessionErrorImp;
import com.belrazo.meetsdk.internal.MxComponentBase;
import com.belrazo.meetsdk.util.MXProxyInfoUtil;
import com.belrazo.mxvideo.AVProvider;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Bridges the session to the video engine. It keeps one VideoTrackImp per roster with video: the
 * local track once joined, and a remote track for each roster the engine reports.
 */
public class MxVideoProviderImp extends MxComponentBase implements VideoProvider {
    private static final String TAG = "MxVideoProviderImp";

    /**
     * Told once when video is left or lost.
     */
    public interface OnVideoLeftListener {
        void onVideoLeft(MxVideoProviderImp provider);
    }

    private Context context;
    private MxBinderSdk binderSdk;
    private AVProvider avProvider;
    private OnVideoEventListener eventListener;
    private OnVideoLeftListener leftListener;
    /**
     * Keyed by participant id, which the engine's roster ids are matched against; insertion order
     * sets the release order in releaseTracks.
     */
    private final Map<String, VideoTrackImp> tracks = new LinkedHashMap<>();

    public MxVideoProviderImp(Context context) {
        super(TAG, null);
        this.context = context;
    }

    /**
     * Supplies the binder and the session that the constructor left out; joinVideo and the engine
     * events read liveSession.
     */
    public void initWith(MxBinderSdk binderSdk, LiveSessionInteractor interactor) {
        Log.d(TAG, "initWith liveSession=" + interactor);
        this.binderSdk = binderSdk;
        this.liveSession = interactor;
    }

    public void setOnLeftListener(OnVideoLeftListener listener) {
        leftListener = listener;
    }

    /**
     * Null until the first joinVideo, and again after cleanup.
     */
    public AVProvider getAvProvider() {
        return avProvider;
    }

    private final AVProvider.OnAVEventListener avEventListener = new AVProvider.OnAVEventListener() {
        @Override
        public void onAVVideoStarted(String rosterId) {
            postLogToServer("onAVVideoStarted rosterId=" + rosterId);
            // A repeated start for a roster that is already tracked is ignored, so the listener
            // sees one track per roster. Events after cleanup find liveSession null and are
            // dropped.
            if (liveSession == null || tracks.containsKey(rosterId)) {
                return;
            }
            Participant participant = liveSession.getParticipantByRosterId(rosterId);
            // A roster the session doesn't know gets no track, so a later stop for it finds
            // nothing to remove.
            if (participant == null) {
                Log.w(TAG, "onAVVideoStarted: no participant for rosterId=" + rosterId);
                return;
            }
            VideoTrackImp track = addTrack(participant, VideoTrack.VideoTrackType.Remote);
            if (eventListener != null) {
                eventListener.onVideoTrackAdded(MxVideoProviderImp.this, track);
            }
        }

        @Override
        public void onAVVideoStopped(String rosterId) {
            postLogToServer("onAVVideoStopped rosterId=" + rosterId);
            // Removed before the listener is told, and the track is cleaned up only after the
            // listener has had it.
            VideoTrackImp track = tracks.remove(rosterId);
            if (track == null) {
                return;
            }
            if (eventListener != null) {
                eventListener.onVideoTrackRemoved(MxVideoProviderImp.this, track);
            }
            track.cleanup();
        }

        @Override
        public void onAVError(AVProvider.AVErrorCode errorCode) {
            postLogToServer("onAVError code=" + errorCode);
            SessionError error = SessionErrorImp.fromAVErrorCode(errorCode);
            // Read before notifyVideoLeft because the left listener receives the provider and may
            // call cleanup, which nulls eventListener; the local copy still gets the disconnect.
            // The tracks stay in the map.
            OnVideoEventListener listener = eventListener;
            notifyVideoLeft();
            if (listener != null) {
                listener.onVideoDisconnected(MxVideoProviderImp.this, error);
            }
        }
    };

    private VideoTrackImp addTrack(Participant participant, VideoTrack.VideoTrackType type) {
        // put replaces any track already stored under the same participant id.
        VideoTrackImp track = new VideoTrackImp(this);
        track.setParticipant(participant);
        track.setVideoTrackType(type);
        tracks.put(participant.getParticipantId(), track);
        return track;
    }

    /**
     * Fails with 1281 while the video conference is not ready. On success the local track is
     * reported to the listener after the callback completes.
     */
    public void joinVideo(OnVideoEventListener listener, final ApiCallback<Void> callback) {
        postLogToServer("joinVideo");
        // A null session means initWith has not run, or cleanup has.
        if (liveSession == null || !liveSession.isVideoConfReady()) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(1281));
            }
            return;
        }
        eventListener = listener;
        if (avProvider == null) {
            avProvider = new AVProvider(context, avEventListener);
        }
        // Read once, so the success callback uses this same participant even if the roster changes
        // during the join.
        final Participant myself = liveSession.getMyRoster();
        avProvider.joinVideo(liveSession.getSessionKey(), myself != null ? myself.getParticipantId() : null,
                MXProxyInfoUtil.getInstance().buildNetworkProxy(), new AVProvider.ApiCallback() {
                    @Override
                    public void onSuccess() {
                        postLogToServer("joinVideo successfully");
                        componentValid = true;
                        if (callback != null) {
                            callback.onCompleted(null);
                        }
                        // A second successful join finds the local track already present and adds
                        // none.
                        if (myself != null && !tracks.containsKey(myself.getParticipantId())) {
                            VideoTrackImp track = addTrack(myself, VideoTrack.VideoTrackType.Local);
                            if (eventListener != null) {
                                eventListener.onVideoTrackAdded(MxVideoProviderImp.this, track);
                            }
                        }
                    }

                    @Override
                    public void onFailed(AVProvider.AVErrorCode errorCode) {
                        postLogToServer("joinVideo failed code=" + errorCode);
                        if (callback != null) {
                            callback.onFailed(SessionErrorImp.fromAVErrorCode(errorCode));
                        }
                    }
                });
    }

    /**
     * Leaves the engine and tells the left listener. With no callback the provider also cleans
     * itself up.
     */
    @Override
    public void quitVideo(final ApiCallback<Void> callback) {
        postLogToServer("quitVideo avProvider=" + avProvider);
        // Without an engine there is nothing to leave. The listener and callback are told
        // synchronously, and there is no cleanup even when callback is null.
        if (avProvider == null) {
            notifyVideoLeft();
            if (callback != null) {
                callback.onCompleted(null);
            }
            return;
        }
        avProvider.leaveVideo(new AVProvider.ApiCallback() {
            @Override
            public void onSuccess() {
                finishQuit(callback);
            }

            @Override
            public void onFailed(AVProvider.AVErrorCode errorCode) {
                postLogToServer("quitVideo failed code=" + errorCode);
                // A failed leave is finished the same way as a successful one.
                finishQuit(callback);
            }
        });
    }

    private void finishQuit(ApiCallback<Void> callback) {
        notifyVideoLeft();
        if (callback != null) {
            callback.onCompleted(null);
        } else {
            cleanup();
        }
    }

    private void notifyVideoLeft() {
        // componentValid is cleared even when no listener is set; the listener is dropped before
        // it is called, so it is told once.
        componentValid = false;
        if (leftListener != null) {
            OnVideoLeftListener listener = leftListener;
            leftListener = null;
            listener.onVideoLeft(this);
        }
    }

    private void releaseTracks() {
        // The map is copied and cleared first, so it is not being iterated while each track's
        // cleanup runs, and it is already empty if that cleanup reaches back into the provider.
        List<VideoTrackImp> released = new ArrayList<>(tracks.values());
        tracks.clear();
        for (VideoTrackImp track : released) {
            track.cleanup();
        }
    }

    /**
     * Tracks are released while the engine is still held, since releasing a track un-requests its
     * views through it.
     */
    @Override
    public void cleanup() {
        Log.i(TAG, "cleanup");
        componentValid = false;
        releaseTracks();
        if (avProvider != null) {
            avProvider.release();
            avProvider = null;
        }
        // Both listeners are dropped without being told.
        eventListener = null;
        leftListener = null;
        liveSession = null;
        binderSdk = null;
    }

}
