/*
 * Read-only view of one session member: its identifiers, self and host flags, org, integer tag and
 * call-in-only flag, its VoIP, call-in and video states as enums, and a desensitized string form.
 */
package com.belrazo.meetsdk;

public interface Participant {
    String getParticipantId();
    String getIdentifyId();
    boolean isMyself();
    boolean isHost();
    String getOrgId();
    int getTag();
    boolean isPureCallinUser();

    enum VideoStatus {
        NotIn,
        InCameraOn,
        InCameraOff,
    }

    enum CallInStatus {
        None,
        Mute,
        Unmute,
    }

    enum VoipStatus {
        None,
        Mute,
        Unmute,
    }

    VoipStatus getVoipStatus();
    CallInStatus getCallInStatus();
    VideoStatus getVideoStatus();
    String toDesensitizedString();
}
