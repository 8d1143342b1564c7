/*
 * Wraps a server-side user record, read through the inherited property lookups, and turns its raw
 * keys into typed answers such as display name, organization, agent kind and avatar downloads.
 * Several values are read once and kept in fields. The int ones use -1 as "not read yet", and the
 * Boolean and Long ones use null. After the first successful read, later changes to the underlying
 * property are not seen by those getters. Role, signee, anonymous email and presence are plain
 * local state set by callers and never come from properties. Avatar and picture methods send
 * asynchronous requests through the inherited SDK handle and report through the caller's listener.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.DownloadAdapter;
import com.belrazo.binder.model.interactor.BrandingInteractorImpl;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.PresenceInteractor;
import com.belrazo.binder.model.util.CoreStringUtil;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class UserObject extends EntityBase {

    /**
     * Cached "user_type" value; any negative value means not read yet, so a negative property
     * value is fetched again on each call.
     */
    private int userType = -1;
    private Boolean social;
    private String userId;
    private Boolean myself;
    private Long createdTime;
    private String anonymousEmail;
    /**
     * Cache for "member_type" with -1 as the unread marker; a stored -1 makes getType re-read the
     * property every time.
     */
    private int type = -1;
    /**
     * Reads the same "user_type" key as userType but is cached separately, so the two fields can
     * hold different values if only one has been read.
     */
    private int loginType = -1;
    private int loginSubType = -1; // CHAT_AGENT or REVIEW_AGENT or PREPARE_AGENT.
    /**
     * userRole, signeeId, anonymousEmail, presenceStatus and presenceData are never filled from
     * properties; they hold only what the setters put there.
     */
    private UserRole userRole;
    private String signeeId;
    private int presenceStatus = -1;
    private PresenceInteractor.PresenceData presenceData;

    public UserObject() {
    }

    public UserObject(String id, String objectId) {
        super(id, objectId);
    }

    /**
     * Null-safe check that the user has a non-empty user id; it goes through getUserId, so it also
     * fills that cache.
     */
    public static boolean isRegistered(UserObject user) {
        return user != null && !TextUtils.isEmpty(user.getUserId());
    }

    /**
     * Chooses the first source that has text: first and last name, then the raw "name" property,
     * then email, then an empty string. With first "Ann" and last "Lee" the result is "Ann Lee".
     * With only last "Lee" it is "Lee". When the last name's first character passes
     * CoreStringUtil.isChinese, the last name comes first with no space between. Each branch
     * leaves name non-null, so the final trim cannot fail, and it strips spaces carried in from
     * the properties.
     */
    private String buildDisplayName() {
        String name = "";
        String firstName = getFirstName();
        String lastName = getLastName();
        if (!TextUtils.isEmpty(firstName) || !TextUtils.isEmpty(lastName)) {
            if (TextUtils.isEmpty(firstName)) {
                name = lastName;
            } else {
                if (TextUtils.isEmpty(lastName)) {
                    name = firstName;
                } else {
                    if (CoreStringUtil.isChinese(lastName.charAt(0))) {
                        name = lastName + firstName;
                    } else {
                        name = firstName + " " + lastName;
                    }
                }
            }
        } else {
            name = getRawName();
            if (TextUtils.isEmpty(name)) {
                String email = getEmail();
                if (email != null) {
                    name = email;
                } else {
                    name = "";
                }
            }
        }

        return name.trim();
    }

    public int getType() {
        // Reads the property only while the cache still holds the -1 marker.
        if (type == -1) {
            type = super.getPropertyIntValue("member_type");
        }
        return type;
    }

    public int getLoginType() {
        if (loginType == -1) {
            loginType = super.getPropertyIntValue("user_type");
        }
        return loginType;
    }

    public int getLoginSubType() {
        if (loginSubType == -1) {
            loginSubType = super.getPropertyIntValue("sub_type");
        }
        return loginSubType;
    }

    public String getFirstName() {
        return super.getProperty("first_name");
    }

    public String getLastName() {
        return super.getProperty("last_name");
    }

    /**
     * Rebuilt on each call rather than cached, so edits to the name or email properties show up
     * right away.
     */
    public String getName() {
        return buildDisplayName();
    }

    public String getRawName() {
        return getProperty("name");
    }

    public String getPhoneNum() {
        return super.getProperty("phone_number");
    }

    public String getDisplayPhoneNum() {
        return super.getProperty("display_phone_number");
    }

    public String getWorkPhoneNum() {
        return super.getProperty("work_phone_number");
    }

    public String getExtPhoneNum() {
        return super.getProperty("extension_phone_number");
    }

    public String getJobTitle() {
        return super.getProperty("title");
    }

    public String getEmail() {
        return super.getProperty("email");
    }

    public String getDisplayEmail() {
        return super.getProperty("display_email");
    }

    public String getFacebookId() {
        return super.getProperty("facebook_id");
    }

    public String getTimezone() {
        return super.getProperty("timezone");
    }

    public String getLanguage() {
        return super.getProperty("language");
    }

    public boolean hasLanguage() {
        return super.getPropertyBoolValue("has_language");
    }

    public String getDivision() {
        return super.getProperty("division");
    }

    public String getDepartment() {
        return super.getProperty("department");
    }

    public String getUserId() {
        // Re-reads while the cached id is null or empty, so a user whose id arrives later is
        // picked up on a later call.
        if (TextUtils.isEmpty(userId)) {
            userId = getProperty("user_id");
        }
        return userId;
    }

    public String getUniqueId() {
        return super.getProperty("unique_id");
    }

    public String getOrgId() {
        // For the signed-in user the organization comes from the profile interactor instead of
        // this record's "user_group_id".
        if (isMyself()) {
            return MyProfileInteractorImpl.getInstance().getOrgId();
        }
        return super.getProperty("user_group_id");
    }

    public List<String> getUnits() {
        return super.getPropertyStringArrayValue("user_all_units");
    }

    /**
     * Priority order: a non-empty branding name wins. Next, the profile's org name is used when
     * this is the signed-in user or the user's org id matches the profile's. Otherwise the
     * record's own "org_name" is returned. A null org id skips the match test and falls through to
     * "org_name".
     */
    public String getOrgName() {
        // if brand info does not exist or does not contain brand name
        BrandingInteractorImpl brandingInteractor = new BrandingInteractorImpl();
        String brandName = brandingInteractor.getTagValue("OrgConfig_BrandName", null);
        // The branding interactor is created per call and cleaned up right after the single tag
        // read, before any return.
        brandingInteractor.cleanup();
        if (!TextUtils.isEmpty(brandName)) {
            return brandName;
        }
        String orgId = getOrgId();
        if (isMyself() || (orgId != null && orgId.equals(MyProfileInteractorImpl.getInstance().getOrgId()))) {
            return MyProfileInteractorImpl.getInstance().getOrgName();
        } else {
            return super.getProperty("org_name");
        }
    }

    public boolean isDisabled() {
        return super.getPropertyBoolValue("is_disabled");
    }

    public boolean isEmailVerified() {
        return super.getPropertyBoolValue("is_email_verified");
    }

    public boolean isOnline() {
        return false;
    }

    public boolean isMyself() {
        // Cached in a Boolean so that a stored false is told apart from not read yet.
        if (myself == null) {
            myself = getPropertyBoolValue("is_myself");
        }
        return myself;
    }

    public boolean isBelrazoUser() {
        return super.getPropertyBoolValue("is_belrazo_user");
    }

    public String getPicture() {
        return super.getProperty("picture");
    }

    /**
     * Builds a one-off GET_DEFAULT_AVATAR request with a fresh id and collects the URL in a
     * builder from onComplete. The returned string holds only what onComplete appended before
     * sendRequest returned, so it is empty if the listener runs later or reports an error.
     */
    public String getNameInitialsAvatar(@NonNull String initials) {
        final StringBuilder builder = new StringBuilder();
        JsonRequest request = new JsonRequest("GET_DEFAULT_AVATAR");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(mBinderSdk.getUserId());
        request.addDataItem("initials", initials);
        OnDownloadListener listener = new OnDownloadListener() {

            @Override
            public void onComplete(String requestId, String url) {
                builder.append(url);
            }

            @Override
            public void onError(String requestId, int errorCode, String errorMsg) {

            }

            @Override
            public void onProgressUpdate(String requestId, long current, long total) {

            }

        };
        mBinderSdk.sendRequest(request, new DownloadAdapter("default_avatar", listener));
        return builder.toString();
    }

    /**
     * Id of the initials-avatar request in flight, or null when none is pending; it gates
     * downloadNameInitialsAvatar.
     */
    private String avatarRequestId;

    public void downloadNameInitialsAvatar(@NonNull String initials,
                                           @Nullable OnDownloadListener downloadListener) {
        // Only one initials request may be pending at a time. A call made while one is outstanding
        // sends nothing, and its listener is not attached to the earlier request.
        if (TextUtils.isEmpty(avatarRequestId)) {
            JsonRequest request = new JsonRequest("GET_DEFAULT_AVATAR");
            avatarRequestId = UUID.randomUUID().toString();
            request.setRequestId(avatarRequestId);
            request.setObjectId(mBinderSdk.getUserId());

            request.addDataItem("initials", initials);

            mBinderSdk.sendRequest(request,
                    new DownloadAdapter("default_avatar", downloadListener) {
                        @Override
                        public void onResponse(JsonResponse resp, String tag) {
                            super.onResponse(resp, tag);
                            // Clearing the id only once the response is done lets the next call
                            // send a fresh request; clearing it on an interim response would allow
                            // duplicate requests.
                            if (resp.isRequestDone()) {
                                avatarRequestId = null;
                            }
                        }
                    });
        }
    }

    public void downloadPicture(OnDownloadListener downloadListener) {
        // Each call uses a new random request id, so repeated calls issue separate fetches for the
        // "picture" property.
        super.getPropertyValueAsync("picture", UUID.randomUUID().toString(),
                new DownloadAdapter("picture", downloadListener) {
                    @Override
                    public void onResponse(JsonResponse resp, String tag) {
                        super.onResponse(resp, tag);
                        resp.isRequestDone();
                    }
                });
    }

    public boolean isAnonymous() {
        return getPropertyBoolValue("is_anonymous");
    }

    public String getPicture2x() {
        return super.getProperty("picture2x");
    }

    public void downloadPicture2x(OnDownloadListener downloadListener) {
        super.getPropertyValueAsync("picture2x", UUID.randomUUID().toString(),
                new DownloadAdapter("picture2x", downloadListener) {
                    @Override
                    public void onResponse(JsonResponse resp, String tag) {
                        super.onResponse(resp, tag);
                        resp.isRequestDone();
                    }
                });
    }

    public String getPicture4x() {
        return super.getProperty("picture4x");
    }

    public void downloadPicture4x(OnDownloadListener downloadListener) {
        super.getPropertyValueAsync("picture4x", UUID.randomUUID().toString(),
                new DownloadAdapter("picture4x", downloadListener) {
                    @Override
                    public void onResponse(JsonResponse resp, String tag) {
                        super.onResponse(resp, tag);
                        resp.isRequestDone();
                    }
                });
    }

    @Override
    public String toString() {
        return "EntityBase{" +
                "mId='" + mId + '\'' +
                ", mObjectId='" + mObjectId + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        UserObject that = (UserObject) o;
        return Objects.equals(getUserId(), that.getUserId());
    }

    @Override
    public int hashCode() {
        // Hashes the same parts equals compares, keeping equal users in the same hash bucket.
        return Objects.hash(super.hashCode(), getUserId());
    }

    public long getCreatedTime() {
        // Null marks unread, so a created time of 0 is cached like any other value.
        if (createdTime == null) {
            createdTime = getPropertyLongValue("created_time");
        }
        return createdTime;
    }

    public String getAnonymousEmail() {
        return anonymousEmail;
    }

    public void setAnonymousEmail(String anonymousEmail) {
        this.anonymousEmail = anonymousEmail;
    }

    public long getPictureSequence() {
        return super.getPropertyLongValue("picture_sequence");
    }

    public long getPicture2xSequence() {
        return super.getPropertyLongValue("picture2x_sequence");
    }

    public long getPicture4xSequence() {
        return super.getPropertyLongValue("picture4x_sequence");
    }

    public boolean hasPicture() {
        return getPropertyBoolValue("has_picture");
    }

    public int getUserType() {
        if (userType < 0) {
            userType = getPropertyIntValue("user_type");
        }
        return userType;
    }

    public boolean isExternalUser() {
        // Compares the cached getUserType value with a fixed code; since each check tests a
        // different constant, at most one of these three is true.
        return getUserType() == 120;
    }

    public boolean isServiceUser() {
        return getUserType() == 90;
    }

    public boolean isInternalUser() {
        return getUserType() == 0;
    }

    public void setPresenceStatus(int presenceStatus) {
        this.presenceStatus = presenceStatus;
    }

    public PresenceInteractor.PresenceData getPresenceData() {
        return presenceData;
    }

    public void setPresenceData(PresenceInteractor.PresenceData presenceData) {
        this.presenceData = presenceData;
    }

    public int getPresenceStatus() {
        return presenceStatus;
    }

    public String getDisplayId() {
        return getProperty("display_id");
    }

    public boolean isMyTeam() {
        return getPropertyBoolValue("is_my_team");
    }

    public long getSequence() {
        return getPropertyLongValue("sequence");
    }

    public boolean isSocial() {
        if (social == null) {
            social = getPropertyBoolValue("has_social");
        }
        return social;
    }

    public boolean isDeletedUser() {
        return false;
    }

    public boolean isOrgAdmin() {
        return getPropertyBoolValue("is_org_admin");
    }

    public long getActionItemAccessTime() {
        return getPropertyLongValue("action_accessed_time");
    }

    public boolean enableDigestEmail() {
        return getPropertyBoolValue("enable_digest_email");
    }

    // Login type 100 marks agents; sub type 10 is a chat agent, 20 prepare, 30 review.
    public boolean isBot() {
        // True for any agent sub type except 10, including 20, 30 and any unlisted value, so it
        // overlaps isReviewAgent and isPrepareAgent.
        return (getLoginType() == 100) && (getLoginSubType() != 10);
    }

    public boolean isChatAgent() {
        return (getLoginType() == 100) && (getLoginSubType() == 10);
    }

    public boolean isReviewAgent() {
        return (getLoginType() == 100) && (getLoginSubType() == 30);
    }

    public boolean isPrepareAgent() {
        return (getLoginType() == 100) && (getLoginSubType() == 20);
    }

    public String getTeamId() {
        return super.getProperty("group_id");
    }

    public long getRevision() {
        return super.getPropertyLongValue("revision");
    }

    public UserRole getUserRole() {
        return userRole;
    }

    public void setUserRole(UserRole userRole) {
        this.userRole = userRole;
    }

    public String getSigneeId() {
        return signeeId;
    }

    public void setSigneeId(String signeeId) {
        this.signeeId = signeeId;
    }

    @NonNull
    public List<UserTeam> getClientGroups() {
        List<String> ids = super.getPropertyStringArrayValue("client_team_ids");
        List<UserTeam> userTeams = new ArrayList<>();
        if (ids != null && !ids.isEmpty()) {
            for (String id : ids) {
                UserTeam team = new UserTeam();
                team.setObjectId(id);
                userTeams.add(team);
            }
        }
        return userTeams;
    }

    @NonNull
    public List<UserTeam> getInternalGroups() {
        List<String> ids = super.getPropertyStringArrayValue("internal_team_ids");
        List<UserTeam> userTeams = new ArrayList<>();
        if (ids != null && !ids.isEmpty()) {
            for (String id : ids) {
                UserTeam team = new UserTeam();
                team.setObjectId(id);
                userTeams.add(team);
            }
        }
        return userTeams;
    }

    public boolean hasPassword() {
        return getPropertyBoolValue("has_password");
    }

    public boolean isWorkflowRole() {
        // True when the user id is wrapped as "${...}": "${signer}" and "${}" pass, while "abc"
        // and "${" do not. A null id returns false.
        String userID = getUserId();
        return (userID != null && userID.startsWith("${") && userID.endsWith("}"));
    }
}
