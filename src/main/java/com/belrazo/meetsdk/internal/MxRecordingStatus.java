package com.belrazo.meetsdk.internal;

import com.belrazo.binder.model.Constants;

/**
 * Recording states as the server reports them (Constants.SessionRecordingStatus).
 */
public enum MxRecordingStatus {
    STOPPED(Constants.SessionRecordingStatus.RECORDING_STOPPED),
    STARTED(Constants.SessionRecordingStatus.RECORDING_STARTED),
    PAUSED(Constants.SessionRecordingStatus.RECORDING_PAUSED),
    RESUMED(Constants.SessionRecordingStatus.RECORDING_RESUMED);

    private final int value;

    MxRecordingStatus(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    /**
     * Returns null for a value with no constant, for example RECORDING_SAVED.
     */
    public static MxRecordingStatus valueOf(int value) {
        for (MxRecordingStatus status : values()) {
            if (status.value == value) {
                return status;
            }
        }
        return null;
    }
}
