// Plain stand-in for the native audio engine (a device/native media engine that can't run here):
// its error codes.
package com.belrazo.audio;

public enum AudioErrorCode {
    INTERNAL(1),
    INVALID_PARAM(2),
    NETWORK_PROXY_FAILED(3),
    TIMEOUT_JOINSERVER(4),
    NOT_JOINED(5),
    NO_RECORDING_DEVICE(6),
    NO_PLAYBACK_DEVICE(7);

    private final int value;

    AudioErrorCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
