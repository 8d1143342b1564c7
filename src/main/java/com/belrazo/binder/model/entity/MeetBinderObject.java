/*
 * Represents a meeting binder, layering meeting fields such as topic, schedule, time zone and
 * recurrence rule over BinderObject's property reads. The session key is cached after its first
 * non-empty read. The ended, RSVP and AOSM values are plain in-memory fields that only their
 * setters change. The UC check sends a request that lists the binder's tags and scans them for one
 * tag name and value.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The Meet Binder object
 */
public class MeetBinderObject extends BinderObject {

    /**
     * Session key cache; it is held in an AtomicReference so concurrent getSessionKey calls each
     * see a whole value.
     */
    private AtomicReference<String> sessionKey = new AtomicReference<>(null);
    private boolean meetEnded;
    private int rsvpStatus;
    private int aosmStatus;

    public MeetBinderObject(String objectId) {
        super(objectId);
    }

    public String getMeetTopic() {
        return getProperty("topic");
    }

    public String getSessionKey() {
        // An empty cache is refilled from "meet_key" on every call until the property holds a
        // value.
        if (TextUtils.isEmpty(sessionKey.get())) {
            sessionKey.set(getProperty("meet_key"));
        }
        return sessionKey.get();
    }

    public long getScheduledStartTime() {
        return getPropertyLongValue("scheduled_start_time");
    }

    public long getScheduledEndTime() {
        return getPropertyLongValue("scheduled_end_time");
    }

    public String getTimeZone() {
        return getProperty("timezone");
    }

    public String getRRule() {
        return getProperty("rrule");
    }

    public boolean isUCMeet() {
        // Builds a RETRIEVE_LIST request for the "tags" property of this binder, with a random
        // request id.
        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(getObjectId());
        request.addDataItem("property", "tags");
        AtomicBoolean result = new AtomicBoolean(false);
        mBinderSdk.sendRequest(request, (response, moreRequestId) -> {
            if (response.isRequestSuccess()) {
                JsonResponseData datas = response.getDatas();
                if (datas != null) {
                    List<JsonResponseData> tags = datas.datasWithKey("tags");
                    if (tags != null) {
                        for (JsonResponseData tag : tags) {
                            BinderTag t = new BinderTag();
                            t.setId(tag.stringValueWithKey("id"));
                            t.setObjectId(getObjectId());
                            // A meeting counts as UC only when a tag named "API_MXCallFlag" has
                            // the value "true"; both comparisons are exact and case-sensitive.
                            if ("API_MXCallFlag".equals(t.getName()) &&
                                    Boolean.TRUE.toString().equals(t.getValue())) {
                                result.set(true);
                            }
                        }
                    }
                }
            }
        });
        // The flag holds whatever the response callback set before sendRequest returned; if no
        // callback ran by then, it is still false.
        return result.get();
    }

    public boolean isMeetEnded() {
        return meetEnded;
    }

    public void setMeetEnded(boolean endFlag) {
        this.meetEnded = endFlag;
    }

    public int getRSVPStatus() {
        return rsvpStatus;
    }

    public void setRSVPStatus(int status) {
        rsvpStatus = status;
    }

    public int getAOSMStatus() {
        return aosmStatus;
    }

    public void setAOSMStatus(int status) {
        aosmStatus = status;
    }
}
