// Plain stand-in for the native audio engine (a device/native media engine that can't run here):
// no sound is sent or played. It keeps the call state in memory: joinAudio reports Joining, then
// Joined, then a roster update holding the local roster with its own ssrc, and then succeeds;
// leaveAudio reports Leaving and Left. Every other command succeeds while joined and fails with
// NOT_JOINED otherwise. All callbacks run synchronously on the caller's thread. As the audio
// server does, it tells the meet (MeetRequests.voipStatus) that the local roster joined or left
// the conference and muted or unmuted itself.
package com.belrazo.audio;

import android.content.Context;

import com.belrazo.isdk.core.MeetRequests;
import com.belrazo.mxtp.NetworkProxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AudioController {
    private static AudioController instance;
    private static long lastSsrc = 0;

    private final OnACEventListener listener;
    private boolean joined = false;
    private boolean muted = false;
    private boolean nsEnabled = true;
    private long ssrc = 0;
    private String rosterId;
    private String meetId;
    private final Map<String, AudioStatus> peerStatuses = new HashMap<>();

    public interface ApiCallback {
        void onSuccess();

        void onFailed(AudioErrorCode errorCode);
    }

    public enum AudioSessionState {
        Joining,
        Joined,
        Leaving,
        Left,
    }

    public enum AudioStatus {
        NotJoin,
        Muted,
        Unmuted,
    }

    public interface OnACEventListener {
        void onACStatusNotification(AudioController audioController, AudioSessionState state);

        void onACMuteByHost(AudioController audioController);

        void onACVoiceActivityStart(AudioController audioController);

        void onACError(AudioController audioController, AudioErrorCode errorCode);

        void onACRosterNetworkInfo(AudioController audioController, AudioRosterNetwork[] rosterNetworks);

        void onACActiveSpeakers(AudioController audioController, long[] timestamps, String[] rosterIds);

        void onACDeviceVolumeLevel(AudioController audioController, long speakerVolume, long microphoneVolume);

        void onACRostersUpdated(AudioController audioController, List<AudioRoster> rosters, long ssrc);

        void onACRostersLeft(AudioController audioController, List<AudioRoster> rosters);
    }

    private AudioController(OnACEventListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the shared controller, creating it with the given listener when there is none.
     */
    public static synchronized AudioController getInstance(Context context, OnACEventListener listener) {
        if (instance == null) {
            instance = new AudioController(listener);
        }
        return instance;
    }

    public static synchronized void releaseInstance() {
        instance = null;
    }

    private void notifyState(AudioSessionState state) {
        if (listener != null) {
            listener.onACStatusNotification(this, state);
        }
    }

    private boolean checkJoined(ApiCallback callback) {
        if (!joined && callback != null) {
            callback.onFailed(AudioErrorCode.NOT_JOINED);
        }
        return joined;
    }

    public void joinAudio(AudioConfig config, NetworkProxy proxy, ApiCallback callback) {
        if (config == null) {
            if (callback != null) {
                callback.onFailed(AudioErrorCode.INVALID_PARAM);
            }
            return;
        }
        rosterId = config.tpConfig.rosterId;
        meetId = config.tpConfig.meetId;
        muted = config.bJoinMuted;
        synchronized (AudioController.class) {
            ssrc = ++lastSsrc;
        }
        notifyState(AudioSessionState.Joining);
        joined = true;
        MeetRequests.voipStatus(meetId, rosterId, true, muted);
        notifyState(AudioSessionState.Joined);

        if (listener != null) {
            AudioRoster self = new AudioRoster();
            self.rosterId = rosterId;
            self.ssrc = ssrc;
            self.isMuted = muted;
            List<AudioRoster> rosters = new ArrayList<>();
            rosters.add(self);
            listener.onACRostersUpdated(this, rosters, ssrc);
        }
        if (callback != null) {
            callback.onSuccess();
        }
    }

    public void leaveAudio(ApiCallback callback) {
        if (!checkJoined(callback)) {
            return;
        }
        notifyState(AudioSessionState.Leaving);
        joined = false;
        MeetRequests.voipStatus(meetId, rosterId, false, muted);
        peerStatuses.clear();
        notifyState(AudioSessionState.Left);
        if (callback != null) {
            callback.onSuccess();
        }
    }

    public void muteSelf(ApiCallback callback) {
        if (!checkJoined(callback)) {
            return;
        }
        muted = true;
        MeetRequests.voipStatus(meetId, rosterId, true, muted);
        if (callback != null) {
            callback.onSuccess();
        }
    }

    public void unmuteSelf(ApiCallback callback) {
        if (!checkJoined(callback)) {
            return;
        }
        muted = false;
        MeetRequests.voipStatus(meetId, rosterId, true, muted);
        if (callback != null) {
            callback.onSuccess();
        }
    }

    public void sendDTMF(char dtmf, ApiCallback callback) {
        if (!checkJoined(callback)) {
            return;
        }
        if (callback != null) {
            callback.onSuccess();
        }
    }

    public void mutePeer(String peerRosterId, ApiCallback callback) {
        setPeerStatus(peerRosterId, AudioStatus.Muted, callback);
    }

    public void unmutePeer(String peerRosterId, ApiCallback callback) {
        setPeerStatus(peerRosterId, AudioStatus.Unmuted, callback);
    }

    private void setPeerStatus(String peerRosterId, AudioStatus status, ApiCallback callback) {
        if (!checkJoined(callback)) {
            return;
        }
        if (peerRosterId != null && peerRosterId.equals(rosterId)) {
            muted = status == AudioStatus.Muted;
        } else {
            peerStatuses.put(peerRosterId, status);
        }
        if (callback != null) {
            callback.onSuccess();
        }
    }

    /**
     * Mutes every other participant this controller knows of; the local microphone is unchanged.
     */
    public void muteAll(ApiCallback callback) {
        if (!checkJoined(callback)) {
            return;
        }
        for (Map.Entry<String, AudioStatus> entry : peerStatuses.entrySet()) {
            entry.setValue(AudioStatus.Muted);
        }
        if (callback != null) {
            callback.onSuccess();
        }
    }

    public AudioStatus getAudioStatusById(String id) {
        if (!joined) {
            return AudioStatus.NotJoin;
        }
        if (id != null && id.equals(rosterId)) {
            return muted ? AudioStatus.Muted : AudioStatus.Unmuted;
        }
        AudioStatus status = peerStatuses.get(id);
        return status != null ? status : AudioStatus.NotJoin;
    }

    /**
     * The local stream's ssrc, 0 before the first join.
     */
    public long getSSRC() {
        return ssrc;
    }

    public void setNSStatus(boolean enabled) {
        nsEnabled = enabled;
    }

    public boolean isMuted() {
        return muted;
    }
}
