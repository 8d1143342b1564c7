/*
 * Shows one participant's video in render view groups by asking the AVProvider, taken from the
 * owning MxVideoProviderImp, to start or stop video for each view. attach and detach keep
 * groupQualities in step with the requests they send, and cleanup withdraws every recorded view
 * before dropping the provider and participant. setParticipant must run before attach or detach,
 * because both read the participant id. Type, dimension and the stuck flag are plain state set
 * from outside.
 */
package com.belrazo.meetsdk.video;

import android.view.ViewGroup;

import com.belrazo.meetsdk.Participant;
import com.belrazo.meetsdk.RenderViewGroup;
import com.belrazo.meetsdk.VideoTrack;
import com.belrazo.mxvideo.AVProvider;
import com.belrazo.util.Log;

import java.util.HashMap;

/**
 * @exclude
 */
public class VideoTrackImp implements VideoTrack {

    private static final String TAG = "VideoTrackImp";

    private MxVideoProviderImp provider;
    private VideoTrackType videoTrackType;
    private VideoTrack.VideoDimension videoDimension;
    private boolean videoBlocked = false;
    private Participant participant;
    /**
     * Views this track has requested video for, each with the quality asked for; its keys are what
     * cleanup withdraws.
     */
    private HashMap<RenderViewGroup, VideoQuality> groupQualities;

    /**
     * Starts as a Local track with a 0 by 0 dimension and no views; participant stays null until
     * setParticipant.
     */
    public VideoTrackImp(MxVideoProviderImp provider) {
        this.provider = provider;
        this.videoTrackType = VideoTrackType.Local;
        this.videoDimension = new VideoDimension();
        this.groupQualities = new HashMap<>();
        this.videoDimension.width = 0;
        this.videoDimension.height = 0;
    }

    /**
     * High, HD and Standard carry over and any other value becomes Low; quality must not be null,
     * since a switch on a null enum throws.
     */
    private AVProvider.VideoQuality toAvQuality(VideoQuality quality) {
        AVProvider.VideoQuality avQual = AVProvider.VideoQuality.Low;
        switch (quality) {
            case High:
                avQual = AVProvider.VideoQuality.High;
                break;
            case HD:
                avQual = AVProvider.VideoQuality.HD;
                break;
            case Standard:
                avQual = AVProvider.VideoQuality.Standard;
                break;
            default:
                break;
        }
        return avQual;
    }

    @Override
    public VideoTrackType getType() {
        return this.videoTrackType;
    }

    public void setVideoTrackType(VideoTrackType type) {
        this.videoTrackType = type;
    }

    @Override
    public VideoDimension getVideoDimension() {
        return this.videoDimension;
    }

    public void setVideoDimension(VideoDimension dimension) {
        this.videoDimension = dimension;
    }

    @Override
    public boolean isVideoStuck() {
        return this.videoBlocked;
    }

    public void setVideoBlocked(boolean blocked) {
        this.videoBlocked = blocked;
    }

    @Override
    public void attach(RenderViewGroup view, VideoQuality quality) {
        if (view == null) {
            Log.e(TAG, "attach, view is null");
            return;
        }
        Log.d(TAG, "attach, rosterID={}, view={}, q={}", participant.getParticipantId(), view.hashCode(), quality);
        // A view keeps the quality it was first attached with; to change quality, detach it and
        // attach it again.
        if (this.groupQualities.containsKey(view)) {
            Log.w(TAG, "attach, view already attached");
            return;
        }

        AVProvider avProvider = this.provider.getAvProvider();
        // With no session nothing is recorded, so a later detach of this view is refused as well.
        if (avProvider == null) {
            Log.e(TAG, "attach, has not joined session");
            return;
        }

        this.groupQualities.put(view, quality);
        avProvider.requestVideo(participant.getParticipantId(),
                toAvQuality(quality), view, null);
    }

    @Override
    public void detach(RenderViewGroup view) {
        if (view == null) {
            Log.e(TAG, "detach, view is null");
            return;
        }
        Log.d(TAG, "detach, rosterID={}, view={}", participant.getParticipantId(), view.hashCode());
        if (this.groupQualities.isEmpty() || !this.groupQualities.containsKey(view)) {
            Log.e(TAG, "detach, does not contain the view");
            return;
        }

        AVProvider avProvider = this.provider.getAvProvider();
        if (avProvider == null) {
            Log.e(TAG, "detach, has not joined session");
            return;
        }

        avProvider.unRequestVideo(participant.getParticipantId(), view, null);
        // The entry is removed only after unRequestVideo is sent, so without a session the view
        // stays recorded.
        this.groupQualities.remove(view);
    }

    @Deprecated
    public void reattach() {
    }

    /**
     * Returns early with no provider, leaving the map, participant and provider as they were; once
     * it completes, provider is null and this object cannot reach a provider again.
     */
    public void cleanup() {
        AVProvider avProvider = this.provider.getAvProvider();
        if (avProvider == null) {
            Log.e(TAG, "cleanup, has not joined session");
            return;
        }

        for (ViewGroup view : this.groupQualities.keySet()) {
            avProvider.unRequestVideo(participant.getParticipantId(), view, null);
        }
        this.groupQualities.clear();
        this.participant = null;
        this.videoBlocked = false;
        this.videoDimension = new VideoDimension();
        this.provider = null;
    }

    @Override
    public Participant getSender() {
        return this.participant;
    }

    public void setParticipant(Participant participant) {
        this.participant = participant;
    }
}
