/*
 * One local or remote video stream, shown by attaching it to a RenderViewGroup at a chosen quality
 * and detached from that same view.
 */
package com.belrazo.meetsdk;

public interface VideoTrack {
    VideoTrackType getType();

    VideoDimension getVideoDimension();

    boolean isVideoStuck();

    void attach(RenderViewGroup view, VideoQuality quality);

    void detach(RenderViewGroup view);

    Participant getSender();

    enum VideoTrackType {
        Local,
        Remote,
    }

    /**
     * Mutable width and height pair returned by getVideoDimension.
     */
    class VideoDimension {
        public int width;
        public int height;
    }

    enum VideoQuality {
        Low,
        Standard,
        High,
        HD,
    }
}
