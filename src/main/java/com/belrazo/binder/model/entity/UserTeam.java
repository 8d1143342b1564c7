/*
 * Exposes a team (group) entity whose fields come from EntityBase property lookups and from
 * requests sent through mBinderSdk. While the team is not marked deleted, most getters re-read
 * their property on every call and remember the result. After setDeleted(true) they keep returning
 * the last remembered value, as long as it is non-empty or non-zero. Members and the avatar are
 * fetched with JsonRequests whose listeners handle the responses; getType instead caches once and
 * never refreshes.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.DownloadAdapter;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class UserTeam extends EntityBase {
    private static final String TAG = "UserTeam";
    /**
     * When false, getTeamId, getName, getMemberCount, hasAvatar and the uncached getAvatar path
     * refresh from properties on every call; when true they serve the last stored value.
     */
    private boolean deleted = false;

    private String name = null;
    private int memberCount = 0;

    /**
     * the groupId in BinderSdk.
     */
    private String teamId = null;
    private String avatar = null;

    /**
     * hasAvatar cached for deleted team
     */
    @Nullable
    private Boolean hasAvatar = null;

    /**
     * the team type, loaded lazily
     */
    @Nullable
    private Integer type = null;

    public UserTeam() {
        super();
    }

    public UserTeam(String id, String eid) {
        super(id, eid);
    }

    public String getTeamId() {
        // An empty stored id still triggers a read even after deletion, so a team deleted before
        // its id was ever read falls back to the property.
        if (TextUtils.isEmpty(teamId) || deleted == false)
            teamId = super.getProperty("group_id");
        return teamId;
    }

    public String getName() {
        if (TextUtils.isEmpty(name) || deleted == false)
            name =  super.getProperty("group_name");
        return name;
    }

    public List<TeamMember> getMembers() {
        // The list is returned as soon as sendRequest returns, and entries are added only inside
        // the listener, so callers may see it empty or filled later.
        final String requestId = UUID.randomUUID().toString();
        final List<TeamMember> members = new ArrayList<>();
        JsonRequest jr = new JsonRequest("RETRIEVE_LIST");
        jr.setRequestId(requestId);
        jr.setObjectId(getTeamId());
        jr.addDataItem("property", "group_users");
        Log.i(TAG, "getMembers(), request={}", jr);

        mBinderSdk.sendRequest(jr, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                JsonResponse.ResponseCodeType code = response.getCodeType();
                // On any non-SUCCESS code the list stays empty and no error reaches the caller.
                if (code != JsonResponse.ResponseCodeType.SUCCESS) {
                    return;
                }
                List<JsonResponseData> jds = response.getDatas().datasWithKey("group_users");
                if (jds == null)
                    return;

                for (JsonResponseData jd : jds) {
                    String tmId = jd.stringValueWithKey("id");
                    TeamMember tm = new TeamMember();
                    tm.setId(tmId);
                    // Every member records this team's id as its object id.
                    tm.setObjectId(getTeamId());
                    members.add(tm);
                }
            }
        });

        return members;
    }

    public int getMemberCount() {
        // Zero counts as "not loaded", so a deleted team whose count is 0 still re-reads the
        // property; the long value is narrowed to int.
        if (memberCount == 0 || deleted == false)
            memberCount = (int)super.getPropertyLongValue("group_members_count");
        return memberCount;
    }

    public long getCreatedTime() {
        return super.getPropertyLongValue("group_created_time");
    }

    public boolean isOwner() {
        return super.getPropertyBoolValue("is_group_owner");
    }

    public int getType() {
        // Cached at the first call whether or not the team is deleted, and never refreshed
        // afterwards.
        if (type == null) {
            // entities without an id use 'type' instead of 'group_type'
            if (TextUtils.isEmpty(getId())) {
                type = getPropertyIntValue("type");
            } else {
                type = getPropertyIntValue("group_type");
            }
        }
        return type;
    }

    public boolean isPublicTeam() {
        return super.getPropertyBoolValue("is_public_team");
    }

    public long getSequence() {
        return getPropertyLongValue("sequence");
    }

    public String getDescription() {
        return super.getProperty("group_description");
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        UserTeam the = (UserTeam) obj;
        // Two teams are equal if object id and id both match, or if their team ids match, e.g.
        // different ids but the same group_id. Objects.equals also treats two null team ids as a
        // match.
        if (Objects.equals(getObjectId(), the.getObjectId())
                && Objects.equals(getId(), the.getId())) {
            return true;
        }

        if (Objects.equals(getTeamId(), the.getTeamId())) {
            return true;
        }

        return super.equals(obj);
    }

    public boolean isACDTeam() {
        return super.getPropertyBoolValue("is_acd_team");
    }

    public boolean isSRTeam() {
        return super.getPropertyBoolValue("is_sr_team");
    }

    /**
     * whether the team has been deleted
     */
    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean isDeleted) {
        deleted = isDeleted;
    }

    public String getAvatar() {
        if (mBinderSdk == null) {
            return null;
        }
        String teamId = getTeamId();
        // With caching on, a stored null is also returned, because containsKey is checked rather
        // than the value, and the deleted flag is not consulted.
        if (mCacheEnabled) {
            if (mCacheForSort.containsKey("group_avatar")) {
                return (String) mCacheForSort.get("group_avatar");
            } else {
                String ret = mBinderSdk.getPropertyStringValue(teamId, "",
                        "group_avatar");
                mCacheForSort.put("group_avatar", ret);
                return ret;
            }

        } else {
            // Without caching, a deleted team keeps the last avatar fetched before deletion, or
            // null if none was fetched.
            if (deleted == false)
                avatar = mBinderSdk.getPropertyStringValue(teamId, "",
                        "group_avatar");
            return avatar;
        }
    }

    public void getAvatarAsync(final OnDownloadListener listener) {
        if (mBinderSdk == null) {
            if (listener != null) {
                // Without an SDK, the request is never sent and the listener gets code 500
                // instead.
                listener.onError(null, 500, "invalid sdk object");
            }
            return;
        }
        String requestId = UUID.randomUUID().toString();
        JsonRequest request = new JsonRequest("RETRIEVE_PROPERTY");
        request.setRequestId(requestId);
        request.setObjectId(getTeamId());

        request.addDataItem("properties", Collections.singletonList("group_avatar"));

        if (listener != null) {
            // Progress reports are requested only when there is a listener to receive them.
            request.setReportProgress(true);
        }

        // DownloadAdapter handles the response for the group_avatar key and reports to the
        // listener; the override only delegates to it.
        mBinderSdk.sendRequest(request, new DownloadAdapter("group_avatar", listener) {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                super.onResponse(response, requestId);
            }
        });
    }

    public boolean hasAvatar() {
        // A null cache always triggers a read; otherwise the read is skipped only once the team is
        // deleted.
        if (hasAvatar == null || deleted == false)
            hasAvatar = getPropertyBoolValue("group_has_avatar");
        return hasAvatar;
    }

    /**
     * whether a client group
     */
    public boolean isClientGroup() {
        // Both group-kind checks go through getType, so they share its one-time cache.
        return getType() == Constants.UserGroupType.CLIENT_TEAM;
    }

    /**
     * whether a internal group
     *
     * @see UserTeam#isClientGroup()
     */
    public boolean isInternalGroup() {
        return getType() == 10;
    }

}
