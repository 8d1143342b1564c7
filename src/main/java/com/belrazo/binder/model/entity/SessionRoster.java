package com.belrazo.binder.model.entity;

import androidx.annotation.Nullable;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.meetsdk.Participant;

/**
 * A participant of a meeting (or a user in its waiting room). The object id is the meeting
 * binder id and the item id is the roster id.
 */
public class SessionRoster extends EntityBase implements Participant {

    /**
     * VoIP status reported by the local audio component. While set, it overrides the status read
     * from the roster properties.
     */
    private VoipStatus audioComponentStatus;

    public SessionRoster(MxBinderSdk binderSdk, String objectId, String id) {
        super(binderSdk, objectId, id);
    }

    /**
     * @return the roster id
     */
    @Override
    public String getParticipantId() {
        return mId;
    }

    @Override
    public String getIdentifyId() {
        return super.getProperty("user_id");
    }

    @Override
    public boolean isMyself() {
        return super.getPropertyBoolValue("is_myself");
    }

    @Override
    public boolean isHost() {
        return super.getPropertyBoolValue("is_host");
    }

    public boolean isPresenter() {
        return super.getPropertyBoolValue("is_presenter");
    }

    public boolean isAnonymous() {
        return super.getPropertyBoolValue("is_anonymous");
    }

    @Override
    public String getOrgId() {
        return super.getProperty("org_id");
    }

    @Override
    public int getTag() {
        return super.getPropertyIntValue("tag");
    }

    /**
     * True for a participant who joined by phone only.
     */
    @Override
    public boolean isPureCallinUser() {
        return super.getPropertyBoolValue("is_pure_callin_user");
    }

    /**
     * Sets the VoIP status seen by the local audio component; null drops it, so the status is
     * read from the roster properties again.
     */
    public void updateAudioComponentStatus(@Nullable VoipStatus status) {
        audioComponentStatus = status;
    }

    @Override
    public VoipStatus getVoipStatus() {
        if (audioComponentStatus != null) {
            return audioComponentStatus;
        }
        if (!super.getPropertyBoolValue("is_in_voip")) {
            return VoipStatus.None;
        }
        return super.getPropertyBoolValue("is_voip_muted") ? VoipStatus.Mute : VoipStatus.Unmute;
    }

    @Override
    public CallInStatus getCallInStatus() {
        if (!super.getPropertyBoolValue("is_in_telephony")) {
            return CallInStatus.None;
        }
        return super.getPropertyBoolValue("is_telephony_muted") ? CallInStatus.Mute : CallInStatus.Unmute;
    }

    @Override
    public VideoStatus getVideoStatus() {
        if (!super.getPropertyBoolValue("is_in_video")) {
            return VideoStatus.NotIn;
        }
        return super.getPropertyBoolValue("is_camera_on") ? VideoStatus.InCameraOn : VideoStatus.InCameraOff;
    }

    /**
     * Ids, roles and media states only; no name, email or phone number, so the text can go into
     * server logs.
     */
    @Override
    public String toDesensitizedString() {
        return "SessionRoster{" +
                "rosterId='" + mId + '\'' +
                ", objectId='" + mObjectId + '\'' +
                ", host=" + isHost() +
                ", presenter=" + isPresenter() +
                ", voip=" + getVoipStatus() +
                ", callIn=" + getCallInStatus() +
                ", video=" + getVideoStatus() +
                '}';
    }
}
