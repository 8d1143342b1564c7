/*
 * Wraps a call-log record stored as key/value properties in EntityBase and exposes typed getters
 * over them. The call id and meeting id are read lazily and cached in fields once they are
 * non-empty. Every other getter reads the property again on each call. equals and hashCode use
 * only the call id, so logs with the same id collapse together in hash collections. isSame ignores
 * the id and matches on call type, client types and peer user id instead.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import java.util.Objects;

public class UserCallLog extends EntityBase {
    private String callId;
    private String meetId;

    /**
     * The cache is filled only when the property yields a non-empty value, so an empty or null
     * result is looked up again on the next call.
     */
    public String getCallId() {
        if (TextUtils.isEmpty(callId)) {
            callId = super.getProperty("call_id");
        }
        return callId;
    }

    /**
     * Returns true only for the five listed status codes; any other status value counts as not
     * completed.
     */
    public boolean isCallCompleted() {
        int status = getCallStatus();
        return status == 200
                || status == 210
                || status == 220
                || status == 230
                || status == 240;
    }

    public int getCallType() {
        return super.getPropertyIntValue("type");
    }

    public int getCallStatus() {
        return super.getPropertyIntValue("status");
    }

    public long getCallStartTime() {
        return super.getPropertyLongValue("start_time");
    }

    public long getCallEndTime() {
        return super.getPropertyLongValue("end_time");
    }

    public long getCallCreatedTime() {
        return super.getPropertyLongValue("created_time");
    }

    public long getCallUpdatedTime() {
        return super.getPropertyLongValue("updated_time");
    }

    public String getBinderId() {
        return super.getProperty("board_id");
    }

    /**
     * Uses the same lazy caching as getCallId, reading the "session_key" property.
     */
    public String getMeetId() {
        if (TextUtils.isEmpty(meetId)) {
            meetId = super.getProperty("session_key");
        }
        return meetId;
    }

    public int getClientType() {
        return super.getPropertyIntValue("client_type");
    }

    public String getSipCallId() {
        return super.getProperty("sip_call_id");
    }

    public String getPeerUserId() {
        return super.getProperty("peer_user_id");
    }

    public String getPeerFirstName() {
        return super.getProperty("peer_first_name");
    }

    public String getPeerLastName() {
        return super.getProperty("peer_last_name");
    }

    public String getPeerSipAddress() {
        return super.getProperty("peer_sip_address");
    }

    public int getPeerClientType() {
        return super.getPropertyIntValue("peer_client_type");
    }

    public long getSequence() {
        return super.getPropertyLongValue("sequence");
    }

    /**
     * Equality rests solely on the call id, so two logs whose ids are both null compare equal;
     * hashCode below uses the same value to stay consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UserCallLog that = (UserCallLog) o;
        return Objects.equals(getCallId(), that.getCallId());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getCallId());
    }

    @Override
    public String toString() {
        return "UserCallLog{" +
                "sequence='" + getSequence() + '\'' +
                ", meetId='" + getMeetId() + '\'' +
                ", callState='" + getCallStatus() + '\'' +
                ", callType='" + getCallType() + '\'' +
                ", clientType='" + getClientType() + '\'' +
                ", peerClientType='" + getPeerClientType() + '\'' +
                ", peerUserId='" + getPeerUserId() + '\'' +
                '}';
    }

    /**
     * Unlike equals, this compares what the call looked like rather than which call it was. Two
     * logs with different call ids but the same type, client types and peer user id match here.
     * Instances of different runtime classes never match, because getClass must be identical.
     */
    public boolean isSame(UserCallLog o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UserCallLog that = (UserCallLog) o;
        return getCallType() == that.getCallType() &&
                getClientType() == that.getClientType() &&
                getPeerClientType() == that.getPeerClientType() &&
                Objects.equals(getPeerUserId(), that.getPeerUserId());
    }
}
