// Stand-in for the interface of the SDK's native core (libmxisdkcore, not available here);
// MxBinderSdkCoreWrapper implements it in Java.
package com.belrazo.isdk.core;

import android.content.Context;

import com.belrazo.isdk.BinderSdkConfig;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;

import java.util.ArrayList;

public interface MxBinderSdkCore {

    boolean init(Context context, BinderSdkConfig config);

    void cleanup();

    void registerOnResponseListener(String requestId, OnCoreResponseListener listener);

    void unregisterOnResponseListener(String requestId);

    CoreRequestResult sendRequest(JsonRequest request, boolean bytes);

    void setReachabilityNetworkStatus(int status);

    void setIcalParserImpl(IcalParser parser);

    void setMxBinderSdbDbImpl(MxBinderSDKDB db);

    void reconnectWithProxy(boolean enable, boolean http, boolean socks5, boolean https, boolean succeeded,
                            int tries, String host, int port, boolean auth, String user, String pass);

    boolean getPropertyBoolValue(String objectId, String itemId, String key);

    String getPropertyStringValue(String objectId, String itemId, String key);

    long getPropertyLongValue(String objectId, String itemId, String key);

    int getPropertyIntValue(String objectId, String itemId, String key);

    ArrayList<String> getPropertyStringArrayValue(String objectId, String itemId, String key);

    interface OnCoreResponseListener {
        void onResponse(String json, String requestId);
    }

    interface CoreRequestResult {
        CoreRetCode getCode();

        String getResponse();
    }

    enum CoreRetCode {
        SUCCESS(JsonResponse.RESPONSE_CODE_SUCCESS),
        PENDING(JsonResponse.RESPONSE_CODE_PENDING),
        ERROR(JsonResponse.RESPONSE_CODE_ERROR);

        private final int value;

        CoreRetCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
