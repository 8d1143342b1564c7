/*
 * Exposes the signed-in user's profile, organization, SIP, out-of-office, notification and badge
 * data by reading named properties through the inherited UserObject property getters. Most
 * accessors are single lookups with no caching, so each call reflects the current stored value.
 * The exceptions are the member type, which is cached after its first read, and the organization
 * name, which prefers a branding value. A few organization-level flags query mBinderSdk directly
 * using this user's org id. Two list accessors turn stored id arrays into new UserTeam or CDLRole
 * objects.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.DownloadAdapter;
import com.belrazo.binder.model.interactor.BrandingInteractorImpl;
import com.belrazo.binder.model.interactor.PresenceInteractor;
import com.belrazo.isdk.protocol.JsonResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper of current user
 */
public class Me extends UserObject {

    /**
     * Lazily filled cache for getType(). It is null until the first call, and no shown code resets
     * it, so later changes to "member_type" are not seen by this instance.
     */
    private Integer memberType = null;

    public Me() {
        super();
    }

    public Me(String objectId, String id) {
        super(objectId, id);
    }

    @Override
    public String getOrgName() {
        // A branding value wins over the user's own "org_name" property. A fresh
        // BrandingInteractorImpl is created for every call.
        String orgName = null;
        BrandingInteractorImpl interactor = new BrandingInteractorImpl();
        orgName = interactor.getTagValue("OrgConfig_BrandName", null);
        // The interactor is cleaned up before the value is checked, so it is released whether or
        // not the branding name is used.
        interactor.cleanup();
        if (!TextUtils.isEmpty(orgName)) {
            return orgName;
        }
        // Reached when the branding value is null or empty, for example when no brand name is
        // configured.
        return super.getProperty("org_name");
    }

    @Override
    public String getUniqueId() {
        return super.getProperty("unique_id");
    }

    @Override
    public String getRawName() {
        return super.getProperty("name");
    }

    @Override
    public String getJobTitle() {
        return super.getProperty("title");
    }

    @Override
    public boolean isMyself() {
        return super.getPropertyBoolValue("is_myself");
    }

    @Override
    public String getPicture2x() {
        return super.getProperty("picture2x");
    }

    @Override
    public void downloadPicture2x(EntityBase.OnDownloadListener listener) {
        // Each request gets a new random UUID as its id, so concurrent downloads of the same
        // picture do not share an id. DownloadAdapter receives the property key and forwards
        // results to the listener.
        super.getPropertyValueAsync("picture2x", UUID.randomUUID().toString(), new DownloadAdapter("picture2x", listener) {
            @Override
            public void onResponse(JsonResponse response, String downloadRequestId) {
                super.onResponse(response, downloadRequestId);
                response.isRequestDone();
            }
        });
    }

    @Override
    public String getPicture4x() {
        return super.getProperty("picture4x");
    }

    @Override
    public void downloadPicture4x(EntityBase.OnDownloadListener listener) {
        // Same flow as downloadPicture2x, but for the "picture4x" property.
        super.getPropertyValueAsync("picture4x", UUID.randomUUID().toString(), new DownloadAdapter("picture4x", listener) {
            @Override
            public void onResponse(JsonResponse response, String downloadRequestId) {
                super.onResponse(response, downloadRequestId);
                response.isRequestDone();
            }
        });
    }

    @Override
    public int getType() {
        // Only the first call reads the property. Later calls return the boxed cached value, which
        // is unboxed into the int return.
        if (memberType == null) {
            memberType = super.getPropertyIntValue("member_type");
        }
        return memberType;
    }

    @Override
    public String getDivision() {
        return super.getProperty("division");
    }

    @Override
    public String getDepartment() {
        return super.getProperty("department");
    }

    @Override
    public boolean isDisabled() {
        return super.getPropertyBoolValue("is_disabled");
    }

    @Override
    public boolean isEmailVerified() {
        return super.getPropertyBoolValue("is_email_verified");
    }

    @Override
    public boolean isBelrazoUser() {
        return super.getPropertyBoolValue("is_belrazo_user");
    }

    public boolean isOrgMember() {
        // Built on the cached getType(), so it inherits that method's stale-after-first-read
        // behaviour.
        return getType() == 3;
    }

    /**
     * Whether there is a org invitation for the current user
     *
     * @return true means there is an org invitation, false means there isn't.
     */
    public boolean isOrgInvited() {
        return super.getPropertyBoolValue("is_org_invited");
    }

    /**
     * Get level type
     *
     * @return the level type
     */
    public int getLevelType() {
        return super.getPropertyIntValue("level_type");
    }

    public boolean isSipRegistered() {
        return super.getPropertyBoolValue("is_sip_registered");
    }

    public String getSipRegistrationMessage() {
        return super.getProperty("sip_registration_message");
    }

    public int getUnreadVoiceMailCount() {
        // The stored value is read as a long and narrowed to int. Values outside the int range
        // lose their high bits.
        return (int) super.getPropertyLongValue("sip_unread_voice_mail_count");
    }

    public boolean hasUnreadVoiceMail() {
        return super.getPropertyBoolValue("sip_has_unread_voice_mail");
    }

    @Override
    public String getOrgId() {
        return super.getProperty("org_id");
    }

    public boolean isOrgOwner() {
        return super.getPropertyBoolValue("is_org_owner");
    }

    public boolean hasSignature() {
        return super.getPropertyBoolValue("has_signature");
    }

    public boolean hasInitialsText() {
        return super.getPropertyBoolValue("has_initials_text");
    }

    public boolean hasInitials() {
        return super.getPropertyBoolValue("has_initials");
    }

    public String getSignature() {
        return super.getProperty("signature");
    }

    public String getInitials() {
        return super.getProperty("initials");
    }

    public String getLegalName() {
        return super.getProperty("legal_name");
    }

    public String getInitialsText() {
        return super.getProperty("initials_text");
    }

    /**
     * Get type for an user's belonged organization.
     *
     * @return the organization type, or "belrazo-business-single" if none is set
     */
    public String getOrgType() {
        // Both null and "" count as unset here.
        String type = super.getProperty("org_type");
        if (!TextUtils.isEmpty(type)) {
            return type;
        } else {
            // default when no type is set
            return "belrazo-business-single";
        }
    }

    /**
     * Get SIP configuration
     *
     * @return the SIP configuration
     */
    public String getSIPConfiguration() {
        return super.getProperty("sip_configuration");
    }

    /**
     * Get user token
     *
     * @return the user token
     */
    public String getUserToken() {
        return super.getProperty("current_user_token");
    }

    /**
     * Specify is the organization that user belongs to or not
     * has program portal.
     *
     * @return <code> true </code> : it has portal,
     * <code> false </code> : it does not have portal.
     */
    public boolean hasPortal() {
        // With no org id, the method returns false without querying the SDK.
        String orgId = getOrgId();
        if (TextUtils.isEmpty(orgId)) {
            return false;
        }
        // The lookup targets the organization object by its id, with an empty second argument,
        // instead of this user's properties.
        return mBinderSdk.getPropertyBoolValue(orgId, "", "has_app_portal");
    }

    /**
     * Specifies whether read receipt is enabled for current login user's organization
     *
     * @return <code> true </code> : indicate the read receipt is enabled,
     * false : indicate the read receipt is disabled.
     */
    public boolean enableReadReceipt() {
        // Same guard and organization-level lookup as hasPortal(), reading "has_read_receipt".
        String orgId = getOrgId();
        if (TextUtils.isEmpty(orgId)) {
            return false;
        }
        return mBinderSdk.getPropertyBoolValue(orgId, "", "has_read_receipt");
    }

    /**
     * Specify is the organization that user belongs to or not
     * has subscription.
     *
     * @return <code> true </code> : it has subscription,
     * <code> false </code> : it does not have subscription.
     */
    public boolean hasSubscription() {
        // Same guard and organization-level lookup as hasPortal(), reading "has_app_subscription".
        String orgId = getOrgId();
        if (TextUtils.isEmpty(orgId)) {
            return false;
        }
        return mBinderSdk.getPropertyBoolValue(orgId, "", "has_app_subscription");
    }

    /*
    Get the notification level for the binder.
    */
    public int getBinderNotificationLevel() {
        return super.getPropertyIntValue("board_notification_level");
    }

    /*
    Get the notification level for the meet.
    */
    public int getMeetNotificationLevel() {
        return super.getPropertyIntValue("session_notification_level");
    }

    public boolean isEmailNotificationsEnabled() {
        return super.getPropertyBoolValue("enable_notification_emails");
    }

    /**
     * Never returns null. A missing "teams" property yields an empty list.
     */
    @NonNull
    public List<UserTeam> getTeams() {
        List<UserTeam> userTeams = new ArrayList<>();
        List<String> teams = super.getPropertyStringArrayValue("teams");
        if (teams != null) {
            for (String id : teams) {
                UserTeam team = new UserTeam();
                team.setId(id);
                // Each team is keyed by the current SDK user id as its object id, paired with the
                // team id from the array.
                team.setObjectId(mBinderSdk.getUserId());
                userTeams.add(team);
            }
        }
        return userTeams;
    }

    public long getServerTime() {
        return super.getPropertyLongValue("appproxy_server_time");
    }

    /*
    Get user's latest mention me time.
    */
    public long getUserLatestMentionMeTime() {
        return super.getPropertyLongValue("latest_mentionme_time");
    }

    public long getOOOStartTime() {
        return super.getPropertyLongValue("ooo_start_time");
    }

    public long getOOOEndTime() {
        return super.getPropertyLongValue("ooo_end_time");
    }

    /**
     * Always returns a new OOODetails. When the stored string is null or empty, the object keeps
     * its default field values.
     */
    public PresenceInteractor.OOODetails getOOODetail() {
        String data = super.getProperty("ooo_detail");
        PresenceInteractor.OOODetails oooDetails = new PresenceInteractor.OOODetails();
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                // The opt* getters do not throw on missing keys. An absent time becomes 0, and an
                // absent id or message becomes "".
                long startTime = jsonObject.optLong("ooo_start_time");
                long endTime = jsonObject.optLong("ooo_end_time");
                String userId = jsonObject.optString("ooo_backup_user_id");
                String message = jsonObject.optString("ooo_message");
                oooDetails.setStartTime(startTime);
                oooDetails.setEndTime(endTime);
                oooDetails.setBackupUserId(userId);
                oooDetails.setMessage(message);
                // Only the first element of the repeated range array is used. For example,
                // [{"ooo_start_time":10,"ooo_end_time":20}] sets the recurring range to {10, 20}.
                JSONArray rrs = jsonObject.optJSONArray("ooo_repeated_range");
                if (rrs != null) {
                    JSONObject rr = rrs.optJSONObject(0);
                    if (rr != null) {
                        long start = rr.optLong("ooo_start_time");
                        long end = rr.optLong("ooo_end_time");
                        oooDetails.setRecurringDateRange(new long[]{start, end});
                    }
                }
            } catch (JSONException e) {
                // Malformed JSON is not swallowed. It reaches the caller as an unchecked
                // RuntimeException.
                throw new RuntimeException(e);
            }
        }
        return oooDetails;
    }

    public PresenceInteractor.MessageData getOOOMessage() {
        String data = super.getProperty("ooo_message");
        return PresenceInteractor.MessageData.fromJsonString(data);
    }

    public String getOOOBackupUserId() {
        return super.getProperty("ooo_backup_user_id");
    }

    public String getQRToken() {
        return super.getProperty("qr_token");
    }

    public int getSignatureStyle() {
        return super.getPropertyIntValue("signature_style");
    }

    @Override
    public int getPresenceStatus() {
        int status = super.getPropertyIntValue("presence_status");
        // The sentinel 666 makes the method fall back to the parent class's presence status. Any
        // other stored value, including 0, is returned as is.
        if (status == 666) {
            return super.getPresenceStatus();
        }
        return status;
    }

    public long getUserNotificationAccessedTime() {
        return super.getPropertyLongValue("notification_accessed_time");
    }

    public int getActiveUnreadCount() {
        return super.getPropertyIntValue("badge_number_active");
    }

    public int getInactiveUnreadCount() {
        return super.getPropertyIntValue("badge_number_inactive");
    }

    public boolean hasBoardNotificationLevel() {
        return super.getPropertyBoolValue("has_board_notification_level");
    }

    public String getMeetingRequestAvailabilityTime() {
        return super.getProperty("busy_time");
    }

    public long getTimelineBottomFeedTimestamp() {
        return super.getPropertyLongValue("timeline_bottom_feed_timestamp");
    }

    /**
     * Returns an empty list when "client_distribution_list" is missing. Each role is tied to the
     * user's organization id rather than to the user.
     */
    public List<CDLRole> getCDLRoles() {
        List<String> roleIds = super.getPropertyStringArrayValue("client_distribution_list");
        List<CDLRole> roles = new ArrayList<>();
        if (roleIds != null) {
            for (String id : roleIds) {
                CDLRole role = new CDLRole();
                role.setId(id);
                // getOrgId() is re-read for every role, so all roles share the org id current at
                // the time of the call.
                role.setObjectId(getOrgId());
                roles.add(role);
            }
        }
        return roles;
    }

    public boolean isWorkspaceReminderOff() {
        return super.getPropertyBoolValue("turn_off_board_action_reminder");
    }
}
