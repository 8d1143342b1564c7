/*
 * Keeps an organization's group state: an invitation group built from a given id, a group read
 * over HTTP from a domain (cached per domain and treated as stale after 24 hours), single sign-on
 * options and a web app config. The constructor starts these fetches when the network is
 * connected, and otherwise only registers a network listener. getGroupObject picks the invitation
 * group first, then the group fetched for the default domain, then an empty placeholder, and the
 * office hours, bot and office-hour-status methods all read from that choice. Fetches for the
 * default domain are shared: while one is in flight, later callers queue in pendingCallbacks and
 * are all answered by the single result. The remaining methods send one-off SDK requests and pass
 * the result or error code to the caller's callback.
 */
package com.belrazo.core;

import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;

import com.belrazo.binder.model.entity.BotUser;
import com.belrazo.binder.model.entity.GroupObject;
import com.belrazo.binder.model.entity.MockGroupObject;
import com.belrazo.binder.model.entity.SsoOption;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.entity.WebAppConfig;
import com.belrazo.binder.model.interactor.AppConfigInteractor;
import com.belrazo.binder.model.interactor.AppConfigInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.LoginInteractorImpl;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.vo.OfficeHourConfig;
import com.belrazo.binder.model.vo.SpecialHourConfig;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.network.NetworkNotifier;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GroupManager {
    private final AppConfigInteractor appConfigInteractor;
    private final String domainUrl;
    @NonNull
    private final MxBinderSdk sdk;
    /**
     * Registered by the constructor only when it finds no connection, but release unregisters it
     * in every case.
     */
    final MEPCoreManager.OnNetworkStateChangedListener networkStateListener =
            new NetworkStateListener(this);
    /**
     * Non-null only when an invitation id was passed to the constructor or to refreshGroupObject;
     * when set, it takes priority over mockGroup in getGroupObject.
     */
    GroupObject group;
    private SsoOption ssoOption;
    private WebAppConfig appConfig;
    /**
     * True from the start of a default-domain fetch until its success or error handler runs; other
     * domains never set it.
     */
    private volatile boolean requesting = false;
    /**
     * Callbacks waiting on the one in-flight default-domain fetch; it is copied and cleared before
     * any of them runs.
     */
    private final ArrayList<Interactor.Callback<GroupObject>> pendingCallbacks =
            new ArrayList<>();

    /**
     * Last group fetched for the default domain; mockGroupTime holds elapsedRealtime at that
     * fetch, so the 24-hour age ignores wall-clock changes and still counts time spent asleep.
     */
    private volatile MockGroupObject mockGroup;
    private volatile long mockGroupTime = 0;

    private final ArrayMap<String, GroupObject> mockGroupCache = new ArrayMap<>(8);

    /**
     * Starts work at once, so the fields set below must be ready before any fetch callback can
     * read them.
     */
    GroupManager(
            @NonNull MxBinderSdk sdk,
            @NonNull String domainUrl,
            @Nullable String groupIdForInvitation) {
        Log.d("GroupManager", "GroupManager(), domainUrl={}, groupId={}",
                domainUrl, groupIdForInvitation);
        this.sdk = sdk;
        this.domainUrl = domainUrl;
        appConfigInteractor = new AppConfigInteractorImpl();

        // A null or empty id leaves group null, so getGroupObject falls back to the fetched group
        // or the placeholder.
        if (TextUtils.isEmpty(groupIdForInvitation)) {
            group = null;
        } else {
            group = new GroupObject(sdk, groupIdForInvitation, true);
        }
        // When offline nothing is fetched here; the group, SSO options and config stay unset until
        // later calls.
        if (!MEPCoreManager.getInstance().isNetworkStateConnected()) {
            MEPCoreManager.getInstance().registerNetworkStateChangedListener(networkStateListener);
        } else {
            if (group != null) {
                // The config is read with the invitation group's web app id as soon as that group
                // exists.
                retrieveAppConfig(group.getWebAppId(), null);
            }
            // mockGroup is still null, so isMockGroupExpired is false and the cache is read first,
            // but the cache is new and empty, so this always goes on to the network.
            retrieveMockGroup(new Interactor.Callback<GroupObject>() {
                @Override
                public void onCompleted(GroupObject obj) {
                    // The config is fetched for the domain group only when there is no invitation
                    // group, so exactly one config request starts from the constructor.
                    if (group == null) {
                        retrieveAppConfig(obj.getWebAppId(), null);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e("GroupManager", "retrieveMockGroup errorCode={},message={}",
                            errorCode, message);
                }
            });
            // With a null callback the result is only stored in ssoOption.
            retrieveSsoOptions(null);
        }
    }

    /**
     * POSTs to domain + "/group" and expects a JSON body shaped {"object":{"group":{...}}}. Each
     * missing level is reported as error -1. Null content from sendHttpRequest also fails inside
     * the try and is reported as "body is not JSON".
     */
    private void fetchMockGroup(@NonNull final String domain,
                                @NonNull final Interactor.Callback<MockGroupObject> callback) {
        final String api = domain + "/group";
        sendHttpRequest(api, new Interactor.Callback<String>() {
            @Override
            public void onCompleted(String content) {
                try {
                    JSONObject json = new JSONObject(content);
                    JSONObject object = json.optJSONObject("object");
                    if (object == null) {
                        callback.onError(-1, "object field not found");
                        return;
                    }
                    object = object.optJSONObject("group");
                    if (object == null) {
                        callback.onError(-1, "group field not found");
                        return;
                    }
                    callback.onCompleted(new MockGroupObject(sdk, domain, object));
                    Log.d("GroupManager", "retrieveGroup({}), data received.", domain);
                } catch (Exception e) {
                    callback.onError(-1, "body is not JSON");
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                callback.onError(errorCode, message);
            }
        });
    }

    private boolean isMockGroupExpired() {
        // False whenever there is no group yet. Otherwise the limit is 24 * 3600 * 1000 =
        // 86,400,000 ms, so a group fetched 86,400,001 ms ago is expired.
        return mockGroup != null && SystemClock.elapsedRealtime() - mockGroupTime >= 24 * 3600 * 1000L;
    }

    /**
     * Wraps the URL in a SEND_HTTP_REQUEST addressed to the current org id, with a fixed read
     * payload, and returns the response's "content" string to the callback.
     */
    private void sendHttpRequest(@NonNull String api,
                                 @NonNull final Interactor.Callback<String> callback) {
        JsonRequest req = new JsonRequest("SEND_HTTP_REQUEST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(MyProfileInteractorImpl.getInstance().getOrgId());
        req.addDataItem("method", "POST");
        req.addDataItem("url", api);
        req.addDataItem("payload", "{\"type\":\"GROUP_REQUEST_READ\"}");

        Log.d("GroupManager", "sendHttpRequest: req={}", req);
        sdk.sendRequest(req, (response, requestId) -> {
            Log.d("GroupManager", "sendHttpRequest: resp received");
            if (response.isRequestSuccess()) {
                String content = null;
                JsonResponseData data = response.getDatas();
                // A successful response without data still completes, with content left null.
                if (data != null) {
                    content = data.stringValueWithKey("content");
                }
                callback.onCompleted(content);
            } else {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        });
    }

    public boolean hasValidGroup() {
        // An expired group still counts as valid here; only getGroupObject triggers its refresh.
        return group != null || mockGroup != null;
    }

    public boolean hasValidSsoOption() {
        return ssoOption != null;
    }

    public void retrieveMockGroup(Interactor.Callback<GroupObject> callback) {
        // Uses the cache unless the default group is older than 24 hours, in which case it goes
        // straight to the network.
        retrieveMockGroup(domainUrl, !isMockGroupExpired(), callback);
    }

    /**
     * Passes readCacheFirst as false, so a cached entry is ignored and a fresh fetch replaces it.
     */
    public void refreshMockGroup(Interactor.Callback<GroupObject> callback) {
        retrieveMockGroup(domainUrl, false, callback);
    }

    public void refreshMockGroup(String domain, Interactor.Callback<GroupObject> callback) {
        retrieveMockGroup(domain, false, callback);
    }

    public void retrieveSsoOptions(Interactor.Callback<SsoOption> callback) {

        // Only a success is kept, so after an error the next call retries; when cached, the
        // callback runs synchronously before this method returns.
        if (ssoOption != null) {
            if (callback != null) {
                callback.onCompleted(ssoOption);
            }
            return;
        }
        LoginInteractorImpl loginInteractor = new LoginInteractorImpl();
        loginInteractor.retrieveSsoOptions(new Interactor.Callback<SsoOption>() {
            @Override
            public void onCompleted(SsoOption obj) {
                ssoOption = obj;
                if (callback != null) {
                    callback.onCompleted(obj);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (callback != null) {
                    callback.onError(errorCode, message);
                }
            }
        });
    }

    /**
     * Calls are not merged: each one sends its own fetch, and whichever succeeds last sets
     * appConfig.
     */
    public void retrieveAppConfig(String webAppId, Interactor.Callback<WebAppConfig> callback) {
        Log.d("GroupManager", "retrieveAppConfig(), webAppId={}", webAppId);
        appConfigInteractor.fetchAppConfig(webAppId, new Interactor.Callback<WebAppConfig>() {
            @Override
            public void onCompleted(WebAppConfig obj) {
                Log.d("GroupManager", "retrieveAppConfig() onCompleted, config={}", obj);
                appConfig = obj;
                if (callback != null) {
                    callback.onCompleted(obj);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e("GroupManager", "retrieveAppConfig() onError, errorCode={}, message={}",
                        errorCode, message);
                if (callback != null) {
                    callback.onError(errorCode, message);
                }
            }
        });
    }

    public List<OfficeHourConfig> getOfficeHours() {
        // The office hours come from whichever group getGroupObject returns, so an empty
        // placeholder yields an empty list.
        String officeHours = getGroupObject().getOfficeHours();
        if (!TextUtils.isEmpty(officeHours)) {
            try {
                JSONObject json = new JSONObject(officeHours);
                // One entry per element of "weekdays". For example,
                // {"weekdays":[{"day_of_week":"1","is_close":true}]} gives one closed config with
                // empty start and end times.
                ArrayList<OfficeHourConfig> results = new ArrayList<>(7);
                JSONArray weekDays = json.optJSONArray("weekdays");
                Log.d("GroupManager", "getOfficeHours: weekDays={}", weekDays);
                if (weekDays != null) {
                    for (int i = 0; i < weekDays.length(); i++) {
                        JSONObject obj = weekDays.optJSONObject(i);
                        OfficeHourConfig config = new OfficeHourConfig();
                        config.setDayOfWeek(obj.optString("day_of_week"));
                        config.setClosed(obj.optBoolean("is_close"));
                        config.setStartTime(obj.optString("start_time"));
                        config.setEndTime(obj.optString("end_time"));
                        results.add(config);
                    }
                    return results;
                }
            } catch (JSONException e) {
                Log.w("GroupManager", "", e);
            }
        }
        // Reached for an empty string, for a missing "weekdays" array and after a JSON parse
        // error.
        return Collections.emptyList();
    }

    public List<SpecialHourConfig> getSpecialHours() {
        // Reads the same office-hours JSON as getOfficeHours, but from its "special_days" array.
        String officeHours = getGroupObject().getOfficeHours();
        if (!TextUtils.isEmpty(officeHours)) {
            try {
                JSONObject json = new JSONObject(officeHours);
                ArrayList<SpecialHourConfig> results = new ArrayList<>(7);
                JSONArray specialDays = json.optJSONArray("special_days");
                Log.d("GroupManager", "getSpecialHours: specialDays={}", specialDays);
                if (specialDays != null) {
                    for (int i = 0; i < specialDays.length(); i++) {
                        JSONObject obj = specialDays.optJSONObject(i);
                        // entries whose date is "0" are skipped
                        String date = obj.optString("date");
                        // For example, entries with dates "0" and "1225" give a one-element list
                        // holding only the "1225" entry.
                        if (!"0".equals(date)) {
                            SpecialHourConfig config = new SpecialHourConfig();
                            config.setDayOfYear(date);
                            config.setClosed(obj.optBoolean("is_close"));
                            config.setStartTime(obj.optString("start_time"));
                            config.setEndTime(obj.optString("end_time"));
                            results.add(config);
                        }
                    }
                    return results;
                }
            } catch (JSONException e) {
                Log.w("GroupManager", "", e);
            }
        }
        // Reached for an empty string, for a missing "special_days" array and after a JSON parse
        // error.
        return Collections.emptyList();
    }

    /**
     * Returns a list that is still empty when the method returns; it fills in only when the
     * response arrives. The callback gets a separate list holding the same BotUser objects.
     */
    public List<BotUser> fetchBots(Interactor.Callback<List<BotUser>> callback) {
        final ArrayList<BotUser> results = new ArrayList<>();

        // build request
        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());

        // With no group, this id is the placeholder's empty id, and the request is still sent.
        final String groupId = getGroupObject().getGroupId();
        request.setObjectId(groupId);
        request.addDataItem("property", "group_bot_users");

        Log.d("GroupManager", "fetchBots: req={}", request);
        sdk.sendRequest(request, (response, requestId) -> {
            Log.d("GroupManager", "fetchBots: response={}", response);
            if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                List<BotUser> bots = new ArrayList<>();
                JsonResponseData responseData = response.getDatas();
                List<JsonResponseData> datas = responseData != null
                        ? responseData.datasWithKey("group_bot_users") : null;
                if (datas != null) {
                    for (JsonResponseData data : datas) {
                        String botId = data.stringValueWithKey("id");
                        BotUser bot = new BotUser(groupId, botId);
                        bots.add(bot);
                        results.add(bot);
                    }
                }
                if (callback != null) {
                    callback.onCompleted(bots);
                }
            } else {
                if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
        return results;
    }

    /**
     * Reports the group's office-hour status as an int parsed from the response's "status" string.
     */
    public void readOfficeHourStatus(Interactor.Callback<Integer> callback) {
        Log.d("GroupManager", "readOfficeHourStatus: ");

        // build request
        JsonRequest request = new JsonRequest("READ_OFFICE_HOUR");
        request.setRequestId(UUID.randomUUID().toString());

        final String groupId = getGroupObject().getGroupId();
        request.setObjectId(groupId);

        Log.d("GroupManager", "readOfficeHourStatus: req={}", request);
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                Log.d("GroupManager", "readOfficeHourStatus(), response={}", response.toString());
                if (response.isRequestSuccess()) {
                    int status = 0;
                    JsonResponseData data = response.getDatas();
                    if (data != null) {
                        try {
                            // Integer.valueOf throws NumberFormatException for null as well as for
                            // non-numeric text, so a missing or bad "status" leaves the result at
                            // 0.
                            status = Integer.valueOf(data.stringValueWithKey("status"));
                        } catch (NumberFormatException e) {
                            Log.w("GroupManager", "", e);
                        }
                    }
                    if (callback != null) {
                        callback.onCompleted(status);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Never returns null. An expired domain group is still returned as it is, while a background
     * refresh starts with no callback.
     */
    @NonNull
    public GroupObject getGroupObject() {
        if (group != null) {
            return group;
        } else if (mockGroup != null) {
            if (isMockGroupExpired()) {
                // With readCacheFirst false and a null callback, nothing is queued, but the
                // default-domain fetch still runs and updates mockGroup and mockGroupTime.
                retrieveMockGroup(domainUrl, false, null);
            }
            return mockGroup;
        } else {
            // The placeholder is a new object on each call, and nothing stores it.
            return new GroupObject(sdk, "");
        }
    }

    public void retrieveMockGroup(@NonNull String domainName,
                                  @Nullable final Interactor.Callback<GroupObject> callback) {
        // This overload always tries the cache first, so a null callback makes it return without
        // fetching.
        retrieveMockGroup(domainName, true, callback);
    }

    public void retrieveMockGroup(@NonNull String domainName,
                                  boolean readCacheFirst,
                                  @Nullable final Interactor.Callback<GroupObject> callback) {

        if (!TextUtils.isEmpty(domainName) && !domainName.startsWith("http")) {
            domainName = "https://" + domainName;
        }
        // Error code 3000 here also covers a null domain.
        if (TextUtils.isEmpty(domainName)) {
            if (callback != null) {
                callback.onError(3000, "Domain url is null");
            }
            return;
        }

        if (readCacheFirst) {
            // A cache-first call without a callback returns here and starts no fetch.
            if (callback == null) {
                return;
            }
            final GroupObject group = mockGroupCache.get(domainName);
            if (group != null) {
                Log.d("GroupManager", "retrieveGroup, use cache instead");
                callback.onCompleted(group);
                return;
            }
        }
        // Offline requests fail with 3000 before being queued, so requesting and pendingCallbacks
        // are left untouched.
        if (MxBinderSdk.NetworkType.NONE == NetworkNotifier.getInstance().getNetworkType()) {
            Log.d("GroupManager", "retrieveGroup, network disconnected: aborted");
            if (callback != null) {
                callback.onError(3000, "network disconnected");
            }
            return;
        }
        // requests for the default domain are shared by all pending callbacks
        final boolean isDefault = domainName.equals(domainUrl)
                || domainName.equals("https://" + domainUrl);
        if (isDefault) {
            if (callback != null) {
                pendingCallbacks.add(callback);
            }
            // Later callers only queue their callback; the fetch already running answers them all.
            if (requesting) {
                Log.d("GroupManager", "retrieveGroup, already requesting {}", pendingCallbacks.size());
                return;
            }
            requesting = true;
        }
        Log.d("GroupManager", "retrieveGroup, domain={}", domainName);
        final String requestDomain = domainName;
        fetchMockGroup(domainName, new Interactor.Callback<MockGroupObject>() {
            @Override
            public void onCompleted(MockGroupObject obj) {
                // Stored under the normalized domain that was requested, so later cache-first
                // calls for that domain skip the network.
                mockGroupCache.put(requestDomain, obj);
                if (isDefault) {
                    mockGroup = obj;
                    mockGroupTime = SystemClock.elapsedRealtime();
                    // The list is copied and cleared, and requesting is reset, before any callback
                    // runs, so a callback that starts a new fetch queues into a fresh list instead
                    // of this one.
                    List<Interactor.Callback<GroupObject>> list = new ArrayList<>(pendingCallbacks);
                    pendingCallbacks.clear();
                    requesting = false;
                    for (Interactor.Callback<GroupObject> cb : list) {
                        cb.onCompleted(obj);
                    }
                } else if (callback != null) {
                    // Groups for other domains go only to the cache and this caller, and leave
                    // mockGroup unchanged.
                    callback.onCompleted(obj);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                // On failure every queued caller gets the same error, and mockGroup keeps its
                // previous value.
                if (isDefault) {
                    List<Interactor.Callback<GroupObject>> list = new ArrayList<>(pendingCallbacks);
                    pendingCallbacks.clear();
                    requesting = false;
                    for (Interactor.Callback<GroupObject> cb : list) {
                        cb.onError(errorCode, message);
                    }
                } else if (callback != null) {
                    callback.onError(errorCode, message);
                }
            }
        });
    }

    /**
     * Passes the raw, unnormalized default domain to the server lookup.
     */
    public void getGroupObjectWithDefaultDomain(final Interactor.Callback<GroupObject> callback) {
        getGroupObjectWithDomain(domainUrl, callback);
    }

    /**
     * The parameter hides the field of the same name. The group found is passed to the callback
     * but not stored in group, mockGroup or the cache.
     */
    public void getGroupObjectWithDomain(String domainUrl,
                                         final Interactor.Callback<GroupObject> callback) {
        Log.d("GroupManager", "getGroupObject(), domain={}", domainUrl);

        // build request
        JsonRequest req = new JsonRequest("READ_ORG_BY_DOMAIN");
        req.setRequestId(UUID.randomUUID().toString());
        // An empty domain leaves out the "domain" item and still sends the request.
        if (!TextUtils.isEmpty(domainUrl)) {
            req.addDataItem("domain", domainUrl);
        }
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                Log.d("GroupManager", "getGroupObject(), response={}", response.toString());
                if (response.isRequestSuccess()) {
                    JsonResponseData data = response.getDatas();
                    if (data != null) {
                        String groupId = data.stringValueWithKey("org_id");
                        GroupObject group = new GroupObject(sdk, groupId);
                        if (callback != null) {
                            callback.onCompleted(group);
                        }
                    } else {
                        if (callback != null) {
                            // A success without data completes with a group whose id is empty.
                            callback.onCompleted(new GroupObject(sdk, ""));
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Sends the same READ_ORG_BY_DOMAIN lookup but ignores its data, reporting only success or the
     * error code.
     */
    public void checkDomain(String domain, final Interactor.Callback<Void> callback) {
        Log.d("GroupManager", "getGroupObject(), domain={}", domain);
        // build request
        JsonRequest req = new JsonRequest("READ_ORG_BY_DOMAIN");
        req.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(domain)) {
            req.addDataItem("domain", domain);
        }
        sdk.sendRequest(req, (response, requestId) -> {
            Log.d("GroupManager", "getGroupObject(), response={}", response.toString());
            if (response.isRequestSuccess()) {
                if (callback != null) {
                    callback.onCompleted(null);
                }
            } else {
                if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    /**
     * Addressed to the current org id. Empty email or phone values are left out, while both off
     * flags are always sent.
     */
    public void updateUserEmailOrPhoneNum(UserObject user, String emailAddress, boolean isEmailOff,
                                          String phoneNumber, boolean isSmsOff, final Interactor.Callback<Void> callback) {
        // build request
        JsonRequest req = new JsonRequest("UPDATE_MEMBER_EMAIL_PHONE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(MyProfileInteractorImpl.getInstance().getOrgId());
        req.addDataItem("user_id", user.getUserId());
        if (!TextUtils.isEmpty(emailAddress)) {
            req.addDataItem("email", emailAddress);
        }
        req.addDataItem("email_off", isEmailOff);
        if (!TextUtils.isEmpty(phoneNumber)) {
            req.addDataItem("phone_number", phoneNumber);
        }
        req.addDataItem("sms_off", isSmsOff);
        Log.d("GroupManager", "updateUserEmailOrPhoneNum: req={}", req);
        sdk.sendRequest(req, (response, requestId) -> {
            Log.d("GroupManager", "updateUserEmailOrPhoneNum: response={}", response);
            if (response.isRequestSuccess()) {
                if (callback != null) {
                    callback.onCompleted(null);
                }
            } else {
                if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    public SsoOption getSsoOption() {
        if (ssoOption != null) {
            return ssoOption;
        }
        // A new default SsoOption is made on each call while none is cached, and it is not stored.
        return new SsoOption();
    }

    @NonNull
    public WebAppConfig getAppConfig() {
        // Never null; until a fetch succeeds, each call returns a new placeholder config.
        return appConfig != null ? appConfig : new WebAppConfig("", "", "", true);
    }

    public void refreshGroupObject(String groupIdForInvitation) {
        // Only fills an empty slot, so an invitation group that already exists is kept even when a
        // different id is passed.
        if (!TextUtils.isEmpty(groupIdForInvitation) && group == null) {
            group = new GroupObject(sdk, groupIdForInvitation, true);
        }
    }

    /**
     * Cleans up only the invitation group; the domain groups, the cache and the SSO and config
     * values are kept.
     */
    void release() {
        MEPCoreManager.getInstance().unregisterNetworkStateChangedListener(networkStateListener);
        if (group != null) {
            group.cleanup();
            group = null;
        }
    }
}
