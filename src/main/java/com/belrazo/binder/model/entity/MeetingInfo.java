package com.belrazo.binder.model.entity;

/**
 * Status and name of a meeting, as read by key.
 */
public class MeetingInfo {
    private int meetStatus;
    private String meetName;

    public MeetingInfo() {
    }

    public int getMeetStatus() {
        return meetStatus;
    }

    public void setMeetStatus(int meetStatus) {
        this.meetStatus = meetStatus;
    }

    public String getMeetName() {
        return meetName;
    }

    public void setMeetName(String meetName) {
        this.meetName = meetName;
    }
}
