/*
 * Models a signed-in account whose fields are read lazily from the entity's properties and cached
 * in atomic holders, so each getter fills its value on first use. An organization object is built
 * on demand from the org id, and the branding, logo, support-email and session-timeout getters
 * read from it. Two server requests, status query and organization read, report back through an
 * optional callback. The organization read also fills the domain, brand, support email, email and
 * phone caches before the callback runs.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.util.CoreStringUtil;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class Account extends EntityBase {

    /**
     * Each cached string is reread from the properties whenever it holds null or an empty string,
     * so an empty property is looked up again on every call.
     */
    private AtomicReference<String> userId = new AtomicReference<>(null);
    private AtomicReference<String> orgId = new AtomicReference<>(null);
    private AtomicReference<String> domain = new AtomicReference<>(null);

    private final AtomicReference<String> email = new AtomicReference<>(null);
    private final AtomicReference<String> phoneNumber = new AtomicReference<>(null);
    private AtomicReference<String> supportEmail = new AtomicReference<>(null);
    /**
     * A value of -1 marks "not read yet"; a stored value below zero makes the getter read the
     * property again.
     */
    private AtomicInteger userType = new AtomicInteger(-1);
    private AtomicReference<String> uniqueId = new AtomicReference<>(null);
    private AtomicReference<GroupObject> groupObject = new AtomicReference<>(null);

    private final AtomicLong createTime = new AtomicLong(-1);
    /**
     * Plain field, not atomic; it caches the brand name taken from the organization object.
     */
    private String brandName;

    public Account(String objId) {
        super(objId);
    }

    /**
     * Sends the request with a fresh random request id and this entity's object id, then routes
     * the response to onStatusResponse; cb may be null.
     */
    public void queryStatus(final Interactor.Callback<Void> cb) {
        Log.d("AccountEntity", "queryStatus: ");
        JsonRequest req = new JsonRequest("QUERY_ACCOUNT_STATUS");
        req.setRequestId(UUID.randomUUID().toString());
        req.addDataItem("account_id", getObjectId());
        mBinderSdk.sendRequest(req, (rsp, error) -> onStatusResponse(rsp, cb));
    }

    /**
     * Only the response's success flag is checked; on failure the error code and description go to
     * cb.
     */
    private void onStatusResponse(JsonResponse rsp, final Interactor.Callback<Void> cb) {

        if (rsp.isRequestSuccess()) {
            if (cb != null) {
                cb.onCompleted(null);
            }
        } else {
            if (cb != null)
                cb.onError(rsp.getErrorCode(), rsp.getErrorDescription());
        }
    }

    /**
     * Sends through the SDK from SdkFactory, while queryStatus and ensureGroupObject use
     * mBinderSdk.
     */
    public void readGroupObject(final Interactor.Callback<Void> cb) {
        Log.d("AccountEntity", "readGroupObject: ");
        JsonRequest req = new JsonRequest("READ_ORG_BY_ACCOUNT");
        req.setRequestId(UUID.randomUUID().toString());
        req.addDataItem("account_id", getObjectId());
        SdkFactory.getBinderSdk().sendRequest(req, (rsp, error) -> onGroupObjectResponse(rsp, cb));
    }

    /**
     * On success this creates the organization object if needed and calls the getters for their
     * side effect of filling each cache before cb is told the read finished.
     */
    private void onGroupObjectResponse(JsonResponse rsp, final Interactor.Callback<Void> cb) {
        if (rsp.isRequestSuccess()) {
            ensureGroupObject();
            String tags = groupObject.get().getTags();
            Log.d("AccountEntity", "parseAccountOrg: tags={}", tags);
            getDomain();
            getBrandName();
            getSupportEmail();
            getEmail();
            getPhoneNumber();
            if (cb != null) {
                cb.onCompleted(null);
            }
        } else {
            if (cb != null)
                cb.onError(rsp.getErrorCode(), rsp.getErrorDescription());
        }
    }

    /**
     * The organization object is created once with the org id known at that moment; later calls
     * reuse it even if the org id changes.
     */
    private void ensureGroupObject() {
        if (groupObject.get() == null) {
            groupObject.set(new GroupObject(mBinderSdk, getOrgId()));
        }
    }

    /**
     * Falls back to the phone number when the email is null or empty, so an account with no email
     * but phone "p" returns "p".
     */
    public String getLoginId() {
        String loginId = getEmail();
        if (TextUtils.isEmpty(loginId)) {
            loginId = getPhoneNumber();
        }
        return loginId;
    }

    public String getUserId() {
        if (TextUtils.isEmpty(userId.get())) {
            userId.set(getProperty("user_id"));
        }
        return userId.get();
    }

    public String getOrgId() {
        if (TextUtils.isEmpty(orgId.get())) {
            orgId.set(getProperty("org_id"));
        }
        return orgId.get();
    }

    public String getDomain() {
        if (TextUtils.isEmpty(domain.get())) {
            domain.set(getProperty("domain"));
        }
        return domain.get();
    }

    /**
     * A negative cached value triggers a read of "created_time"; zero or above is kept.
     */
    public long getCreateTime() {
        if (createTime.get() < 0) {
            createTime.set(getPropertyLongValue("created_time"));
        }
        return createTime.get();
    }

    /**
     * Date.setTime treats the create time as epoch milliseconds, and the text uses the device's
     * default locale and time zone, so 0 formats as 1970-01-01 00:00:00 only in a UTC zone.
     */
    public String getFormatCreateTime() {
        final SimpleDateFormat format =
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        final Date date = new Date();
        date.setTime(getCreateTime());
        return format.format(date);
    }

    /**
     * The getter method of user type.
     *
     * @return user type
     */
    public int getUserType() {
        if (userType.get() < 0) {
            userType.set(getPropertyIntValue("user_type"));
        }
        return userType.get();
    }

    /**
     * Use the method to check whether the user is an external user.
     *
     * @return true if the user is an external user, otherwise false
     */
    public boolean isExternalUser() {
        // Compares the cached user type against 120; any other value, including the unread -1,
        // gives false.
        return getUserType() == 120;
    }

    /**
     * Use the method to check whether the user is an internal user.
     *
     * @return true if the user is an internal user, otherwise false
     */
    public boolean isInternalUser() {
        // Compares the cached user type against 0.
        return getUserType() == 0;
    }

    public String getEmail() {
        if (TextUtils.isEmpty(email.get())) {
            email.set(getProperty("email"));
        }
        return email.get();
    }

    public String getPhoneNumber() {
        if (TextUtils.isEmpty(phoneNumber.get())) {
            phoneNumber.set(getProperty("phone_number"));
        }
        return phoneNumber.get();
    }

    public String getUniqueId() {
        if (TextUtils.isEmpty(uniqueId.get())) {
            uniqueId.set(getProperty("unique_id"));
        }
        return uniqueId.get();
    }

    /**
     * Unlike the cached getters above, these three read the property on every call.
     */
    public String getFirstName() {
        return getProperty("first_name");
    }

    public String getLastName() {
        return getProperty("last_name");
    }

    public String getName() {
        return getProperty("name");
    }

    public static final String HTTPS_PATTERN = "https://%s/%s";

    @Nullable
    public String getBrandName() {
        ensureGroupObject();
        // Caches only a non-empty name, so an empty result is fetched again from the organization
        // object next time.
        if (TextUtils.isEmpty(brandName))
            brandName = groupObject.get().getBrandNameOrName();
        return brandName;
    }

    public int getBrandingColor() {
        ensureGroupObject();
        return groupObject.get().getBrandingColor();
    }

    public int getBrandingColorDark() {
        ensureGroupObject();
        return groupObject.get().getBrandingColorDark();
    }

    public String getInitials() {
        ensureGroupObject();
        // Builds the initials from the organization object, not from this account's own name
        // properties.
        return CoreStringUtil.getGroupInitials(groupObject.get());
    }

    public boolean isPrivacyPushEnabled() {
        ensureGroupObject();
        return groupObject.get().enablePrivacyPush();
    }

    public @NonNull
    GroupObject getGroupObject() {
        ensureGroupObject();
        return groupObject.get();
    }

    @Nullable
    public String getBrandLogoUrl() {
        ensureGroupObject();
        String domain = getDomain();
        String logoUrl = groupObject.get().getMainColorSquareLogo();
        String logo = null;
        if (!TextUtils.isEmpty(domain) && !TextUtils.isEmpty(logoUrl)) {
            logo = String.format(HTTPS_PATTERN, domain, logoUrl); // "https://%s/%s"
        }
        return logo;
    }

    public String getColorRectLogoUrl() {
        ensureGroupObject();
        String domain = getDomain();
        String mainColorRectLogo = groupObject.get().getMainColorRectLogoLeft();
        String logoUrl = null;
        if (!TextUtils.isEmpty(domain) && !TextUtils.isEmpty(mainColorRectLogo)) {
            if (mainColorRectLogo.startsWith("/")) {
                // path already starts with a slash
                logoUrl = "https://%s%s";
                logoUrl = String.format(logoUrl, domain, mainColorRectLogo);
            } else {
                logoUrl = "https://%s/%s";
                logoUrl = String.format(logoUrl, domain, mainColorRectLogo);
            }
        }
        return logoUrl;
    }

    public String getWhiteRectLogoUrl() {
        ensureGroupObject();
        String domain = getDomain();
        String white = groupObject.get().getMainWhiteRectLogo();
        String logoUrl = null;
        // The path is joined with a slash without checking for a leading one.
        if (!TextUtils.isEmpty(domain) && !TextUtils.isEmpty(white)) {
            logoUrl = "https://%s/%s";
            logoUrl = String.format(logoUrl, domain, white);
        }
        return logoUrl;
    }

    @Nullable
    public String getSupportEmail() {
        ensureGroupObject();
        if (TextUtils.isEmpty(supportEmail.get()))
            supportEmail.set(groupObject.get().getGroupSupportEmail());
        return supportEmail.get();
    }

    /**
     * External users get the client interval first; if that is 0, or the user is not external, the
     * organization's general interval is used, so an external user with client interval 0 and
     * general interval 30 gets 30.
     */
    public long getSessionTimeoutInterval() {
        ensureGroupObject();
        long interval = 0;
        if (isExternalUser())
            interval = groupObject.get().getClientSessionTimeoutInterval();
        if (interval == 0)
            interval = groupObject.get().getSessionTimeoutInterval();
        return interval;
    }

    /**
     * Adds the domain to the base class's equality, so two accounts the base class treats as equal
     * still differ when their domains differ.
     */
    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        Account account = (Account) o;
        return Objects.equals(getDomain(), account.getDomain());
    }

    @Override
    public int hashCode() {
        // Uses the same domain value as equals so equal accounts hash alike; both calls may read
        // the property to fill the cache.
        return Objects.hash(super.hashCode(), getDomain());
    }

    /**
     * TextUtils.equals treats two null user ids as equal, so this returns true when neither id is
     * known.
     */
    public boolean isMyself() {
        return TextUtils.equals(MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId()
                , getUserId());
    }

    /**
     * The status text must match an enum constant name exactly, or Enum.valueOf throws
     * IllegalArgumentException; null or empty status gives null.
     */
    @Nullable
    public State getState() {
        String str = getProperty("status");
        if(!TextUtils.isEmpty(str)){
            return State.valueOf(str);
        }
        return null;
    }

    public int getBadgeNumber() {
        return getPropertyIntValue("badge_num");
    }

    /**
     * Formatting the create time here can trigger a property read when the time is not cached yet.
     */
    @Override
    public String toString() {
        return "EntityBase{" + "mId='" + mId + '\'' + ", mObjectId='" + mObjectId + '\''
                + ", createTime='" + getFormatCreateTime() + '\'' + '}';
    }

    public enum State{
        LOGGED_IN,
        LOGGED_OUT
    }

    /**
     * Holds the login inputs, such as credentials, tokens, verification code and login type,
     * gathered for a sign-in attempt.
     */
    public static class AccountInfo {
        public String domain;
        public String email;
        public String phoneNumber;
        public String pass;
        public String accessToken;
        public boolean rememberDevice;
        public String deviceId;
        /* verify code */
        public String verificationCode;
        public String verificationCodeType;
        //google jwt token
        public String googleJWT;
        //apple jwt token
        public String appleJWT;
        public String orgInvitationToken;
        public int loginType;

        /**
         * Prints only the domain and leaves out every other field.
         */
        @Override
        public String toString() {
            return "AccountInfo{" + "domain='" + domain + '\'' + '}';
        }
    }
}
