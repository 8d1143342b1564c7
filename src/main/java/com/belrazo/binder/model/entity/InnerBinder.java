/*
 * Adds meeting and thumbnail reads to BinderObject using the inherited property getters. A list of
 * resource ids becomes BinderResource instances that share this binder's object id. Members' RSVP
 * status is queried with a QUERY_RSVP_STATUS request, and the returned map is filled by the
 * response listener.
 */
package com.belrazo.binder.model.entity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;

import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Inner binder entity class
 */
public class InnerBinder extends BinderObject {
    private AtomicReference<String> currentRequestId = new AtomicReference<>();

    public long getThumbnailSequence() {
        // Reads the thumbnail property as a long sequence value; this is 0 when no SDK is set.
        return getPropertyLongValue("thumbnail");
    }

    @NonNull
    public List<BinderResource> getAllMeetRecordResources() {
        // Never returns null: a missing id list or an absent SDK yields an empty list.
        List<BinderResource> list = new ArrayList<>();

        List<String> idList = getPropertyStringArrayValue("meet_record_all_resources");
        if (idList != null) {
            for (String id : idList) {
                // Empty ids are skipped, so the ids ["a", "", "b"] produce two resources.
                if (StringUtils.isEmpty(id)) {
                    continue;
                }

                BinderResource res = new BinderResource();
                res.setId(id);
                res.setObjectId(getObjectId());

                list.add(res);
            }
        }

        return list;
    }

    public boolean isMeetAutoRecordingEnabled() {
        return getPropertyBoolValue("auto_recording");
    }

    /**
     * Query the participants RSVP status.
     *
     * @param channel       optional user binder whose id is sent with the query
     * @param userIds       the ids of the users to query
     * @param ignoreDismiss whether dismissed entries are ignored
     * @return map of user id to RSVP status, filled when the response arrives
     */
    public Map<String, Integer> retrieveMembersRSVPStatus(@Nullable UserBinder channel, @NonNull final List<String> userIds,
                                                          boolean ignoreDismiss) {
        // Returned at once and filled by the listener below, so entries appear only after the
        // response has been handled.
        final ArrayMap<String, Integer> map = new ArrayMap<String, Integer>();

        final JsonRequest request = new JsonRequest("QUERY_RSVP_STATUS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(getObjectId());

        request.addDataItem("ignore_dismiss", ignoreDismiss);
        request.addDataItem("user_ids", userIds);

        // The channel's item id, not its object id, is sent as userboard_id; the field is left out
        // when channel is null.
        if (channel != null) {
            request.addDataItem("userboard_id", channel.getId());
        }

        mBinderSdk.sendRequest(request, (response, requestId) -> {
            // A failed request, missing data or a missing rsvps list leaves the map empty with no
            // error reported.
            if (!response.isRequestSuccess()) {
                return;
            }

            JsonResponseData datas = response.getDatas();
            if (datas == null) {
                return;
            }

            List<JsonResponseData> rsvps = datas.datasWithKey("rsvps");
            if (rsvps == null) {
                return;
            }

            for (JsonResponseData rsvp : rsvps) {
                String userId = (String) rsvp.stringValueWithKey("user_id");
                int status = (int) rsvp.intValueWithKey("rsvp_status");

                // When a user id repeats in the response, the last status seen is kept.
                map.put(userId, status);
            }
        });

        return map;
    }

}
