/*
 * Declares what the app layer calls on the binder core. It covers lifecycle (init, cleanup),
 * one-off requests answered through OnResponseListener, long-lived subscriptions whose first
 * result comes through onExecute and later pushes through onResponse, and synchronous reads of
 * values the core holds by object, item and key. Nested listener interfaces carry user,
 * connection, notification, storage and org events back, and the nested enums name the states and
 * error kinds those events report.
 */
package com.belrazo.isdk;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.isdk.core.IcalParser;
import com.belrazo.isdk.core.MxBinderSDKDB;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;

import java.util.ArrayList;

/**
 * The binder SDK: sends JSON requests to the core and reads the properties it holds.
 */
public interface MxBinderSdk {

    void init(Context context, BinderSdkConfig config);

    void cleanup();

    void initWithAnonymousUserId(@Nullable String userId);

    boolean isAnonymousUser();

    void reconnectWithProxy(BinderSdkProxyConfig config);

    void changeLanguage(String language);

    /**
     * Event, user-state and connection-state listeners come in add/remove pairs and are removed by
     * passing the same instance; the set* listeners below have no remove counterpart.
     */
    void addEventListener(OnEventsListener l);

    void removeEventListener(OnEventsListener l);

    void addUserStateListener(OnUserStateListener l);

    void removeUserStateListener(OnUserStateListener l);

    void addConnectionStateListener(OnConnectionStateListener l);

    void removeConnectionStateListener(OnConnectionStateListener l);

    void setOnNotificationListener(OnNotificationListener l);

    void setOnStorageUsageListener(OnStorageUsageListener listener);

    void setOnUserOrgStateListener(OnUserOrgStateListener l);

    void setOnClearSortOrderListener(OnClearSortOrderListener listener);

    void setIcalParserImpl(IcalParser icalParser);

    void setMxBinderSdbDbImpl(MxBinderSDKDB db);

    String getResourceTempFolder();

    void uploadCrashReport(String filePath);

    /**
     * The short form takes only a token and an extra string, the five-argument form adds vendor,
     * vendor extra and package name with a response listener, and the WithAccount form also names
     * the account.
     */
    void updateDeviceToken(@NonNull String token, @Nullable String extra);

    void updateDeviceToken(@NonNull String token, @Nullable String vendor, @Nullable String vendorExtra, @Nullable String packageName, OnResponseListener listener);

    void updateDeviceTokenWithAccount(@NonNull String accountId, @NonNull String token, @Nullable String vendor, @Nullable String vendorExtra, @Nullable String packageName, OnResponseListener listener);

    void statisticUserEnterForground();

    void setAppBackground();

    void saveCacheToDisk();

    /**
     * Requests are cancelled by the request id that OnResponseListener also receives.
     */
    void cancelRequest(String requestId);

    /**
     * sendRequest and sendBytesRequest share one signature: a JsonRequest in, a JsonResponse
     * returned, and a listener that gets the response with its request id.
     */
    JsonResponse sendRequest(JsonRequest request, OnResponseListener listener);

    JsonResponse sendBytesRequest(JsonRequest request, OnResponseListener listener);

    /**
     * Long requests take no listener and are unregistered by passing the same JsonRequest.
     */
    void sendLongRequest(JsonRequest request);

    void unregisterLongRequest(JsonRequest request);

    /**
     * Subscription listeners are keyed by request id, so unregistering needs only that id.
     */
    void registerSubscribeListener(String requestId, OnSubscribeListener listener);

    void unregisterSubscribeListener(String requestId);

    /**
     * Each property getter addresses a value by object id, item id and key, and the getter chosen
     * sets the returned type.
     */
    boolean getPropertyBoolValue(String objectId, String itemId, String key);

    String getPropertyStringValue(String objectId, String itemId, String key);

    long getPropertyLongValue(String objectId, String itemId, String key);

    int getPropertyIntValue(String objectId, String itemId, String key);

    ArrayList<String> getPropertyStringArrayValue(String objectId, String itemId, String key);

    /**
     * Per-group flag, read and written by group id.
     */
    boolean isSendNotificationOff(String groupId);

    void setSendNotificationOff(String groupId, boolean off);

    String getUserId();

    UserState getUserState();

    ConnectionState getConnectionState();

    boolean isNetworkAvailable();

    boolean isLoggedIn();

    interface OnResponseListener {
        void onResponse(JsonResponse response, String requestId);
    }

    /**
     * onExecute gets the synchronous first result of a subscription, onResponse the later pushes.
     */
    interface OnSubscribeListener extends OnResponseListener {
        void onExecute(JsonResponse response, String requestId);
    }

    interface OnEventsListener {
    }

    interface OnUserStateListener {
        void onUserStateChanged(UserState state, int detailCode);
    }

    interface OnConnectionStateListener {
        void onConnectionStateChanged(ConnectionState state, ConnectionErrorReason reason, ConnectionErrorType type);
    }

    interface OnClearSortOrderListener {
        void onClearSortOrder(String userId);
    }

    interface OnNotificationListener {
        void onNotification(Bundle payload);
    }

    interface OnStorageUsageListener {
        void onResourceUploadExceedSizeLimitation(int detailCode, String message);

        void onResourceUploadExceedMonthlyLimitation(Bundle info);
    }

    interface OnUserOrgStateListener {
        void onUserOrgStateChanged(String orgId, String orgName);
    }

    enum UserState {
        NONE, ONLINE, OFFLINE
    }

    enum ConnectionState {
        NONE, CONNECTED, DISCONNECTED, RECONNECTING
    }

    enum ConnectionErrorReason {
        NONE, PROXY_DENIED, PROXY_FAILED, PROXY_PASSWD, OTHER
    }

    enum ConnectionErrorType {
        NONE, ERROR_TYPE_APPLICATION, ERROR_TYPE_NETWORK, ERROR_TYPE_PROXY, ERROR_TYPE_SYSTEM, ERROR_TYPE_PROTOBUF
    }

    /**
     * The code is sent to the core as its reachability status.
     */
    enum NetworkType {
        /**
         * Each constant carries a fixed code (NONE 0, WIFI 1, WAN 2) that getCode returns, so the
         * value does not depend on declaration order.
         */
        NONE(0), WIFI(1), WAN(2);

        private final int code;

        NetworkType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
