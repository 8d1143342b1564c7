package com.belrazo.meetsdk.util;

import com.belrazo.audio.AudioErrorCode;
import com.belrazo.meetsdk.MxSession;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.meetsdk.error.SessionErrorImp;

/**
 * Turns a server code or a media engine code into a SessionError.
 */
public class ErrorConverter {
    private ErrorConverter() {
    }

    /**
     * A non-zero serverCode is used as the session code as it is. Otherwise engineCode is the
     * value of the component's engine error; engine codes with no session code give 1.
     */
    public static SessionError convert(MxSession.ComponentType type, int serverCode, int engineCode) {
        if (serverCode != 0) {
            return SessionErrorImp.getError(serverCode);
        }
        if (type == MxSession.ComponentType.Audio) {
            return SessionErrorImp.getError(fromAudioErrorCode(engineCode));
        }
        return SessionErrorImp.getError(1);
    }

    private static int fromAudioErrorCode(int value) {
        AudioErrorCode code = null;
        for (AudioErrorCode c : AudioErrorCode.values()) {
            if (c.getValue() == value) {
                code = c;
                break;
            }
        }
        if (code == null) {
            return 1;
        }
        switch (code) {
            case INVALID_PARAM:
                return 2;
            case NETWORK_PROXY_FAILED:
                return 3;
            case TIMEOUT_JOINSERVER:
                return 4;
            case NOT_JOINED:
                return 260;
            case NO_RECORDING_DEVICE:
                return 1027;
            case NO_PLAYBACK_DEVICE:
                return 1028;
            default:
                return 1;
        }
    }
}
