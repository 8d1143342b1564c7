// Plain stand-in for the native audio engine (a device/native media engine that can't run here):
// one participant of the audio conference.
package com.belrazo.audio;

public class AudioRoster {
    public String rosterId;
    public long ssrc;
    public boolean isMuted;

    @Override
    public String toString() {
        return "AudioRoster{rosterId=" + rosterId + ", ssrc=" + ssrc + ", isMuted=" + isMuted + "}";
    }
}
