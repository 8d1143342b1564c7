package com.belrazo.binder.model.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArraySet;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.interactor.UserCapInteractorImpl;
import com.belrazo.binder.model.util.JSONUtils;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.ColorUtils;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client-side view of one group, keyed by its object id. Feature flags come from three JSON
 * properties: group_tags, group_caps and group_settings. Each is parsed into its own settings
 * holder. The holders are reloaded whenever a subscription event reports a change. One server
 * subscription is shared by all registered listeners.
 */
public class GroupObject extends EntityBase implements Parcelable {
    private static final String TAG = "GroupObject";
    public static final Parcelable.Creator<GroupObject> CREATOR = new Parcelable.Creator<GroupObject>() {
        public GroupObject createFromParcel(Parcel in) {
            return new GroupObject(in);
        }

        public GroupObject[] newArray(int size) {
            return (new GroupObject[size]);
        }

    };
    private final boolean autoSubscribe;
    private final Set<OnSubscribeListener> listeners = new ArraySet<>();
    final GroupObject.TagSettings tagSettings;
    final GroupObject.CapSettings capSettings;
    final GroupObject.GroupSettings groupSettings;
    /**
     * Process-wide override for the content edit interval, shared by every instance. A negative
     * value means no override; see getContentEditInterval().
     */
    public static long sdkContentEditInterval = -1;
    private String subscribeRequestId;
    private boolean subscribed;
    /**
     * Only a non-empty domain is kept. An empty or missing value is read again from the property
     * on every call.
     */
    private AtomicReference<String> domainCache;
    /**
     * Null until the first read. After that the value is kept, including 0.
     */
    private Long createdTimeCache;

    /**
     * Parcelable constructor
     *
     * @param in Parcel
     */
    protected GroupObject(final Parcel in) {
        // The parcel carries only the object id. The copy uses the default SDK and autoSubscribe
        // false, so listeners and any subscription are not carried over.
        this(in.readString());
    }

    public GroupObject(final String binderId) {
        this(SdkFactory.getBinderSdk(), binderId, false);
    }

    public GroupObject(@NonNull final MxBinderSdk sdk, @NonNull final String binderId) {
        this(sdk, binderId, false);
    }

    /**
     * The settings holders must be assigned before sendSubscribe(). Subscription callbacks reload
     * them, and the callbacks are registered there. With autoSubscribe, the request goes out
     * before any listener exists.
     */
    public GroupObject(@NonNull final MxBinderSdk sdk, @NonNull final String binderId, boolean autoSubscribe) {
        super(sdk, binderId, null);
        domainCache = new AtomicReference<>(null);
        this.tagSettings = new GroupObject.TagSettings();
        this.capSettings = new GroupObject.CapSettings();
        this.groupSettings = new GroupObject.GroupSettings();
        this.autoSubscribe = autoSubscribe;
        tagSettings.load(getTags());
        capSettings.load(getCaps());
        groupSettings.load(getSettings());
        if (autoSubscribe) {
            sendSubscribe();
        }
    }

    /**
     * Falls back to 1800000 ms (30 minutes) when the group has no content edit interval.
     */
    private long getEditableInterval() {
        if (this.hasContentEditInterval()) {
            return this.getPropertyLongValue("content_editable_interval");
        } else {
            return 1800000L;
        }
    }

    /**
     * Each call makes a new request id. The callback is registered under that id before the
     * request is sent, so an immediate response is not missed. Success and error are handled the
     * same for onResponse and onExecute. A failed response that is not ERROR is ignored.
     */
    private void sendSubscribe() {
        this.subscribeRequestId = UUID.randomUUID().toString();
        super.mBinderSdk.registerSubscribeListener(this.subscribeRequestId, new MxBinderSdk.OnSubscribeListener() {
            public void onResponse(JsonResponse response, String reqId) {
                Log.d("GroupObject", "subscribe(), resp={}", response);
                if (response.isRequestSuccess()) {
                    JsonResponseData datas = response.getDatas();
                    if (datas != null) {
                        GroupObject.this.handleEvents(datas);
                    }
                } else if (response.getCodeType() == JsonResponse.ResponseCodeType.ERROR) {
                    GroupObject.this.notifyError(response.getErrorCode(), response.getErrorDescription());
                }

            }

            public void onExecute(JsonResponse response, String reqId) {
                if (response.isRequestSuccess()) {
                    JsonResponseData datas = response.getDatas();
                    if (datas != null) {
                        GroupObject.this.handleEvents(datas);
                    }
                } else if (response.getCodeType() == JsonResponse.ResponseCodeType.ERROR) {
                    GroupObject.this.notifyError(response.getErrorCode(), response.getErrorDescription());
                }

            }
        });
        // The subscription is sent as a long request under the request id, so later server events
        // arrive through the callback registered above.
        JsonRequest request = new JsonRequest("SUBSCRIBE_GROUP");
        request.setRequestId(this.subscribeRequestId);
        request.setSubscribe(true);
        request.setObjectId(super.mObjectId);
        Log.d("GroupObject", "subscribe(), request={}", request);
        super.mBinderSdk.sendLongRequest(request);
    }

    /**
     * Unsubscribes with the same request id used to subscribe. The result is not awaited. The id
     * is cleared so the next subscribe() sends a new subscription; with no stored id this does
     * nothing.
     */
    private void sendUnsubscribe() {
        if (!TextUtils.isEmpty(this.subscribeRequestId)) {
            JsonRequest request = new JsonRequest("UNSUBSCRIBE_GROUP");
            request.setRequestId(this.subscribeRequestId);
            request.setObjectId(super.mObjectId);
            Log.d("GroupObject", "unsubscribe(), request={}", request);
            super.mBinderSdk.sendRequest(request, null);
            super.mBinderSdk.unregisterSubscribeListener(this.subscribeRequestId);
            this.subscribeRequestId = null;
            this.subscribed = false;
        }

    }

    /**
     * Handles one batch of events. The settings are reloaded at most once per batch. Each listener
     * gets at most one onSubscribed and one onUpdated, with onSubscribed first.
     */
    private void handleEvents(@NonNull JsonResponseData datas) {
        boolean updated = false;
        // This local shadows the field. onSubscribed fires only when this batch holds
        // GROUP_SUBSCRIBED, while the field records it for listeners added later.
        boolean subscribed = false;
        List<JsonResponseData> events = datas.datasWithKey("event");
        Iterator iterator = events.iterator();

        while (iterator.hasNext()) {
            JsonResponseData event = (JsonResponseData) iterator.next();
            String eventType = event.stringValueWithKey("name");
            Log.d("GroupObject", "handleEvents(), eventName={}", eventType);
            // GROUP_UPDATED and GROUP_ROLE_UPDATED both count as an update.
            if (!"GROUP_UPDATED".equals(eventType) && !"GROUP_ROLE_UPDATED".equals(eventType)) {
                if ("GROUP_SUBSCRIBED".equals(eventType)) {
                    subscribed = true;
                    this.subscribed = true;
                } else if ("GROUP_PLAN_CODE_UPDATED".equals(eventType)) {
                    // Only refetches the user caps. It neither reloads the settings nor notifies
                    // listeners unless the same batch also holds an update or a subscribe event.
                    UserCapInteractorImpl.getInstance().fetchUserCap(null);
                } else {
                    Log.i("GroupObject", "handleEvents(), unsupported event={}", eventType);
                }
            } else {
                updated = true;
            }
        }

        if (updated || subscribed) {
            this.tagSettings.load(this.getTags());
            this.capSettings.load(this.getCaps());
            this.groupSettings.load(this.getSettings());
            // Iterates a copy so a listener can subscribe or unsubscribe inside its callback
            // without breaking the loop.
            iterator = (new ArrayList(this.listeners)).iterator();

            while (iterator.hasNext()) {
                OnSubscribeListener listener = (OnSubscribeListener) iterator.next();
                if (subscribed) {
                    listener.onSubscribed();
                }

                if (updated) {
                    listener.onUpdated();
                }
            }
        }

    }

    private void notifyError(int errCode, String errMessage) {
        // Iterates a copy for the same reason as the event loop: callbacks may change the listener
        // set.
        Iterator iterator = (new ArrayList(this.listeners)).iterator();

        while (iterator.hasNext()) {
            OnSubscribeListener listener = (OnSubscribeListener) iterator.next();
            listener.onError(errCode, errMessage);
        }

    }

    /**
     * Anonymous groups have ids starting with "AN_". getGroupId() strips that three-character
     * prefix when the id property is empty, so "AN_42" gives "42".
     */
    private boolean isAnonymousGroup() {
        return super.mObjectId != null && super.mObjectId.startsWith("AN_");
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(super.mObjectId);
    }

    /**
     * Certain user might was forbidden to invite other users to join or workspace.
     *
     * @return true If he can invite other users otherwise false.
     */
    public final boolean showInviteUIInMeeting() {
        return this.tagSettings.getBoolean("UI_ShowInviteInMeeting", true);
    }

    /**
     * Get the Electronic signature date format.
     *
     * @return the Sign_Date_Formator value, or empty if not set.
     */
    public final String getESignDateFormat() {
        return this.tagSettings.getStringOrDefault("Sign_Date_Formator", "");
    }

    /**
     * Get the service type of meet.
     *
     * @return the service type.
     */
    public final String getMeetServiceType() {
        return this.tagSettings.getStringOrDefault("Session_Service_Type",
                "SERVICE_DEFAULT");
    }

    public final boolean enableMagicLink() {
        return this.groupSettings.getBoolean("enable_magic_link", true);
    }

    /**
     * Uses the internal-user key only when it is present. If absent, the result follows
     * enable_magic_link, which defaults to true.
     */
    public final boolean enableMagicLinkForInternal() { // internal user
        if (groupSettings.hasKey("enable_magic_link_for_internal_users")) {
            return this.groupSettings.getBoolean("enable_magic_link_for_internal_users", true);
        } else {
            return enableMagicLink();
        }
    }

    /**
     * Get the service types of meet.
     *
     * @return the service types.
     */
    public final String getMeetServiceTypes() {
        // When Session_Service_Types is empty, the single Session_Service_Type is used, which
        // defaults to "SERVICE_DEFAULT". So with neither tag set, only isMoxoMeetEnable() is true.
        String types = this.tagSettings.getStringOrDefault("Session_Service_Types",
                "");
        if (TextUtils.isEmpty(types))
            types = this.getMeetServiceType();
        return types;
    }

    public final boolean isMoxoMeetEnable() {
        // This is a substring test on the whole types string. "SERVICE_DEFAULT,SERVICE_ZOOM"
        // enables both the default and Zoom services.
        return this.getMeetServiceTypes().contains("SERVICE_DEFAULT");
    }

    public final boolean isZoomMeetEnable() {
        return this.getMeetServiceTypes().contains("SERVICE_ZOOM");
    }

    public final boolean isMSTeamMeetEnable() {
        return this.getMeetServiceTypes().contains("SERVICE_MSTEAM");
    }

    public final boolean isOfflineMeetEnable() {
        return this.getMeetServiceTypes().contains("SERVICE_OFFLINE");
    }

    /**
     * Switches this object to another id. An empty id or the current id is ignored. If a
     * subscription was active, or autoSubscribe is set, the old one is unsubscribed and a new one
     * is sent for the new id. Listeners stay registered.
     */
    public void refresh(@NonNull final String objectId) {
        if (TextUtils.isEmpty(objectId))
            return;
        if (objectId.equals(super.mObjectId))
            return;
        boolean needSubscribe = false;
        if (!TextUtils.isEmpty(this.subscribeRequestId)) {
            needSubscribe = true;
            this.sendUnsubscribe();
        }
        setObjectId(objectId);
        domainCache.set(null);
        createdTimeCache = null;
        tagSettings.setJson(JSONUtils.emptyJSONObject());
        capSettings.setJson(JSONUtils.emptyJSONObject());
        groupSettings.setJson(JSONUtils.emptyJSONObject());
        tagSettings.load(getTags());
        capSettings.load(getCaps());
        groupSettings.load(getSettings());
        if (needSubscribe || autoSubscribe) {
            this.sendSubscribe();
        }

    }

    /**
     * A null or already registered listener is ignored; the duplicate only logs a warning. The
     * first listener triggers the subscribe request. A later listener gets onSubscribed at once if
     * GROUP_SUBSCRIBED was already seen. Otherwise it waits for the event.
     */
    public void subscribe(OnSubscribeListener listener) {
        if (listener == null) {
            return;
        }

        if (!listeners.add(listener)) {
            Log.w(TAG, "subscribe failed, add listener error!");
            return;
        }

        // A subscription sent by autoSubscribe counts as active here, so no second request is
        // sent.
        if (TextUtils.isEmpty(subscribeRequestId)) {
            sendSubscribe();
        } else {
            Log.d(TAG, "subscribe(), count={}", listeners.size());
            if (subscribed) {
                listener.onSubscribed();
            }
        }
    }

    /**
     * Only removes the listener. The server subscription stays open even when no listener is left,
     * until cleanup() or refresh().
     */
    public void unsubscribe(OnSubscribeListener listener) {
        if (listener == null) {
            return;
        }

        listeners.remove(listener);
        if (!listeners.isEmpty()) {
            Log.d(TAG, "unsubscribe(), count={}", listeners.size());
        }
    }

    /**
     * Drops all listeners without callbacks, then ends the server subscription if one is active.
     */
    public void cleanup() {
        if (!listeners.isEmpty()) {
            listeners.clear();
        }
        if (!TextUtils.isEmpty(subscribeRequestId)) {
            sendUnsubscribe();
        }
    }

    public String getCaps() {
        return this.getProperty("group_caps");
    }

    public String getGroupId() {
        String groupId = this.getProperty("id");
        if (TextUtils.isEmpty(groupId) && isAnonymousGroup()) {
            groupId = super.mObjectId.substring(3);
        }

        return groupId;
    }

    public boolean isFTLEnabled() {
        return groupSettings.getBoolean("enable_flow_template_library", false);
    }

    public String getName() {
        return this.getProperty("name");
    }

    public String getPolicyUrl() {
        return this.getProperty("group_tac");
    }

    public String getSettings() {
        return this.getProperty("group_settings");
    }

    public String getTags() {
        return this.getProperty("group_tags");
    }

    public String getOrgSharedContentLibraryGroupId() {
        return this.getProperty("shared_content_library_group_id");
    }

    /**
     * Returns null when guest_role is missing or not valid JSON, or when UserRole.from fails;
     * every exception is caught and logged.
     */
    @Nullable
    public UserRole getGuestUserRole() {
        try {
            String guestRole = getProperty("guest_role");
            JSONObject jsonObject = new JSONObject(guestRole);
            JsonResponseData data = new JsonResponseData(jsonObject);
            return UserRole.from(data, false);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return null;
    }

    /**
     * Check user can schedule meet in current group.
     *
     * @return true If user can schedule meet currently, otherwise false.
     */
    public boolean canScheduleMeet() {
        return this.getPropertyBoolValue("can_schedule_meet");
    }

    /**
     * Certain user might was forbidden to meet other users to join or workspace.
     *
     * @return true If he can meet other users otherwise false.
     */
    public final boolean isMeetRequestEnable() {
        return this.tagSettings.getBoolean("Enable_Meet_Request", true);
    }

    /**
     * @return the API_Acd_Show_Add_File value.
     */
    public final boolean acdShowAddFile() {
        return this.tagSettings.getBoolean("API_Acd_Show_Add_File", true);
    }

    /**
     * @return the Hide_Action_Entries value.
     */
    public final boolean hideActionEntries() {
        return this.tagSettings.getBoolean("Hide_Action_Entries", false);
    }

    /**
     * @return the Show_Flow_Welcome_Page value.
     */
    public final boolean showFlowWelcomePage() {
        return this.tagSettings.getBoolean("Show_Flow_Welcome_Page", true);
    }

    /**
     * @return To check if client can edit his/her client display ID in setting page.
     */
    public final boolean allowEditClientDisplayID() {
        return this.tagSettings.getBoolean("Allow_Edit_Client_Display_ID", false);
    }

    /**
     * @return To check if internal user can edit his/her own display ID in setting page.
     */
    public final boolean allowEditInternalDisplayID() {
        return this.tagSettings.getBoolean("Allow_Edit_Internal_Display_ID", false);
    }

    /**
     * @return To check if internal user can edit his/her own personal info in setting page.
     */
    public final boolean allowEditInternalPersonalInfo() {
        return this.tagSettings.getBoolean("Allow_Edit_Internal_Personal_Info", true);
    }

    /**
     * Should automatically start recording for meet.
     *
     * @return true if auto record is required otherwise false.
     */
    public final boolean autoRecordMeet() {
        return this.tagSettings.getBoolean("START_WITH_RECORDING", false);
    }

    /**
     * Certain user might was forbidden to share file
     *
     * @return true If current user can share file in meeting otherwise false.
     */
    public final boolean canShareFile() {
        return this.tagSettings.getBoolean("allow_meeting_filesharing", true);
    }

    /**
     * Certain user might was forbidden to share screen
     *
     * @return true If current user can share screen in meeting otherwise false.
     */
    public final boolean canShareScreen() {
        return this.tagSettings.getBoolean("Show_Meet_Share_Screen", true);
    }

    /**
     * Certain user might was forbidden to upload a file.
     *
     * @return true If current user can upload file to workspace/conversation otherwise false.
     */
    public final boolean canUploadFile() {
        return this.tagSettings.getBoolean("Show_Add_File", true);
    }

    /**
     * @return the Enable_Acknowledgement value.
     */
    public final boolean enableAcknowledgement() {
        return this.tagSettings.getBoolean("Enable_Acknowledgement", true);
    }

    /**
     * @return the Enable_Approval value.
     */
    public final boolean enableApproval() {
        return this.tagSettings.getBoolean("Enable_Approval", true);
    }

    /**
     * @return the Enable_Attendee_Annotate_In_Meet value.
     */
    public final boolean enableAttendeeAnnotateInMeet() {
        return this.tagSettings.getBoolean("Enable_Attendee_Annotate_In_Meet", true);
    }

    /**
     * @return the Enable_Attendee_Chat_In_Meet value.
     */
    public final boolean enableAttendeeChatInMeet() {
        return this.tagSettings.getBoolean("Enable_Attendee_Chat_In_Meet", true);
    }

    /**
     * @return the Enable_Calendar value.
     */
    public final boolean enableCalendar() {
        return this.tagSettings.getBoolean("Enable_Calendar", true);
    }

    /**
     * @return the Enable_Call value.
     */
    public final boolean enableCall() {
        return this.tagSettings.getBoolean("Enable_Call", true);
    }

    /**
     * @return true if CB proxy is enabled, otherwise false.
     */
    public final boolean enableCBProxy() {
        return this.tagSettings.getBoolean("enable_cb_proxy", false);
    }

    /**
     * @return the Enable_File_Request value.
     */
    public final boolean enableFileRequest() {
        return this.tagSettings.getBoolean("Enable_File_Request", true);
    }

    /**
     * @return the Enable_Form value.
     */
    public final boolean enableFormRequest() {
        return this.tagSettings.getBoolean("Enable_Form", true);
    }

    /**
     * @return true if PDF-form add-on is enabled.
     */
    public final boolean enablePDFForm() {
        return this.tagSettings.getBoolean("Enable_PDF_Form", true);
    }

    /**
     * @return true if DocuSign is enabled for org.
     */
    public final boolean enableDocuSign() {
        return this.tagSettings.getBoolean("Enable_DocuSign", false);
    }

    /**
     * @return the value of Client_Portal_Customization.
     */
    public final String getClientPortalCustomization() {
        return this.tagSettings.getStringOrDefault("Client_Portal_Customization", "");
    }

    /**
     * @return the value of Shared_Templates_IDs.
     */
    public final String getSharedTemplatesId(String appVersion) {
        // Shared_Templates_IDs is a JSON array of objects with "version" and "orgID". An exact
        // version match wins. Otherwise the highest version below appVersion is chosen.
        // Shared_Templates_ID is the fallback when the array is empty, invalid or has no match.
        // appVersion must be non-null once the array is set, because compareTo would throw and
        // only JSONException is caught.
        String sharedTemplateIds = this.tagSettings.getString("Shared_Templates_IDs");
        if (TextUtils.isEmpty(sharedTemplateIds)) {
            return this.tagSettings.getString("Shared_Templates_ID");
        }

        try {
            JSONArray ids = new JSONArray(sharedTemplateIds);
            JSONObject match = null;
            for (int i = 0; i < ids.length(); i++) {
                JSONObject obj = ids.optJSONObject(i);
                if (obj == null) {
                    continue;
                }
                String version = obj.optString("version");
                // Versions compare as plain strings, not numerically. With entries "7.1", "7.3"
                // and "8.0" and app "7.5", the result is the orgID of "7.3". However, "10.0" sorts
                // below "9.0". An entry without a version reads as "" and sorts below any
                // non-empty app version.
                int res = version.compareTo(appVersion);
                if (res == 0) { // exact version match
                    match = obj;
                    break;
                } else if (res < 0) { // less than app's version
                    if (match == null) { // current no match
                        match = obj;
                    } else { // current has match or more exactly match
                        String curVersion = match.optString("version");
                        if (version.compareTo(curVersion) > 0) { // more exactly match
                            match = obj;
                        }
                    }
                }
            }

            if (match != null) {
                return match.optString("orgID");
            } else {
                return this.tagSettings.getString("Shared_Templates_ID");
            }

        } catch (JSONException e) {
            return this.tagSettings.getString("Shared_Templates_ID");
        }
    }

    /**
     * @return the value of org-level client initiated flows.
     */
    public final String getClientInitFlows() {
        return this.tagSettings.getString("Client_Initiated_Flows");
    }

    /**
     * @return the Enable_HostPresenterChat_In_Meet value.
     */
    public final boolean enableHostPresenterChatInMeet() {
        return this.tagSettings.getBoolean("Enable_HostPresenterChat_In_Meet", true);
    }

    /**
     * @return the Enable_Jumio value.
     */
    public final boolean enableJumio() {
        return this.tagSettings.getBoolean("Enable_Jumio", false);
    }

    /**
     * @return the Enable_Other_Integration_Apps value.
     */
    public final boolean enableOtherIntegrationApps() {
        return this.tagSettings.getBoolean("Enable_Other_Integration_Apps", false);
    }

    /**
     * @return the enable show preview for links.
     */
    public final boolean enableShowPreviewsForLinks() {
        return this.tagSettings.getBoolean("Show_Previews_for_Links", true);
    }

    /**
     * @return the Enable_Presence_Status value.
     */
    public final boolean enablePresenceStatus() {
        return this.tagSettings.getBoolean("Enable_Presence_Status", true);
    }

    /**
     * @return the Enable_QRCode value.
     */
    public final boolean enableQrCode() {
        return this.tagSettings.getBoolean("Enable_QRCode", true);
    }

    /**
     * @return the Enable_Recording_Meetings value.
     */
    public final boolean enableRecordingMeetings() {
        return this.tagSettings.getBoolean("Enable_Recording_Meetings", true);
    }

    public final boolean canAnyoneStartRecording() {
        return this.tagSettings.getBoolean("enable_anyone_start_recording", false);
    }
    /**
     * @return the Enable_Secure_Token_Url value.
     */
    public final boolean enableSecureTokenUrl() {
        return this.tagSettings.getBoolean("Enable_Secure_Token_Url", true);
    }

    /**
     * @return the Enable_VCF value.
     */
    public final boolean enableVCF() {
        return this.tagSettings.getBoolean("Enable_VCF", true);
    }

    /**
     * @return the Enable_Weblink_Upload value.
     */
    public final boolean enableWeb() {
        return this.tagSettings.getBoolean("Enable_Weblink_Upload", true);
    }

    /**
     * @return the Enable_Voice_Message value.
     */
    public final boolean enableVoiceMessage() {
        return this.tagSettings.getBoolean("Enable_Voice_Message", true);
    }

    /**
     * @return the Enable_Welcome_Message value.
     */
    public final boolean enableWelcomeMessage() {
        return this.tagSettings.getBoolean("Enable_Welcome_Message", true);
    }

    /**
     * @return the Enable_Workspace_Link value, defaulting to {@link #enableShareLink()}.
     */
    public final boolean enableWorkspaceLink() {
        // When the tag is absent or not a recognised boolean, this follows the group_caps
        // share-link flag rather than a fixed default.
        return this.tagSettings.getBoolean("Enable_Workspace_Link", enableShareLink());
    }

    /**
     * @return always false.
     * @deprecated always returns false.
     */
    @Deprecated
    public final boolean enableWorkspaceShareLink() {
        return false;
    }

    /**
     * @return the B_Branding_Color value.
     */
    public final int getBrandingColor() {
        // 0 is passed as the fallback color for a missing or unparsable tag.
        return ColorUtils.parseColor(this.tagSettings.getString("B_Branding_Color"), 0);
    }

    public final int getBrandingColorDark() {
        return ColorUtils.parseColor(this.tagSettings.getString("B_Branding_Color_Dark_Mode"), 0);
    }


    /**
     * @return the OrgConfig_BrandName value.
     */
    public final String getBrandName() {
        return this.tagSettings.getString("OrgConfig_BrandName");
    }

    /**
     * @return the OrgConfig_BrandName value, or the group name if it is empty.
     */
    public final String getBrandNameOrName() {
        String b = getBrandName();
        if (TextUtils.isEmpty(b)) {
            b = getName();
        }
        return b;
    }

    /**
     * @return the section title key, "your_team" if not set.
     */
    public final String getClientPortalDirectConversationSectionTitle() {
        String key = this.tagSettings.getString("Client_Portal_Direct_Conversation_Section_title");
        if (TextUtils.isEmpty(key)) {
            return "your_team"; // default key
        }
        return key;
    }

    /**
     * @return the OrgConfig_Default_RM value.
     */
    @Deprecated
    public final String getDefaultRM() {
        return this.tagSettings.getString("OrgConfig_Default_RM");
    }

    /**
     * @return the Main_White_Rectangle_Logo value.
     */
    public final String getMainWhiteRectLogo() {
        return this.tagSettings.getString("Main_White_Rectangle_Logo");
    }

    /**
     * @return the Main_Color_Rectangle_Logo_Left value.
     */
    public final String getMainColorRectLogoLeft() {
        return this.tagSettings.getString("Main_Color_Rectangle_Logo_Left");
    }

    /**
     * @return the Main_Color_Square_Logo value.
     */
    public final String getMainColorSquareLogo() {
        return this.tagSettings.getString("Main_Color_Square_Logo");
    }

    /**
     * @return the Belrazo_Logo_Url value.
     */
    public final String getBelrazoLogoUrl() {
        return this.tagSettings.getString("Belrazo_Logo_Url");
    }

    /**
     * @return the org_domain value
     */
    public String getDomain() {
        if (TextUtils.isEmpty(domainCache.get())) {
            domainCache.set(this.getProperty("org_domain"));
        }

        return domainCache.get();
    }

    /**
     * @return the created time
     */
    public long getCreatedTime() {
        if (createdTimeCache == null) {
            createdTimeCache = this.getPropertyLongValue("created_time");
        }

        return createdTimeCache;
    }

    /**
     * @return the plan_code value
     */
    public final String getInternalPlanCode() {
        return this.getProperty("plan_code");
    }

    /**
     * @return the plan_code_local value
     */
    public final String getClientPlanCode() {
        return this.getProperty("plan_code_local");
    }

    @Nullable
    public String getColoredSquareLogoUrl() {
        final String domain = getDomain();
        final String logoUrlPath = getMainColorSquareLogo();
        if (TextUtils.isEmpty(domain) || TextUtils.isEmpty(logoUrlPath)) {
            return null;
        }

        return String.format("https://%s/%s", domain, logoUrlPath);
    }

    /**
     * @return the Session_Timeout_Interval value.
     * Values below 0 or of 50 minutes and more yield 0.
     */
    public final long getSessionTimeoutInterval() {
        // milli-second
        long interval = this.tagSettings.getLong("Session_Timeout_Interval");
        // 50 * 60 * 1000 = 3000000 ms. A missing tag reads as 0, and a negative value or one of
        // 3000000 ms or more also gives 0.
        if (interval < 0 || interval >= 50 * 60 * 1000) {
            interval = 0;
        }
        return interval;
    }

    /**
     * @return the Session_Timeout_Client value.
     * By default, it's 0. Values below 0 or of 50 minutes and more yield 0.
     */
    public final long getClientSessionTimeoutInterval() {
        // milli-second
        long interval = this.tagSettings.getLong("Session_Timeout_Client");
        // Same bounds as getSessionTimeoutInterval(): below 0 or from 3000000 ms (50 minutes) up
        // gives 0.
        if (interval < 0 || interval >= 50 * 60 * 1000) {
            interval = 0;
        }
        return interval;
    }

    /**
     * @return the OrgConfig_Customize_Link value.
     */
    public final String getCustomizeLink() {
        return this.tagSettings.getString("OrgConfig_Customize_Link");
    }

    /**
     * @return the OrgConfig_Customize_Link_Label value.
     */
    public final String getCustomizeLinkLabel() {
        return this.tagSettings.getString("OrgConfig_Customize_Link_Label");
    }

    /**
     * @return the B_Term_Set_Workspace value.
     */
    public final String getTermWorkspace() {
        return this.tagSettings.getString("B_Term_Set_Workspace");
    }

    /**
     * @return the White_Logo_Belrazo_Powerby value.
     */
    public final String getWhiteLogoBelrazoPowerby() {
        return this.tagSettings.getString("White_Logo_Belrazo_Powerby");
    }

    /**
     * By default, it's disable.
     */
    public final boolean isCustomizeLinkEnabled() {
        return this.tagSettings.getBoolean("OrgConfig_Enable_Customize_Link", false);
    }

    /**
     * @return the Enable_Idle_Alert value.
     */
    public final boolean isIdleAlertEnable() {
        return this.tagSettings.getBoolean("Enable_Idle_Alert", false);
    }

    /**
     * @return the Show_Todo value.
     */
    public final boolean showToDo() {
        return this.tagSettings.getBoolean("Show_Todo", false);
    }

    /**
     * @return the Show_Call_In_ClientPortal value.
     */
    public final boolean showCallInClientPortal() {
        return this.tagSettings.getBoolean("Show_Call_In_ClientPortal", false);
    }

    /**
     * @return the Hide_Terms_Policy value.
     */
    public final boolean hideTermsPrivacy() {
        return this.tagSettings.getBoolean("Hide_Terms_Policy", false);
    }

    /**
     * By default it's been 'false'.
     *
     * @return true if the team should be hidden from the dashboard, otherwise false.
     */
    public final boolean hideTeamInDashboard() {
        return this.tagSettings.getBoolean("hide_team_in_dashboard", false);
    }

    public final boolean isShareFileWarningEnabled() {
        return this.tagSettings.getBoolean("Enable_Share_File_Warning", false);
    }


    /**
     * Disable "Name" and "Contact Info" on the My profile page and client mobile native settings page
     *
     * @return true if is disabled.
     */
    public final boolean isDisableClientFromEditingNameAndContactInfo() {
        return this.tagSettings.getBoolean("Disable_Editing_Client_Name", false);
    }


    /**
     * Disable copy-to for both internal and client.
     *
     * @return true if copy-to is enabled (default).
     */
    public final boolean isCopyToEnabled() {
        return this.tagSettings.getBoolean("enable_copy_to", true);
    }

    /**
     * Disable E-sign for both internal and client.
     *
     * @return true if e-sign is enabled (default).
     */
    public final boolean isESignEnabled() {
        boolean e = this.tagSettings.getBoolean("enable_e-sign", true);
        return e;
    }

    /**
     * To decide if org enables file uploading for meeting chat.
     *
     * @return true, if org enables file uploading for meeting chat or false.
     */
    public final boolean isMeetingChatFileUploadEnabled() {
        return this.tagSettings.getBoolean("enable_file_upload", false);
    }

    /**
     * @return the Show_Transaction value.
     */
    public final boolean showTransaction() {
        return this.tagSettings.getBoolean("Show_Transaction", false);
    }

    /**
     * @return the Show_Binder_Email_Address value.
     */
    public final boolean showConversationEmail() {
        return this.tagSettings.getBoolean("Show_Binder_Email_Address", true);
    }

    public final boolean showConversationEmailForClient() {
        return this.tagSettings.getBoolean("Enable_Conversation_Email_Address_for_Client", true);
    }

    /**
     * @return the Enable_Client_Notification_Settings value.
     */
    public final boolean showClientNotificationSettings() {
        return this.tagSettings.getBoolean("Enable_Client_Notification_Settings",
                true);
    }

    /**
     * @return the Show_Deleted_User_Name value.
     */
    public final boolean showDeletedUserName() {
        return this.tagSettings.getBoolean("Show_Deleted_User_Name", true);
    }

    /**
     * @return the Show_Meet_Audio value.
     */
    public final boolean showMeetAudio() {
        return this.tagSettings.getBoolean("Show_Meet_Audio", true);
    }

    /**
     * @return the SHOW_MEET_LINK value
     */
    public final boolean showMeetLink() {
        return tagSettings.getBoolean("SHOW_MEET_LINK", true);
    }

    /**
     * @return the Show_Meet_Video value.
     */
    public final boolean showMeetVideo() {
        return this.tagSettings.getBoolean("Show_Meet_Video", true);
    }

    /***
     * Show_Emoji_Btn controls the Emoji entry on the chat page.
     * By default, the value should be 'true'.
     *
     * @return the value of Show_Emoji_Btn
     */
    public final boolean showEmojiBtn() {
        return this.tagSettings.getBoolean("Show_Emoji_Btn", true);
    }

    /**
     * Show information messages on the "status bar" if recording is in progress for current group.
     *
     * @return True, show messages ,Otherwise False.
     */
    public final boolean showMeetingRecordingMsg() {
        return this.tagSettings.getBoolean("Show_Meeting_Recording_Msg", false);
    }

    /**
     * Show or hide "Help & support" menu on navigation bar for client.
     *
     * @return the Show_Help_Support value.
     */
    public final boolean showHelpSupport() {
        return this.tagSettings.getBoolean("Show_Help_Support", true);
    }

    /**
     * @return the Use_New_CB value.
     */
    public final boolean useNewCB() {
        return this.tagSettings.getBoolean("Use_New_CB", false);
    }

    /**
     * When ending meet session or all attendees leave the meet session,
     * there is an option for you to save the meeting files.
     *
     * @return true if show save meeting files option otherwise is false.
     */
    public final boolean canSaveMeetingFiles() {
        return this.tagSettings.getBoolean("save_meeting_files", true);
    }

    /**
     * Show or hide password visibility button when the password edit box is shown on login screen, sign up screen and other places require the password.
     *
     * @return the Enable_Password_Show_Button value.
     */
    public final boolean isPasswordShowButtonEnabled() {
        return this.tagSettings.getBoolean("Enable_Password_Show_Button", true);
    }

    /**
     * To determine whether to enable user behavior logging.
     *
     * @return true if user behavior logging is enabled, otherwise false.
     */
    public final boolean isUserBehaviorLoggingEnabled() {
        return this.tagSettings.getBoolean("Enable_User_Behavior_Logging", true);
    }

    /**
     * UI_Enable_Schedule_Meeting tag controls the entry of scheduled meeting on mobile client app.
     * Default value is true.
     */
    public final boolean canScheduleMeetingInUI() {
        return this.tagSettings.getBoolean("UI_Enable_Schedule_Meeting", true);
    }

    /**
     * Client_Can_Access_Mobile_Web tag controls the entry of mobile web on client app.
     * Default value is false.
     */
    public final boolean canClientAccessMobileWeb() {
        return this.tagSettings.getBoolean("Client_Can_Access_Mobile_Web", false);
    }

    /**
     * Disable_Create_Collaborator_Conversation tag.
     * Default value is false.
     */
    public final boolean disableCollaboratorConversation() {
        return this.tagSettings.getBoolean("Disable_Create_Collaborator_Conversation", false);
    }

    /**
     * Enable_Magic_Code_Login tag controls the magic code login.
     * Default value is true.
     */
    public boolean isMagicCodeLoginEnabled() {
        return this.tagSettings.getBoolean("Enable_Magic_Code_Login", true);
    }

    public boolean canDeleteFileAfterFlowCompleted() {
        return this.tagSettings.getBoolean("Allow_Delete_File_After_Flow_Complete", false);
    }

    public final String getPromptLeaveMessage() {
        return this.getProperty("prompt_leave_message");
    }

    /// GroupCap methods

    /**
     * The Disable_User_Creation value.
     *
     * @return the disable_user_creation value.
     */
    public final boolean disableCreateUserCreation() {
        return this.capSettings.getBoolean("disable_user_creation", false);
    }

    /**
     * @return the enable_direct_invitation value.
     */
    public final boolean enableDirectInvitation() {
        return this.capSettings.getBoolean("enable_direct_invitation", false);
    }

    /**
     * @return the enable_phone_number_sign_up value.
     */
    public final boolean enablePhoneNumberSignUp() {
        return this.capSettings.getBoolean("enable_phone_number_sign_up", false);
    }

    /**
     * @return true If share link is enabled (default) otherwise false.
     */
    public final boolean enableShareLink() {
        return this.capSettings.getBoolean("enable_share_link", true);
    }

    /// The following settings are all from "group_caps"

    /**
     * @return the has_push_privacy value.
     */
    public final boolean enablePrivacyPush() {
        return this.capSettings.getBoolean("has_push_privacy", false);
    }

    /**
     * The group user setting hide logo
     *
     * @return true if OrgConfig need to hide the logo
     */
    public final boolean hideBelrazoLogo() {
        return this.capSettings.getBoolean("hide_belrazo_logo", false);
    }

    /**
     * Whether ignore email verification.
     *
     * @return the ignore_email_verification value.
     */
    public final boolean ignoreEmailVerification() {
        return this.capSettings.getBoolean("ignore_email_verification", false);
    }

    /**
     * Whether this org support online billing
     *
     * @return true if the org using online billing.
     */
    public final boolean isOnlineBilling() {
        return this.capSettings.getBoolean("is_online_billing", false);
    }


    /**
     * Check if the phone number sign up is primary
     *
     * @return true if phone number sign up is primary
     */
    public final boolean isPhoneNumberSignUpPrimary() {
        // True only when phone sign-up is enabled and also marked primary.
        return this.enablePhoneNumberSignUp() && primaryPhoneNumberSignUp();
    }

    /**
     * Whether the channel subscription is enabled.
     *
     * @return the enable_channel_subscription value.
     */
    public final boolean isSubscriptionEnabled() {
        return this.capSettings.getBoolean("enable_channel_subscription", false);
    }

    public final boolean primaryPhoneNumberSignUp() {
        return this.capSettings.getBoolean("primary_sign_up_phone_number", false);
    }


    /**
     * @return the enable_2fa_trust_device value.
     */
    public final boolean is2FATrustDeviceEnabled() {
        return this.capSettings.getBoolean("enable_2fa_trust_device", true);
    }

    /**
     * @return the enable_client_delete_account
     */
    public final boolean isClientDeleteAccountEnabled() {
        return capSettings.getBoolean("enable_client_delete_account", false);
    }

    /**
     * @return the has_email_privacy
     */
    public boolean hasEmailPrivacy() {
        return capSettings.getBoolean("has_email_privacy", false);
    }

    public boolean hasEnableClientInitiatedFlow() {
        return capSettings.getBoolean("enable_client_initiated_flow", false);
    }

    public final boolean canShareMeetRecord() {
        return !this.groupSettings.getBoolean("disable_meet_recording_sharing", false);
    }

    public final boolean canExposeContactInfoToClients() {
        return this.groupSettings.getBoolean("expose_contact_info_to_clients", true);
    }

    public final boolean canExposeContactInfoToInternals() {
        return this.groupSettings.getBoolean("expose_client_contact_info_to_internals", true);
    }

    public final boolean isEnabledAI() {
        return this.groupSettings.getBoolean("enable_ai", false);
    }

    public final boolean enableMeetPassword() {
        return this.groupSettings.getBoolean("enable_meet_password", false);
    }

    public String getMeetingDefaultPassword() {
        return this.groupSettings.getString("meeting_default_password");
    }

    public final boolean enableMeetAutoRecording() {
        return this.groupSettings.getBoolean("enable_meet_auto_recording", false);
    }

    public final boolean isEnableMeetAutoRecordingFiledExist() {
        // Tells an explicit false apart from an absent key, which enableMeetAutoRecording() cannot
        // do.
        return this.groupSettings.hasKey("enable_meet_auto_recording");
    }

    public final boolean isEnabledCDL() {
        return this.groupSettings.getBoolean("enable_client_distribution_list", false);
    }


    /**
     * With no SDK override (a negative value), this returns the group interval, which defaults to
     * 30 minutes. With an override and no group interval, the override is used. With both, the
     * smaller wins: an override of 600000 and a group interval of 1800000 give 600000.
     */
    public final long getContentEditInterval() {
        long orgInterval = this.getEditableInterval();
        if (sdkContentEditInterval < 0) {
            return orgInterval;
        } else {
            return !this.hasContentEditInterval() ? sdkContentEditInterval : Math.min(sdkContentEditInterval, orgInterval);
        }
    }

    public final long getUserBoardsAutoArchiveThreshold() {
        // Reads the settings JSON directly; the result is 0 when the key is absent or not a
        // number.
        return this.groupSettings.json.optLong("user_boards_auto_archive_threshold", 0L);
    }


    public final boolean hasContentEditInterval() {
        return this.getPropertyBoolValue("has_content_editable_interval");
    }

    public final boolean isPrivateMeetingEnabled() {
        return this.groupSettings.getBoolean("enable_private_meet", false);
    }

    public final boolean isEnableDigestEmail() {
        return this.groupSettings.getBoolean("enable_digest_email", false);
    }

    public final boolean isClientSelfSignUpEnabled() {
        return this.groupSettings.getBoolean("enable_client_self_signup", false);
    }


    public final boolean isContentLibraryEnable() {
        return this.groupSettings.getBoolean("enable_content_library", true);
    }

    public final boolean isActionLibraryEnabled() {
        // Uses the action-library key only when present. Otherwise it follows
        // enable_content_library, which defaults to true.
        if (groupSettings.hasKey("enable_action_library")) {
            return this.groupSettings.getBoolean("enable_action_library", true);
        }

        return isContentLibraryEnable();
    }

    public boolean useBrowserOpenJWT() {
        return this.groupSettings.getBoolean("use_browser_open_jwt", false);
    }

    public boolean enableClientGroup() {
        return this.groupSettings.getBoolean("enable_client_group", false);
    }

    public boolean hasLine() {
        return this.getPropertyBoolValue("has_line_integration");
    }

    public boolean hasWeChat() {
        return this.getPropertyBoolValue("has_wechat_integration");
    }

    public boolean hasWhatsApp() {
        return this.getPropertyBoolValue("has_whatsapp_integration");
    }

    /**
     * whatsapp_connector is a JSON string. Missing, empty or invalid JSON gives false.
     */
    public boolean isReasonToContactDisabled() {
        String whatsappConnector = this.getProperty("whatsapp_connector");
        if (!TextUtils.isEmpty(whatsappConnector)) {
            try {
                JSONObject json = new JSONObject(whatsappConnector);
                return json.optBoolean("disable_reason_to_contact", false);
            } catch (JSONException e) {
                Log.e(TAG, "isReasonToContactDisabled: {}", e.getMessage());
            }
        }
        return false;
    }

    public String getWebAppId() {
        return this.getProperty("webapp_id");
    }

    public int getGroupSubscriptionStatus() {
        return getPropertyIntValue("subscription_status");
    }

    public String getGroupSupportEmail() {
        return this.getProperty("support_email");
    }

    public String getGroupClientSupportEmail() {
        return this.getProperty("client_support_email");
    }

    @Nullable
    public String getOrgInvitationToken() {
        return this.getProperty("invitation_token");
    }

    public long getOrgInvitationTokenUpdateTime() {
        return this.getPropertyLongValue("invitation_token_last_updated_time");
    }

    /**
     * Resolves the creator id to a member name within this group. Returns "" when no creator is
     * set.
     */
    public String getOrgInvitationTokenLastActor() {
        String updater = this.getProperty("invitation_token_creator");
        String actor = "";
        if (updater != null) {
            BizGroupMember member = new BizGroupMember(super.mObjectId, updater);
            actor = member.getName();
        }
        return actor;
    }

    public final boolean hasSocialConnector() {
        return this.hasWeChat() || this.hasWhatsApp() || this.hasLine();
    }

    public final boolean isACDEnabled() {
        return this.capSettings.getBoolean("enable_acd", false);
    }

    public final boolean isSREnabled() {
        return this.capSettings.getBoolean("enable_service_request", false);
    }

    public final boolean isInboxEnabled() {
        return this.groupSettings.getBoolean("enable_inbox", false);
    }

    public final boolean hideClientDashboard() {
        return this.capSettings.getBoolean("hide_client_dashboard", false);
    }

    public final boolean enableChatWorkspace() {
        return this.capSettings.getBoolean("enable_chat_workspace", true);
    }

    public boolean isGoogleSignInEnabled() {
        return this.capSettings.getBoolean("enable_google_sign_in", false);
    }

    public boolean hasConfiguredGoogleSignIn() {
        return this.capSettings.hasKey("enable_google_sign_in");
    }

    public boolean isAppleSignInEnabled() {
        return this.capSettings.getBoolean("enable_apple_sign_in", false);
    }

    public boolean hasConfiguredAppleSignIn() {
        return this.capSettings.hasKey("enable_apple_sign_in");
    }

    public boolean isBackupUserRequiredForOOO() {
        return this.tagSettings.getBoolean("OOO_Mandate_Backup_User", false);
    }

    public final boolean hasProperties() {
        return this.getPropertyBoolValue("has_board_properties");
    }

    @NonNull
    public final String getTimeZone() {
        // Falls back to "America/Los_Angeles" when the group has no timezone. getOrgTimeZone()
        // returns the raw property instead.
        String zone = this.getProperty("timezone");
        if (TextUtils.isEmpty(zone)) {
            zone = "America/Los_Angeles";
        }
        return zone;
    }

    @NonNull
    public final String getOrgTimeZone() {
        return this.getProperty("timezone");
    }

    @Nullable
    public final String getOfficeHours() {
        return this.getProperty("office_hour");
    }

    public boolean isACDLeaveMessageDisabled() {
        return this.getPropertyBoolValue("disable_acd_leave_message");
    }

    public OrgConfig toOrgConfig() {
        OrgConfig org = new OrgConfig(getDomain(), getGroupId());
        org.setGoogleSignInEnabled(isGoogleSignInEnabled());
        org.setAppleSignInEnabled(isAppleSignInEnabled());
        org.setBrandName(getBrandNameOrName());
        return org;
    }

    /**
     * Return org_domain_integration_sequence
     *
     * @return current OrgConfig integrations sequence.
     */
    public long getDomainIntegrationSequence() {
        return super.getPropertyLongValue("org_domain_integration_sequence");
    }

    /**
     * Always returns a new list, empty when the property is missing or empty. Each role carries
     * this group's object id and one list id.
     */
    public List<CDLRole> getGroupCDLs() {
        List<String> cdlList = super.getPropertyStringArrayValue("org_distribution_list");
        if (cdlList != null && !cdlList.isEmpty()) {
            List<CDLRole> roles = new ArrayList<>();
            for (String id : cdlList) {
                CDLRole role = new CDLRole();
                role.setObjectId(this.getObjectId());
                role.setId(id);
                roles.add(role);
            }
            return roles;
        }
        return new ArrayList<>();
    }

    public boolean isGroupReminderEnabled() {
        return this.getPropertyBoolValue("is_enabled_group_reminder_settings");
    }

    public long getGroupReminderOffsetInDay() {
        return this.getPropertyLongValue("reminder_setting_offset_in_day");
    }

    public interface OnSubscribeListener {
        void onSubscribed();

        void onUpdated();

        void onError(int errorCode, String message);
    }

    /**
     * Wraps one JSON settings object. It starts empty, so every lookup returns its default until a
     * load succeeds.
     */
    private static class JsonSettings {
        protected JSONObject json;

        private JsonSettings() {
            this.json = JSONUtils.emptyJSONObject();
        }

        /**
         * An empty or unparsable string keeps the previously loaded object rather than clearing
         * it.
         */
        final void load(String jsonStr) {
            if (TextUtils.isEmpty(jsonStr))
                return;
            try {
                this.json = new JSONObject(jsonStr);
            } catch (Exception e) {
                Log.w(GroupObject.TAG, "Invalid tags[{}]", jsonStr);
            }

        }

        final void setJson(@NonNull JSONObject json) {
            this.json = json;
        }

        protected boolean getBoolean(String key, boolean defaultValue) {
            // optBoolean accepts a JSON boolean or the string "true" or "false" in any case.
            // Anything else returns the default.
            return this.json.optBoolean(key, defaultValue);
        }

        protected boolean hasKey(String key) {
            // True even when the value is JSON null or of another type.
            return json.has(key);
        }

        final String getString(String key) {
            // Returns "" for a missing key, and non-string values come back as their string form.
            return json.optString(key);

        }

        final String getStringOrDefault(String key, String defaultStr) {
            return this.json.optString(key, defaultStr);
        }

        protected long getLong(String key) {
            // Returns 0 for a missing or non-numeric value.
            return this.json.optLong(key);
        }
    }

    /**
     * Tag values are read as strings, so tag lookups use the override below instead of optBoolean.
     */
    static final class TagSettings extends JsonSettings {
        TagSettings() {
        }

        /** Tag values are strings; "1"/"true" and "0"/"false" are accepted. */
        @Override
        protected final boolean getBoolean(String key, boolean defaultValue) {
            String boolString = getString(key);
            if (TextUtils.isEmpty(boolString)) {
                return defaultValue;
            } else if ("1".equals(boolString) || "true".equalsIgnoreCase(boolString)) {
                return true;
            } else if ("0".equals(boolString) || "false".equalsIgnoreCase(boolString)) {
                return false;
            }
            // Any other text, such as "yes", also yields the default.
            return defaultValue;
        }
    }

    /**
     * Caps and group settings keep the inherited optBoolean behaviour, unlike tags.
     */
    static final class CapSettings extends JsonSettings {
        CapSettings() {
        }
    }

    static final class GroupSettings extends JsonSettings {
        GroupSettings() {
        }
    }
}
