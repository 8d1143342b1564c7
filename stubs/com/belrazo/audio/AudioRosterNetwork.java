// Plain stand-in for the native audio engine (a device/native media engine that can't run here):
// network quality of one audio stream.
package com.belrazo.audio;

public class AudioRosterNetwork {
    public long ssrc;
    public NetworkQuality quality = NetworkQuality.Good;

    public enum NetworkQuality {
        Good(0),
        Medium(1),
        Weak(2),
        Bad(3);

        private final int value;

        NetworkQuality(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
