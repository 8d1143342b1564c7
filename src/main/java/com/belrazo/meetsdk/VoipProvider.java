/*
 * Controls a joined VoIP audio connection: leaving, muting or unmuting yourself, reading the mute
 * state, and switching the NS flag. OnVoipEventListener reports connection changes,
 * per-participant quality, active speakers, being muted by the host and voice activity, and
 * VoipQuality maps integer codes 0-3 to levels.
 */
package com.belrazo.meetsdk;

import java.util.List;

public interface VoipProvider {
    void quitVoip(ApiCallback<Void> callback);
    void muteSelf(ApiCallback<Void> callback);
    void unmuteSelf(ApiCallback<Void> callback);
    boolean isMuted();
    void setNSStatus(boolean enabled);

    /**
     * Pairs a participant with its quality level in the list passed to onVoipQualityUpdated.
     */
    class VoipQualityData {
        public Participant participant;
        public VoipQuality quality;
    }
    interface OnVoipEventListener {
        void onVoipConnecting(VoipProvider voipProvider);
        void onVoipConnected(VoipProvider voipProvider);
        void onVoipDisconnected(VoipProvider voipProvider, SessionError error);
        void onVoipQualityUpdated(VoipProvider voipProvider, List<VoipQualityData> dataList);
        void onActiveSpeakers(VoipProvider voipProvider, List<Participant> activeSpeakers);
        void onMutedByHost(VoipProvider voipProvider);
        void onVoiceActivityStart(VoipProvider voipProvider);
    }

    enum VoipQuality {
        Good(0),
        Medium(1),
        Weak(2),
        Bad(3);

        private int value;

        VoipQuality(int code) {
            value = code;
        }

        public int getValue(){
            return value;
        }

        /**
         * This overloads the enum's name-based valueOf. An unknown code falls back to Good, so 7
         * returns Good, the same result as 0.
         */
        public static VoipQuality valueOf(int val) {
            for (VoipQuality it : values()) {
                if (it.getValue() == val) {
                    return it;
                }
            }
            return VoipQuality.Good;
        }
    }
}
