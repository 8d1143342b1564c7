/*
 * Wraps a native request core behind a Java facade that sends JSON requests, keeps live session
 * state and passes updates to registered listeners. One-shot requests go through doSendRequest,
 * which registers a per-request callback with the core, sends synchronously and reports the final
 * response from whichever path delivers it. Long-lived subscriptions (connection, user, org,
 * storage, push notification) are sent by sendLongRequest with this object as the core listener,
 * and onResponse routes each callback to the OnSubscribeListener stored under its request id. init
 * must run before most calls do anything, and cleanup unsubscribes and discards the core;
 * setIcalParserImpl and setMxBinderSdbDbImpl can be called before init because their values are
 * stored and passed to the core when init creates it.
 */
package com.belrazo.isdk.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.isdk.BinderSdkConfig;
import com.belrazo.isdk.BinderSdkProxyConfig;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.core.IcalParser;
import com.belrazo.isdk.core.MxBinderSDKDB;
import com.belrazo.isdk.core.MxBinderSdkCore;
import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.isdk.network.NetworkNotifier;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.isdk.util.NetUtil;
import com.belrazo.isdk.util.NetUtil.NetState;
import com.belrazo.mxtracer.MXTracer;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

/**
 * Acts as the SDK, as the core's response listener for every subscription, and as an Observer of
 * NetworkNotifier; its fields carry the state that the subscription callbacks write and the
 * getters and listeners read.
 */
public class MxBinderSdkImpl implements MxBinderSdk, MxBinderSdkCore.OnCoreResponseListener, Observer {
    /**
     * Used as the per-user folder name in getResourceTempFolder when no user id is known.
     */
    public static final String ANONYMOUS_USER = "anonymous";

    /**
     * Null before init and after cleanup; while it is null, most methods log, do nothing or return
     * a default value instead of failing.
     */
    private MxBinderSdkCore core;

    /**
     * Set from the config in init and changed by initWithAnonymousUserId; while true, user-state
     * responses are ignored and addUserStateListener skips its immediate callback.
     */
    private boolean anonymousEnabled;
    /**
     * Null until subscribeUserState first runs, which sets NONE if no response has set it yet;
     * cleanup resets it to NONE.
     */
    private UserState userState;
    /**
     * Written by user-state responses (cleared on USER_STATE_NONE) and by initWithAnonymousUserId;
     * cleanup leaves it unchanged.
     */
    private String userId;
    private ConnectionState connectionState;
    private ConnectionErrorReason connectionErrorReason;
    private ConnectionErrorType connectionErrorType;
    /**
     * Detail code from the last user-state response that was not offline; a change in it alone is
     * enough to notify user-state listeners. Reset to 0 by cleanup.
     */
    private int lastDetailCode;
    /**
     * Defaults to WIFI, so isNetworkAvailable returns true until updateNetworkType first runs in
     * init.
     */
    private NetworkType networkType;

    private ArrayList<OnEventsListener> eventsListeners;
    private ArrayList<OnUserStateListener> userStateListeners;
    private ArrayList<OnConnectionStateListener> connectionStateListeners;
    private OnClearSortOrderListener clearSortOrderListener;

    /**
     * Subscription callbacks keyed by request id; onResponse and sendLongRequest look them up
     * here. The first listener registered for an id is kept.
     */
    private HashMap<String, OnSubscribeListener> subscribeListeners;

    /**
     * Each of these ids is a fresh UUID per subscription; an empty or null id tells the matching
     * unsubscribe method that nothing is subscribed.
     */
    private String userStateRequestId;
    private String connectionStateRequestId;
    private String groupStateRequestId;
    private String notificationRequestId;
    private String storageRequestId;

    private OnNotificationListener notificationListener;
    private OnStorageUsageListener storageUsageListener;
    private OnUserOrgStateListener userOrgStateListener;

    /**
     * Per-group flag held only in memory; a group with no entry reads as false, and cleanup
     * empties the map.
     */
    private Map<String, Boolean> sendNotificationOffMap;
    private Context context;
    private String cachePath;

    /**
     * Set at the very end of init and cleared by cleanup; initWithAnonymousUserId and cleanup
     * return early while it is false.
     */
    private boolean initialized;

    private IcalParser icalParser;
    private MxBinderSDKDB dbImpl;

    static {
        // Runs once when the class is loaded, so the tracer is set up and both native libraries
        // are loaded before any instance can reach the core; a failed load makes class
        // initialization fail.
        MXTracer.init();
        System.loadLibrary("mxtp");
        System.loadLibrary("mxisdkcore");
    }

    /**
     * Removes only the core-side listener; the subscribeListeners entry goes when cleanup clears
     * the map.
     */
    private void unsubscribeConnectionState() {
        Log.d("MxBinderSdk_JAVA_JNI", "unsubscribeConnectionState: ");
        if (core != null && !TextUtils.isEmpty(connectionStateRequestId)) {
            core.unregisterOnResponseListener(connectionStateRequestId);
        }
    }

    /**
     * Also drops userStateRequestId, so a second call does nothing.
     */
    private void unsubscribeUserState() {
        Log.d("MxBinderSdk_JAVA_JNI", "unsubscribeUserState: mUserStateRequestId={}", userStateRequestId);
        if (core != null && !TextUtils.isEmpty(userStateRequestId)) {
            core.unregisterOnResponseListener(userStateRequestId);
            userStateRequestId = null;
        }
    }

    /**
     * When true, every method that calls checkMainThread throws if called from another thread;
     * when false, no thread check is made.
     */
    public static boolean forceRunOnMainThread = false;

    /**
     * Registers a per-request callback, records the request with FileUploadingMgr, then sends
     * synchronously. A done response from either the synchronous result or a later callback
     * unregisters the callback, notifies the listener and untracks the request. Pending responses
     * reach the listener only when the request asks for progress. Returns null without a core;
     * otherwise the synchronous response, whatever its state.
     */
    private JsonResponse doSendRequest(final JsonRequest request, final OnResponseListener listener, boolean bytes) {
        checkMainThread();
        if (this.core == null) {
            Log.e("MxBinderSdk_JAVA_JNI", "sendRequest->Invalid SDK!");
            return null;
        }

        Log.d("MxBinderSdk_JAVA_JNI", "sendRequest: request={}", request);

        // Listen the response callback
        this.core.registerOnResponseListener(request.getRequestId(), (responseText, requestId) -> {
            Log.d("MxBinderSdk_JAVA_JNI", "sendRequest: response={}", responseText);

            JsonResponse response = new JsonResponse(responseText);
            // Unregistering on the done response means callbacks that come later for this id are
            // no longer delivered to this callback.
            if (response.isRequestDone()) {
                core.unregisterOnResponseListener(requestId);
                if (null != listener) {
                    listener.onResponse(response, requestId);
                }
                FileUploadingMgr.INSTANCE.removeByRequestId(requestId);
            } else if (response.isRequestPending()) {
                // notify request is running if need
                if (listener != null && request.isReportProgress()) {
                    listener.onResponse(response, request.getRequestId());
                }
            }
        });

        // Track as file uploading request
        FileUploadingMgr.INSTANCE.put(request);

        MxBinderSdkCore.CoreRequestResult result = this.core.sendRequest(request, bytes);
        // Combines the core's return code with its response text, so an immediate failure also
        // reads as a done response.
        JsonResponse response = new JsonResponse(result.getCode().getValue(), result.getResponse());
        if (response.isRequestDone()) {
            core.unregisterOnResponseListener(request.getRequestId());
            if (null != listener) {
                listener.onResponse(response, request.getRequestId());
            }
            FileUploadingMgr.INSTANCE.removeByRequestId(request.getRequestId());
        } else if (response.isRequestPending()) {
            // notify request is running if need
            if (listener != null && request.isReportProgress()) {
                listener.onResponse(response, request.getRequestId());
            }
        }
        return response;
    }

    /**
     * Subscribes with a new UUID and keeps the id for unsubscribeUserState; the callback turns
     * state strings into UserState values and notifies only on change.
     */
    private void subscribeUserState() {
        Log.d("MxBinderSdk_JAVA_JNI", "subscribeUserState:");
        JsonRequest req = new JsonRequest("SUBSCRIBE_USER_STATE");
        this.userStateRequestId = UUID.randomUUID().toString();
        req.setRequestId(this.userStateRequestId);
        req.setSubscribe(true);
        this.registerSubscribeListener(this.userStateRequestId, new OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String requestId) {

            }

            public void onResponse(JsonResponse response, String requestId) {
                final String strUserState = response.getDatas().stringValueWithKey("state");
                Log.d("MxBinderSdk_JAVA_JNI", "subscribeUserState: strUserState={}", strUserState);

                if (anonymousEnabled) {
                    Log.d("MxBinderSdk_JAVA_JNI", "subscribeUserState: ignore it for anonymous");
                    return;
                }

                // Starts at NONE, so any unrecognised state string also counts as NONE.
                UserState userState = UserState.NONE;
                JsonResponseData datas = response.getDatas();
                boolean detailCodeChanged = false;
                // Offline responses never update lastDetailCode. Example: after lastDetailCode 0,
                // an ONLINE response with detail_code 3 sets it to 3 and marks it changed, so
                // listeners are notified even if the state was already ONLINE.
                if (false == "USER_STATE_OFFLINE".equals(strUserState)) {
                    if (datas.hasKey("detail_code")) {
                        int detailCode = datas.intValueWithKey("detail_code");
                        if (detailCode != MxBinderSdkImpl.this.lastDetailCode) {
                            detailCodeChanged = true;
                            MxBinderSdkImpl.this.lastDetailCode = detailCode;
                        }
                    }
                }

                if ("USER_STATE_ONLINE".equals(strUserState)) {
                    userState = UserState.ONLINE;
                    userId = datas.stringValueWithKey("user_id");
                } else if ("USER_STATE_OFFLINE".equals(strUserState)) {
                    userState = UserState.OFFLINE;
                    userId = datas.stringValueWithKey("user_id");
                } else if ("USER_STATE_NONE".equals(strUserState)) {
                    // This user_id is read only to pass to the clear-sort-order listener; the
                    // field itself is set to null just after.
                    String userId = datas.stringValueWithKey("user_id");
                    if (!StringUtils.isEmpty(userId) && clearSortOrderListener != null) {
                        clearSortOrderListener.onClearSortOrder(userId);
                    }
                    MxBinderSdkImpl.this.userId = null;
                }

                Log.d("MxBinderSdk_JAVA_JNI", "subscribeUserState: userState={}", userState);
                // Repeated responses that change neither the state nor the detail code produce no
                // notification.
                if (MxBinderSdkImpl.this.userState != userState || detailCodeChanged) {
                    MxBinderSdkImpl.this.userState = userState;
                    notifyUserStateListeners();
                }
            }
        });

        this.sendLongRequest(req);
        // If no response has set userState by the time the send returns, NONE is set here so
        // listeners get an initial value.
        if (userState == null) {
            userState = UserState.NONE;
            notifyUserStateListeners();
        }
    }

    /**
     * Subscribes to the core's connection state; each callback stores the state and error details,
     * then notifies the connection listeners.
     */
    private void subscribeConnectionStates() {
        Log.d("MxBinderSdk_JAVA_JNI", "subscribeConnectionStates");
        JsonRequest req = new JsonRequest("SUBSCIBE_NETWORK_STATE");
        this.connectionStateRequestId = UUID.randomUUID().toString();
        req.setRequestId(this.connectionStateRequestId);
        req.setSubscribe(true);

        this.registerSubscribeListener(this.connectionStateRequestId, new OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String requestId) {

            }

            public void onResponse(JsonResponse response, String requestId) {
                Log.w("MxBinderSdk_JAVA_JNI", "onResponse response=" + response);
                JsonResponseData datas = response.getDatas();
                final String state = datas.stringValueWithKey("state");
                int errorCode = datas.intValueWithKey("ERROR_CODE");
                int errorCodeType = datas.intValueWithKey("ERROR_CODE_TYPE");

                // Holds a ConnectionState despite its name; unknown state strings leave it at
                // NONE.
                ConnectionState userState = ConnectionState.NONE;
                // A null state would throw NullPointerException from this String switch.
                switch (state) {
                    case "NETWORK_STATE_CONNECTED":
                        userState = ConnectionState.CONNECTED;
                        break;
                    case "NETWORK_STATE_DISCONNECTED":
                        userState = ConnectionState.DISCONNECTED;
                        break;
                    case "NETWORK_STATE_RECONNECTING":
                        userState = ConnectionState.RECONNECTING;
                        break;
                    default:
                        break;
                }
                MxBinderSdkImpl.this.connectionState = userState;

                // Only codes 4, 9, 13 and 100 map to a reason, and any other code resets it to
                // NONE; for example ERROR_CODE 9 gives PROXY_FAILED.
                switch (errorCode) {
                    case 4:
                        MxBinderSdkImpl.this.connectionErrorReason = ConnectionErrorReason.PROXY_DENIED;
                        break;
                    case 9:
                        MxBinderSdkImpl.this.connectionErrorReason = ConnectionErrorReason.PROXY_FAILED;
                        break;
                    case 13:
                        MxBinderSdkImpl.this.connectionErrorReason = ConnectionErrorReason.PROXY_PASSWD;
                        break;
                    case 100:
                        MxBinderSdkImpl.this.connectionErrorReason = ConnectionErrorReason.OTHER;
                        break;
                    default:
                        MxBinderSdkImpl.this.connectionErrorReason = ConnectionErrorReason.NONE;
                        break;
                }

                // Only the multiples of ten from 10 to 50 map to a type; for example
                // ERROR_CODE_TYPE 30 gives ERROR_TYPE_PROXY, and any other value gives NONE.
                switch (errorCodeType) {
                    case 10:
                        MxBinderSdkImpl.this.connectionErrorType = ConnectionErrorType.ERROR_TYPE_APPLICATION;
                        break;
                    case 20:
                        MxBinderSdkImpl.this.connectionErrorType = ConnectionErrorType.ERROR_TYPE_NETWORK;
                        break;
                    case 30:
                        MxBinderSdkImpl.this.connectionErrorType = ConnectionErrorType.ERROR_TYPE_PROXY;
                        break;
                    case 40:
                        MxBinderSdkImpl.this.connectionErrorType = ConnectionErrorType.ERROR_TYPE_SYSTEM;
                        break;
                    case 50:
                        MxBinderSdkImpl.this.connectionErrorType = ConnectionErrorType.ERROR_TYPE_PROTOBUF;
                        break;
                    default:
                        MxBinderSdkImpl.this.connectionErrorType = ConnectionErrorType.NONE;
                        break;
                }

                Log.w("MxBinderSdk_JAVA_JNI", "subscribeConnectionStates onReponse userState" + userState);
                // Unlike user state, every connection response notifies, even when nothing
                // changed.
                notifyConnectionStateListeners();
            }
        });
        this.sendLongRequest(req);
    }

    /**
     * Forwards org id and name from successful group-state responses to the single org listener,
     * which is read at response time, so it may be set before or after subscribing.
     */
    private void subscribeGroupState2() {
        Log.w("MxBinderSdk_JAVA_JNI", "subscribeGroupState()");
        JsonRequest req = new JsonRequest("SUBSCRIBE_GROUP_STATE");
        this.groupStateRequestId = UUID.randomUUID().toString();
        req.setRequestId(this.groupStateRequestId);
        req.setSubscribe(true);
        this.registerSubscribeListener(this.groupStateRequestId, new OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String requestId) {

            }

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (!response.isRequestSuccess()) {
                    return;
                }
                JsonResponseData datas = response.getDatas();
                if (datas == null) {
                    return;
                }
                String org_id = datas.stringValueWithKey("org_id");
                String org_name = datas.stringValueWithKey("org_name");
                if (userOrgStateListener != null) {
                    userOrgStateListener.onUserOrgStateChanged(org_id, org_name);
                }
            }
        });
        this.sendLongRequest(req);
    }

    /**
     * Sends the unsubscribe action under the same request id, then drops both listeners and the
     * id; does nothing if not subscribed.
     */
    private void unsubscribeGroupState2() {
        Log.w("MxBinderSdk_JAVA_JNI", "unsubscribeGroupState(), mGroupStateRequestId = " + groupStateRequestId);
        if (!TextUtils.isEmpty(groupStateRequestId)) {
            JsonRequest req = new JsonRequest("UNSUBSCRIBE_GROUP_STATE");
            req.setRequestId(groupStateRequestId);
            this.sendRequest(req, null);

            this.unregisterSubscribeListener(groupStateRequestId);
            groupStateRequestId = null;
        }
    }


    /**
     * Acts only on ERROR responses; of these, only the two limit error types reach the storage
     * listener, and any other error type is ignored.
     */
    private void subscribeStorageStatus2() {
        Log.w("MxBinderSdk_JAVA_JNI", "subscribeStorageStatus()");
        JsonRequest req = new JsonRequest("SUBSCIBE_CLOUD_STORAGE_USAGE_STATUS");
        this.storageRequestId = UUID.randomUUID().toString();
        req.setRequestId(this.storageRequestId);
        req.setSubscribe(true);
        this.registerSubscribeListener(this.storageRequestId, new OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String requestId) {

            }

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.ERROR) {
                    JsonResponseData datas = response.getDatas();
                    if (datas != null) {
                        String error_type = datas.stringValueWithKey("error_type");
                        int detail_code = datas.intValueWithKey("detail_code");
                        String msg = datas.stringValueWithKey("message");
                        if ("EXCEET_CLOUD_STORAGE_LIMITATION".equals(error_type)) {
                            if (storageUsageListener != null) {
                                storageUsageListener.onResourceUploadExceedSizeLimitation(detail_code, msg);
                            }
                        } else if ("EXCEED_MONTHLY_UPLOAD_LIMITATION".equals(error_type)) {
                            // Monthly-limit details go out as a Bundle with the keys detail_code,
                            // message, is_org, org_name, monthly_upload_current and
                            // monthly_upload_max.
                            Bundle monthlyUploadInfo = new Bundle();
                            monthlyUploadInfo.putInt("detail_code", detail_code);
                            monthlyUploadInfo.putString("message", msg);
                            monthlyUploadInfo.putBoolean("is_org", datas.boolValueWithKey("is_org"));
                            monthlyUploadInfo.putString("org_name", datas.stringValueWithKey("org_name"));
                            monthlyUploadInfo.putLong("monthly_upload_current", datas.longValueWithKey("monthly_upload_current"));
                            monthlyUploadInfo.putLong("monthly_upload_max", datas.longValueWithKey("monthly_upload_max"));
                            if (storageUsageListener != null) {
                                storageUsageListener.onResourceUploadExceedMonthlyLimitation(monthlyUploadInfo);
                            }
                        }
                    }
                }
            }
        });
        this.sendLongRequest(req);
    }

    /**
     * Sends the unsubscribe action and clears the id; its subscribeListeners entry is removed when
     * cleanup clears the map.
     */
    private void unsubscribeStorageStatus2() {
        Log.w("MxBinderSdk_JAVA_JNI", "unsubscribeStorageStatus(), mStorageRequestId = " + storageRequestId);
        if (!TextUtils.isEmpty(storageRequestId)) {
            JsonRequest req = new JsonRequest("UNSUBSCIBE_CLOUD_STORAGE_USAGE_STATUS");
            req.setRequestId(storageRequestId);
            this.sendRequest(req, null);
            storageRequestId = null;
        }
    }

    private void notifyUserStateListeners() {
        if (null != this.userStateListeners && !this.userStateListeners.isEmpty()) {
            // Iterating over a copy lets a listener add or remove listeners during the callback
            // without a ConcurrentModificationException.
            OnUserStateListener array[] = this.userStateListeners.toArray(new OnUserStateListener[0]);
            for (OnUserStateListener listener : array) {
                listener.onUserStateChanged(userState, lastDetailCode);
            }
        }
    }

    private void notifyConnectionStateListeners() {
        if (null != this.connectionStateListeners && !this.connectionStateListeners.isEmpty()) {
            // Uses the same copy-before-iterate pattern as notifyUserStateListeners.
            OnConnectionStateListener array[] = this.connectionStateListeners.toArray(new OnConnectionStateListener[0]);
            for (OnConnectionStateListener listener : array) {
                listener.onConnectionStateChanged(connectionState, connectionErrorReason, connectionErrorType);
            }
        }
    }

    /**
     * Registered once in init for connectivity and Wi-Fi state broadcasts; each broadcast
     * recomputes the network type.
     */
    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateNetworkType(context);
        }
    };

    /**
     * Any state other than NET_NO or NET_WIFI counts as WAN. The result is kept for
     * isNetworkAvailable() and published through NetworkNotifier.
     */
    private void updateNetworkType(Context context) {
        NetState netState = NetUtil.isConnected(context);
        NetworkType networkType = NetworkType.WAN;
        switch (netState) {
            case NET_NO:
                networkType = NetworkType.NONE;
                break;
            case NET_WIFI:
                networkType = NetworkType.WIFI;
                break;
            default:
                break;
        }

        this.networkType = networkType;
        // init adds this instance as an observer of the same notifier, and update forwards
        // NetworkType data to the core.
        NetworkNotifier.getInstance().setNetworkType(networkType);
    }

    /**
     * Runs only while no notification subscription exists; later calls just log. Because the
     * callback reads notificationListener at response time, a new listener takes effect without
     * subscribing again.
     */
    private void subscribeNotification2() {
        Log.w("MxBinderSdk_JAVA_JNI", "subscribeNotification()");
        if (TextUtils.isEmpty(notificationRequestId)) {
            JsonRequest req = new JsonRequest("SUBSCIBE_GCM_PUSH_NOTIFICATION");
            this.notificationRequestId = UUID.randomUUID().toString();
            req.setRequestId(this.notificationRequestId);
            req.setSubscribe(true);
            this.registerSubscribeListener(this.notificationRequestId, new OnSubscribeListener() {
                @Override
                public void onExecute(JsonResponse response, String requestId) {

                }

                @Override
                public void onResponse(JsonResponse response, String requestId) {
                    if (notificationListener == null) {
                        return;
                    }
                    JsonResponseData datas = response.getDatas();
                    if (datas == null) {
                        return;
                    }
                    // Every key in the response becomes a String entry in the Bundle, whatever its
                    // type in the response.
                    Bundle payload = new Bundle();
                    List<String> keys = datas.getKeys();
                    if (keys != null && keys.size() > 0) {
                        for (int i = 0; i < keys.size(); i++) {
                            String key = keys.get(i);
                            String value = datas.stringValueWithKey(key);
                            payload.putString(key, value);
                        }
                    }
                    Log.d("MxBinderSdk_JAVA_JNI", "onNotification(), payload = " + payload);
                    notificationListener.onNotification(payload);
                }
            });
            this.sendLongRequest(req);
        } else {
            Log.w("MxBinderSdk_JAVA_JNI", "Notification already subscribed, please clean up first!");
        }
    }

    /**
     * Sends the unsubscribe action under the stored id, removes both listeners and clears the id,
     * so setOnNotificationListener can subscribe again.
     */
    private void unsubscribeNotification2() {
        Log.w("MxBinderSdk_JAVA_JNI", "unsubscribeNotification(), mNotificationRequestId = " + notificationRequestId);
        if (!TextUtils.isEmpty(notificationRequestId)) {
            JsonRequest req = new JsonRequest("UNSUBSCIBE_GCM_PUSH_NOTIFICATION");
            req.setRequestId(notificationRequestId);
            this.sendRequest(req, null);
            this.unregisterSubscribeListener(notificationRequestId);
            notificationRequestId = null;
        }
    }

    private void checkMainThread() {
        Looper mainLooper = Looper.getMainLooper();
        // Looper.myLooper() returns null on threads without a looper; that also differs from the
        // main looper, so such threads are rejected when the flag is on.
        Looper curLooper = Looper.myLooper();
        if ((curLooper != mainLooper) && MxBinderSdkImpl.forceRunOnMainThread) {
            throw new RuntimeException("Running on non-main thread is not allowed!");
        }
    }

    /**
     * Sets empty listener collections and NONE connection state; userState and userId stay null
     * until init runs.
     */
    public MxBinderSdkImpl() {
        this.eventsListeners = new ArrayList<>();
        this.userStateListeners = new ArrayList<>();
        this.connectionStateListeners = new ArrayList<>();
        this.connectionState = ConnectionState.NONE;
        this.connectionErrorReason = ConnectionErrorReason.NONE;
        this.connectionErrorType = ConnectionErrorType.NONE;
        this.lastDetailCode = 0;
        this.networkType = NetworkType.WIFI;
        this.subscribeListeners = new HashMap<>();
        this.sendNotificationOffMap = new HashMap<String, Boolean>();
    }

    @Override
    public void init(Context context, BinderSdkConfig config) {
        Log.d("MxBinderSdk_JAVA_JNI", "init: config=" + config);
        checkMainThread();
        if (this.context == null && context != null) {
            this.context = context;

            updateNetworkType(context);

            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            this.context.registerReceiver(this.networkReceiver, filter);
        }

        if (this.core == null) {
            this.core = new MxBinderSdkCoreWrapper();
            core.setIcalParserImpl(this.icalParser);
            core.setMxBinderSdbDbImpl(this.dbImpl);
        }

        this.anonymousEnabled = config.enableAnonymous;
        Log.d("MxBinderSdk_JAVA_JNI", "init: mIsAnonymousEnabled={}", this.anonymousEnabled);

        // The result of core.init is only logged; the subscriptions and the initialized flag
        // follow either way.
        boolean bRet = this.core.init(this.context, config);

        this.cachePath = config.cachePath;

        Log.d("MxBinderSdk_JAVA_JNI", "init: bRet=" + bRet);

        NetworkNotifier.getInstance().addObserver(this);

        // Push notifications are not subscribed here; that happens in setOnNotificationListener.
        this.subscribeConnectionStates();
        this.subscribeUserState();
        this.subscribeGroupState2();
        this.subscribeStorageStatus2();
        this.initialized = true;
    }

    @Override
    public void initWithAnonymousUserId(@Nullable String userId) {
        Log.d("MxBinderSdk_JAVA_JNI", "initWithAnonymousUserId: userId={}, mIsInitialized={}", userId, this.initialized);
        if (!this.initialized) {
            Log.w("MxBinderSdk_JAVA_JNI", "initWithAnonymousUserId: sdk core not initialized!");
            return;
        }

        if (!TextUtils.isEmpty(this.userId) && (null == userId)) {
            Log.d("MxBinderSdk_JAVA_JNI", "initWithAnonymousUserId: disable anonymous");
            this.anonymousEnabled = false;
            this.notifyUserStateListeners();
        } else if (!TextUtils.isEmpty(userId)) {
            this.anonymousEnabled = true;
            this.userId = userId;
        }
    }

    @Override
    public boolean isAnonymousUser() {
        return this.anonymousEnabled;
    }

    @Override
    public void reconnectWithProxy(BinderSdkProxyConfig config) {
        if (core == null) {
            Log.w("MxBinderSdk_JAVA_JNI", "reconnectWithProxy: invalid core sdk");
            return;
        }

        if (config != null) {
            core.reconnectWithProxy(true, config.httpEnabled, config.socket5Enabled, config.httpsEnabled,
                    config.isSuccessed, config.tryCounts, config.proxy, config.port,
                    config.authentication, config.name, config.pass);
        } else {
            core.reconnectWithProxy(false, false, false, false, false, 0, "", 0, false, "", "");
        }
    }

    @Override
    public void changeLanguage(String language) {
        Log.d("MxBinderSdk_JAVA_JNI", "changeLanguage: lang=" + language);
        if (!TextUtils.isEmpty(language)) {
            JsonRequest req = new JsonRequest("UPDATE_LANGUAGE");
            req.setRequestId(UUID.randomUUID().toString());
            req.addDataItem("lang", language);
            Log.d("MxBinderSdk_JAVA_JNI", "changeLanguage(), req=" + req);
            if (core != null) {
                core.sendRequest(req, false);
            }
        } else {
            Log.w("MxBinderSdk_JAVA_JNI", "changeLanguage: invalid language code!");
        }
    }

    @Override
    public void cleanup() {
        Log.d("MxBinderSdk_JAVA_JNI", "cleanup: mIsInitialized=" + this.initialized);

        checkMainThread();

        this.lastDetailCode = 0;

        if (!this.initialized) {
            Log.w("MxBinderSdk_JAVA_JNI", "cleanup: SDK is invalid state!");
            return;
        }

        if (this.core != null) {
            this.unsubscribeNotification2();
            this.unsubscribeGroupState2();
            this.unsubscribeStorageStatus2();

            this.unsubscribeConnectionState();
            this.unsubscribeUserState();
            core.cleanup();
            this.core = null;
        }

        this.userStateListeners.clear();
        this.connectionStateListeners.clear();
        this.subscribeListeners.clear();
        this.sendNotificationOffMap.clear();

        NetworkNotifier.getInstance().deleteObserver(this);

        this.connectionState = ConnectionState.NONE;
        this.connectionErrorReason = ConnectionErrorReason.NONE;
        this.connectionErrorType = ConnectionErrorType.NONE;
        this.userState = UserState.NONE;
        this.anonymousEnabled = false;
        this.initialized = false;

        FileUploadingMgr.INSTANCE.clear();
        Log.d("MxBinderSdk_JAVA_JNI", "cleanup: end");
    }

    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof NetworkType) {
            Log.d("MxBinderSdk_JAVA_JNI", "update(), network type: " + data);
            if (core != null) {
                core.setReachabilityNetworkStatus(((NetworkType) data).getCode());
            }
        }
    }

    @Override
    public void addEventListener(MxBinderSdk.OnEventsListener l) {
        if (null != l && !this.eventsListeners.contains(l)) {
            this.eventsListeners.add(l);
        }
    }

    @Override
    public void removeEventListener(MxBinderSdk.OnEventsListener l) {
        if (null != l) {
            this.eventsListeners.remove(l);
        }
    }

    @Override
    public void addUserStateListener(OnUserStateListener l) {
        Log.d("MxBinderSdk_JAVA_JNI", "addUserStateListener: listener={}", l);

        if (null != l) {
            if (!this.userStateListeners.contains(l)) {
                this.userStateListeners.add(l);
            }
            if (initialized && !anonymousEnabled) {
                l.onUserStateChanged(this.userState, lastDetailCode);
            } else {
                Log.d("MxBinderSdk_JAVA_JNI", "addUserStateListener: mIsInitialized={}, mIsAnonymousEnabled={}", initialized, anonymousEnabled);
            }
        }
    }

    @Override
    public void removeUserStateListener(OnUserStateListener l) {
        Log.d("MxBinderSdk_JAVA_JNI", "removeUserStateListener: listener={}", l);
        if (null != l) {
            this.userStateListeners.remove(l);
        }
    }

    @Override
    public void addConnectionStateListener(OnConnectionStateListener l) {
        if (null != l) {
            if (!this.connectionStateListeners.contains(l)) {
                this.connectionStateListeners.add(l);
            }
            l.onConnectionStateChanged(this.connectionState, this.connectionErrorReason, this.connectionErrorType);
        }
    }

    @Override
    public void removeConnectionStateListener(OnConnectionStateListener l) {
        if (null != l) {
            this.connectionStateListeners.remove(l);
        }
    }

    @Override
    public void setOnNotificationListener(OnNotificationListener l) {
        this.notificationListener = l;
        if (l != null) {
            this.subscribeNotification2();
        }
    }

    @Override
    public void setOnStorageUsageListener(OnStorageUsageListener listener) {
        this.storageUsageListener = listener;
    }

    @Override
    public void setOnUserOrgStateListener(OnUserOrgStateListener l) {
        this.userOrgStateListener = l;
    }

    @Override
    public void setIcalParserImpl(IcalParser icalParser) {
        this.icalParser = icalParser;
        if (core != null) {
            core.setIcalParserImpl(icalParser);
        }
    }

    @Override
    public void setMxBinderSdbDbImpl(MxBinderSDKDB db) {
        this.dbImpl = db;
        if (core != null) {
            core.setMxBinderSdbDbImpl(db);
        }
    }

    @Override
    public String getResourceTempFolder() {
        if (cachePath == null) {
            Log.w("MxBinderSdk_JAVA_JNI", "root folder is null!");
            return "";
        }

        String userId = TextUtils.isEmpty(getUserId()) ? ANONYMOUS_USER : getUserId();
        StringBuffer sb = new StringBuffer();
        sb.append(cachePath);
        if (!cachePath.endsWith(File.separator)) {
            sb.append(File.separator);
        }
        sb.append(userId).append(File.separator).append("tmp").append(File.separator);
        File folder = new File(sb.toString());
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return sb.toString();
    }

    @Override
    public void uploadCrashReport(String filePath) {
        if (null == filePath) {
            Log.w("MxBinderSdk_JAVA_JNI", "<filePath> cannot be null!");
            return;
        }

        JsonRequest req = new JsonRequest("UPLOAD_CRASH_REPORT_FILE");
        req.setRequestId(UUID.randomUUID().toString());
        req.addDataItem("crash_file", filePath);
        Log.d("MxBinderSdk_JAVA_JNI", "uploadCrashReport(), req=" + req);
        if (core != null) {
            core.sendRequest(req, false);
        }
    }

    @Override
    public void updateDeviceToken(@NonNull String token, @Nullable String extra) {
        updateDeviceToken(token, null, null, extra, null);
    }

    @Override
    public void updateDeviceToken(@NonNull String token, @Nullable String vendor, @Nullable String vendorExtra, @Nullable String packageName, OnResponseListener listener) {
        updateDeviceTokenWithAccount("", token, vendor, vendorExtra, packageName, listener);
    }

    @Override
    public void updateDeviceTokenWithAccount(@NonNull String accountId, @NonNull String token, @Nullable String vendor, @Nullable String vendorExtra, @Nullable String packageName, OnResponseListener listener) {
        Log.d("MxBinderSdk_JAVA_JNI", "updateDeviceTokenWithAccount(), vendor=" + vendor + ", extra=" + vendorExtra + ", packageName=" + packageName);
        String action = TextUtils.isEmpty(accountId) ? "UPDATE_DEVICE_TOKEN" : "UPDATE_DEVICE_TOKEN_BY_ACCOUNT";
        JsonRequest req = new JsonRequest(action);
        req.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(accountId))
            req.addDataItem("account_id", accountId);
        if (!TextUtils.isEmpty(vendor)) {
            req.addDataItem("vendor", vendor);
        }
        req.addDataItem("device_token", token);
        if (!TextUtils.isEmpty(vendorExtra)) {
            req.addDataItem("vendor_ext", vendorExtra);
        }
        if (!TextUtils.isEmpty(packageName)) {
            req.addDataItem("app_id", packageName);
        }
        Log.d("MxBinderSdk_JAVA_JNI", "updateDeviceTokenWithAccount: req={}", req);
        sendRequest(req, listener);
    }

    @Override
    public void statisticUserEnterForground() {
        Log.d("MxBinderSdk_JAVA_JNI", "statisticUserEnterForground() start");
        updateNetworkType(context);
        JsonRequest req = new JsonRequest("enter_foreground");
        req.setRequestId(UUID.randomUUID().toString());
        if (core != null) {
            core.sendRequest(req, false);
        }
    }

    @Override
    public void setAppBackground() {
        Log.d("MxBinderSdk_JAVA_JNI", "setAppBackground() start");
        JsonRequest req = new JsonRequest("app_background");
        req.setRequestId(UUID.randomUUID().toString());
        if (core != null) {
            core.sendRequest(req, false);
        }
    }

    @Override
    public void saveCacheToDisk() {
        Log.d("MxBinderSdk_JAVA_JNI", "saveCacheToDisk() start");
        JsonRequest req = new JsonRequest("SAVE_CACHE");
        req.setRequestId(UUID.randomUUID().toString());
        if (core != null) {
            core.sendRequest(req, false);
        }
    }

    @Override
    public void cancelRequest(String requestId) {
        Log.d("MxBinderSdk_JAVA_JNI", "cancelRequest: {}", requestId);
        if (core != null) {
            core.unregisterOnResponseListener(requestId);
        }
    }

    @Override
    public JsonResponse sendRequest(JsonRequest request, OnResponseListener listener) {
        return doSendRequest(request, listener, false);
    }

    @Override
    public JsonResponse sendBytesRequest(JsonRequest request, OnResponseListener listener) {
        return doSendRequest(request, listener, true);
    }

    @Override
    public void sendLongRequest(JsonRequest request) {
        checkMainThread();
        if (this.core == null) {
            Log.e("MxBinderSdk_JAVA_JNI", "sendLongRequest invalid SDK or listener");
            return;
        }

        Log.v("###", "sendLongRequest: request={}", request);
        request.setSubscribe(true);
        // Listen the response callback
        this.core.registerOnResponseListener(request.getRequestId(), this);
        MxBinderSdkCore.CoreRequestResult result = this.core.sendRequest(request, false);
        OnSubscribeListener listener = this.subscribeListeners.get(request.getRequestId());
        if (listener != null) {
            listener.onExecute(new JsonResponse(result.getResponse()), request.getRequestId());
        }
    }

    @Override
    public void unregisterLongRequest(JsonRequest request) {
        Log.d("MxBinderSdk_JAVA_JNI", "unregisterLongRequest requestId=" + request.getRequestId());

        this.unregisterSubscribeListener(request.getRequestId());
        if (this.core != null) {
            MxBinderSdkCore.CoreRequestResult result = this.core.sendRequest(request, false);
            MxBinderSdkCore.CoreRetCode code = result.getCode();
        }
    }

    @Override
    public void registerSubscribeListener(String requestId, OnSubscribeListener listener) {
        Log.d("MxBinderSdk_JAVA_JNI", "registerSubscribeListener requestId=" + requestId + " listener=" + listener);
        if (this.subscribeListeners.get(requestId) == null) {
            this.subscribeListeners.put(requestId, listener);
        }
    }

    @Override
    public void unregisterSubscribeListener(String requestId) {
        Log.d("MxBinderSdk_JAVA_JNI", "unregisterLongRequest requestId=" + requestId);
        if (this.core != null) {
            this.core.unregisterOnResponseListener(requestId);
            this.subscribeListeners.remove(requestId);
        }
    }

    @Override
    public boolean getPropertyBoolValue(String group, String key, String subKey) {
        if (core == null) {
            return false;
        }
        return core.getPropertyBoolValue(group, key, subKey);
    }

    @Override
    public String getPropertyStringValue(String group, String key, String subKey) {
        if (core == null) {
            return null;
        }
        return core.getPropertyStringValue(group, key, subKey);
    }

    @Override
    public long getPropertyLongValue(String group, String key, String subKey) {
        if (core == null) {
            return -1;
        }
        return core.getPropertyLongValue(group, key, subKey);
    }

    @Override
    public int getPropertyIntValue(String group, String key, String subKey) {
        if (core == null) {
            return 0;
        }
        return core.getPropertyIntValue(group, key, subKey);
    }

    @Override
    public ArrayList<String> getPropertyStringArrayValue(String group, String key, String subKey) {
        if (core == null) {
            return null;
        }
        return core.getPropertyStringArrayValue(group, key, subKey);
    }

    @Override
    public boolean isSendNotificationOff(String groupId) {
        Boolean isOff = this.sendNotificationOffMap.get(groupId);
        if (isOff != null) {
            return isOff.booleanValue();
        }
        return false;
    }

    @Override
    public void setSendNotificationOff(String groupId, boolean off) {
        this.sendNotificationOffMap.put(groupId, off);
    }

    @Override
    public String getUserId() {
        return this.userId;
    }

    @Override
    public UserState getUserState() {
        return this.userState;
    }

    @Override
    public ConnectionState getConnectionState() {
        return this.connectionState;
    }

    @Override
    public boolean isNetworkAvailable() {
        return this.networkType != NetworkType.NONE;
    }

    @Override
    public boolean isLoggedIn() {
        boolean isLoggedIn = false;
        if (this.userState == UserState.OFFLINE || this.userState == UserState.ONLINE) {
            isLoggedIn = true;
        }
        return isLoggedIn;
    }

    @Override
    public void onResponse(String response, String requestId) {
        JsonResponse res = new JsonResponse(response);
        OnResponseListener listener = this.subscribeListeners.get(requestId);
        if (listener != null) {
            listener.onResponse(res, requestId);
        }
    }

    @Override
    public void setOnClearSortOrderListener(OnClearSortOrderListener listener) {
        clearSortOrderListener = listener;
    }
}
