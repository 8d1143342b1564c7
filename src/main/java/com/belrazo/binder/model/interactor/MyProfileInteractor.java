/*
 * Declares the contract for working with the current user's profile, organization, tags, signature
 * and initials, SIP and voicemail state, and personal and meet rooms. Most change requests report
 * their outcome through an Interactor Callback, while getters return values directly. Listeners
 * for profile, tag and role events come in add/remove pairs. The nested types give the load and
 * upgrade status values, a personal room data holder, and the listener interfaces.
 * OnMyProfileCallback's defaults only log each event, and MyProfileCallbackAdapter replaces those
 * defaults with silent no-ops.
 */
package com.belrazo.binder.model.interactor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.GroupObject;
import com.belrazo.binder.model.entity.Me;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRole;
import com.belrazo.binder.model.interactor.Interactor.Callback;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.List;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public interface MyProfileInteractor {

    /**
     * These are interface fields, so they are implicitly public, static and final. The explicit
     * modifiers here change nothing, and UC_TAG is just as constant without them.
     */
    public static final String PREF_MOCK_ORG_CACHE = "mock_org_cache";
    public static final String PREF_KEY_CACHED_ORG_TAGS = "tags";
    String UC_TAG = "MXSoftPhoneRegisteredDeviceIdentifier";

    void subscribe();

    /**
     * Returns a boxed Boolean that may be null. Callers must test for null before unboxing or
     * applying !, which would otherwise throw a NullPointerException.
     */
    @Nullable
    Boolean isAIServerReady();

    /**
     * Takes a Kotlin function type, so a Java caller's lambda has to return Unit.INSTANCE to
     * satisfy Function1<Boolean, Unit>.
     */
    void checkIfAIServerDeployed(Function1<Boolean, Unit> callback);

    void addMyProfileCallback(OnMyProfileCallback myProfileCallback);

    void removeMyProfileCallback(OnMyProfileCallback myProfileCallback);

    void addTagCallback(OnTagCallback tagCallback);

    void removeTagCallback(OnTagCallback tagCallback);

    void addUserRoleCallback(OnUserRoleCallback callback);

    void removeUserRoleCallback(OnUserRoleCallback callback);

    void subscribeMeetRoom(@NonNull String binderId, Callback<BinderObject> callback);

    void unsubscribeMeetRoom(String meetId);

    /**
     * Short form of the seven-argument overload below. It carries only the names and job title, so
     * phone, language and timezone are not part of this call.
     */
    void updateUserInfo(String firstName, String lastName, String jobTitle, Callback<Void> callback);

    void updateUserInfo(String firstName, String lastName, String jobTitle,
                        String phoneNumber, String language, String timezone,
                        Callback<Void> callback);

    /**
     * Differs from the three-argument updateUserInitials further down only by arity. This one
     * takes just the shout-out name, while the other also takes a file name first.
     */
    void updateUserInitials(String shoutOutName, Callback<Void> callback);

    void updateUserLegalName(String legalName, Callback<Void> callback);

    void updateJobTitle(String jobTitle, Callback<Void> callback);

    void updateUserEmail(@NonNull String userEmail, Callback<Void> callback);

    void updateUserProfilePicture(String fileName, String mimeType, String filePath, Callback<Void> callback);

    void clearUserProfilePicture(Callback<Void> callback);

    void requestEmailVerification(Callback<Void> callback);

    void acceptOrgInvitation(String email, Callback<Void> callback);

    void declineOrgInvitation(String email, Callback<Void> callback);

    void inviteOrgMembers(InviteesVO invitees, Callback<Void> callback);

    void createOrg(@NonNull String orgName, @NonNull String orgAlias, Callback<Void> callback);

    /**
     * Returns an int as well as reporting through the callback, and so does
     * logoutWithNotification.
     */
    int logout(Callback<Void> callback);

    int logoutWithNotification(Callback<Void> callback);

    /**
     * Annotated non-null, so callers may use the result without a null check.
     */
    @NonNull
    Me getCurrentUser();

    int getUserLevelType();

    boolean isOrgMember();

    boolean isOrgInvited();

    String getOrgName();

    String getOrgId();

    String getOrgAlias();

    String getOrgUserAlias();

    long getContentEditInterval();

    void setOrgUserAlias(@NonNull String alias, Callback<Void> callback);

    boolean isSipRegistered();

    String getSipRegistrationMessage();

    int getUnreadVoiceMailCount();

    boolean hasUnreadVoiceMail();

    boolean hasSIPCall();

    boolean isSIPConfigured();

    boolean isSIPVoiceMailConfigured();

    boolean hasDelegate();

    String getSIPConfiguration();

    String getOrgType();

    boolean isOrgOwner();

    void fetchPlanPackage(Callback<JSONObject> callback);

    void sendBusinessProInfo(Callback<Void> callback);

    boolean hasSignature();

    boolean hasInitials();

    boolean hasInitialsText();

    String getSignature();

    String getInitials();

    String getInitialsText();

    String getLegalName();

    int getSignatureStyle();

    /**
     * remove user signature image
     */
    @Deprecated
    void deleteSignature(Callback<Void> callback);

    void updateUserSignature(@NonNull String emptyFileName, int style, Callback<Void> callback);

    void clearUserSignature(Callback<Void> callback);

    void updateUserInitials(@NonNull String emptyFileName, String shoutOutName, Callback<Void> callback);

    void clearUserInitials(Callback<Void> callback);

    void downloadUserSignature(EntityBase.OnDownloadListener listener);

    void downloadUserInitials(EntityBase.OnDownloadListener listener);

    void sendFeedback(@NonNull String subject, @NonNull String content, String userName, String userEmail,
                      String system, String version, Callback<Void> callback);

    void sendUCCallFeed(String number, String sipNumber, String device, long startTime, long endTime, int cause, Callback<Void> callback);

    void createUserTag(String name, String color, Callback<Void> callback);

    void updateUserTag(MxTag tag, String name, Callback<Void> callback);

    void deleteUserTag(MxTag tag, Callback<Void> callback);

    String getUCDeviceIdentifier();

    List<MxTag> getTags();

    MxTag getTag(String name);

    void readAppResource(@NonNull String resName, Callback<String> callback);

    void fetchAllBots(boolean reload, Callback<List<BizGroupMember>> callback);

    BizGroupMember fetchInboxBot();

    BizGroupMember fetchAIBot();

    void createPersonalRoom(Callback<String> callback, String legalName);

    UserBinder getPersonalRoom();

    String getPersonalUrl();

    void fetchPersonalRoom(String companyId, String uniqueId, Callback<PersonalRoomData> callback);

    void setBinderNotificationLevel(int notificationLevel, Callback<Void> callback);

    void setMeetNotificationLevel(int notificationLevel, Callback<Void> callback);

    void setEmailNotificationEnabled(boolean enable, Callback<Void> callback);

    DataUpgradeStatus getDataUpgradeStatus();

    UserLoadStatus getUserLoadStatus();

    void changePassword(@NonNull String oldPassword, @NonNull String newPassword, Callback<Void> callback);

    void verifyPassword(String password, Callback<Void> callback);

    void release();

    String getOriginalPersonalUrl();

    void notifyMeetRoomUpdated(BinderObject binder);

    void checkIsMeetRoom(@NonNull String binderId, Callback<BinderObject> callback);

    UserRole getUserRole();

    void createQRToken(Callback<String> callback);

    void createInviteToken(Callback<String> callback);

    void fetchMockOrgId(String originalUrl, Callback<GroupObject> callback);

    /**
     * Returns a parsed JSONObject, while cacheOrgTags below accepts the tags as a raw string.
     */
    JSONObject getOrgTags();

    void cacheOrgTags(String tags);

    void getOrgResource(String tag, Callback<String> callback);

    void updateUserTimeZone(String timeZone, Callback<Void> callback);

    void updateUserLanguage(String language, Callback<Void> callback);

    void getAnonymousUser(Callback<String> callback);

    /**
     * The name is a Kotlin Pair of two strings. From Java, build it with new Pair<>(a, b) and read
     * it with getFirst() and getSecond().
     */
    void updateAnonymousUser(String userId, Pair<String, String> name, String companyId, Callback<Void> callback);

    void updateActionAccessTime();

    void updateEnableDigestEmail(boolean enable, Callback<Void> callback);

    /**
     * Returns a HashMap keyed by String, unlike getTags, which returns a List of the same MxTag
     * type.
     */
    HashMap<String, MxTag> getTagsMap();

    /**
     * Overloads updateUserEmail(String, Callback) by adding the old address first. The two are
     * told apart only by argument count.
     */
    void updateUserEmail(String oldEmail, String newEmail, Callback<Void> errorCallback);

    void updateUserPhone(String countryCallingCode, String phone, Callback<Void> errorCallback);

    void saveMeetAvailabilityData(JSONObject jsonObject, Callback<Void> errorCallback);

    void sendKeepAlive(Callback<Void> errorCallback);

    void setWorkspaceReminderEnabled(boolean b, Callback<Void> errorCallback);

    enum UserLoadStatus {
        LOADING,
        LOAD_COMPLETE
    }

    /**
     * Three states returned by getDataUpgradeStatus, where NONE is a separate value from
     * UPGRADE_COMPLETED.
     */
    enum DataUpgradeStatus {
        NONE,
        UPGRADING,
        UPGRADE_COMPLETED
    }

    /**
     * Mutable holder with public fields and only the default constructor, so both fields stay null
     * until whoever fills it sets them. fetchPersonalRoom delivers it through its callback.
     */
    class PersonalRoomData {
        public String binderId;
        public String meetKey;
    }

    /**
     * Each event has a default body that only writes a debug line under TAG, so implementers
     * override just the events they need. TAG, as an interface field, is implicitly public static
     * final.
     */
    interface OnMyProfileCallback {

        String TAG = "OnMyProfileCallback";

        default void onProfileUpdated() {
            Log.d(TAG, "onProfileUpdated: ");
        }

        default void onEmailVerified() {
            Log.d(TAG, "onEmailVerified: ");
        }

        default void onUserOrgUpdated() {
            Log.d(TAG, "onUserOrgUpdated: ");
        }

        default void onMeetRoomUpdated(BinderObject binderObject) {
            Log.d(TAG, "onMeetRoomUpdated: ");
        }

        default void onUserUpgrading() {
            Log.d(TAG, "onUserUpgrading: ");
        }

        default void onUserUpgradeCompleted() {
            Log.d(TAG, "onUserUpgradeCompleted: ");
        }

        default void onUserLoading() {
            Log.d(TAG, "onUserLoading: ");
        }

        default void onUserLoadCompleted() {
            Log.d(TAG, "onUserLoadCompleted: ");
        }

        default void onOrgUpToDate() {
            Log.d(TAG, "onOrgUpToDate: ");
        }
    }

    /**
     * Unlike the other listener types here, every method is abstract, so each implementer must
     * handle create, update and delete. Having three abstract methods, it cannot be written as a
     * lambda.
     */
    interface OnTagCallback {
        void onTagCreated(MxTag tag);

        void onTagupdated(MxTag tag);

        void onTagDeleted(MxTag tag);
    }

    /**
     * Has a single abstract method, so a lambda or method reference can be passed to
     * addUserRoleCallback.
     */
    interface OnUserRoleCallback {
        void onUserRoleUpdated(UserRole userRole);
    }

    /**
     * Overrides every default of OnMyProfileCallback with an empty body, so a subclass stays
     * silent for events it does not override instead of logging them. Nested in an interface, it
     * is implicitly public and static.
     */
    class MyProfileCallbackAdapter implements OnMyProfileCallback {
        @Override
        public void onProfileUpdated() {

        }

        @Override
        public void onEmailVerified() {

        }

        @Override
        public void onUserOrgUpdated() {

        }

        @Override
        public void onMeetRoomUpdated(BinderObject binder) {

        }

        @Override
        public void onUserUpgrading() {

        }

        @Override
        public void onUserUpgradeCompleted() {

        }

        @Override
        public void onUserLoading() {

        }

        @Override
        public void onUserLoadCompleted() {

        }

        @Override
        public void onOrgUpToDate() {

        }
    }
}
