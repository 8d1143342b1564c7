/*
 * Extends the public VoipProvider with calls used inside the SDK. initWith supplies the binder SDK
 * and the live-session interactor, joinVoip starts audio with a VoipConfig and an event listener,
 * and two separate listeners report leaving and roster updates or departures. Peer control (DTMF,
 * mute, unmute, mute all) answers through ApiCallback with a Boolean, and per-roster audio status
 * is read synchronously.
 */
package com.belrazo.meetsdk.audio;

import com.belrazo.audio.AudioRoster;
import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.Participant;
import com.belrazo.meetsdk.VoipProvider;

import java.util.List;

/**
 * The SDK-internal side of the VoIP component.
 */
public interface MxVoipProvider extends VoipProvider {

    interface OnVoipLeftListener {
        void onVoipLeft(MxVoipProvider provider);
    }

    interface OnVoipRosterEventListener {
        void onVoipRostersUpdated(List<AudioRoster> updatedRosters);

        void onVoipRostersLeft(List<AudioRoster> leftRosters);
    }

    /**
     * Join settings for joinVoip; toString prints only isMuted, for logs.
     */
    class VoipConfig {
        public boolean isMuted;

        @Override
        public String toString() {
            return "VoipConfig{isMuted=" + isMuted + "}";
        }
    }

    void initWith(MxBinderSdk binderSdk, LiveSessionInteractor interactor);

    void setOnLeftListener(OnVoipLeftListener listener);

    void setOnRosterEventListener(OnVoipRosterEventListener listener);

    void joinVoip(VoipConfig cfg, VoipProvider.OnVoipEventListener eventListener, ApiCallback<Void> callback);

    void sendDTMF(char dtmf, ApiCallback<Boolean> callback);

    void mutePeer(String rosterId, ApiCallback<Boolean> callback);

    void unmutePeer(String rosterId, ApiCallback<Boolean> callback);

    void muteAll(ApiCallback<Boolean> callback);

    Participant.VoipStatus getAudioStatus(String rosterId);

    /**
     * The result is a boxed Long, so the type allows null as well as a number.
     */
    Long getSelfSSRC();
}
