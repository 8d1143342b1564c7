/*
 * Reads web app configuration through the binder SDK. fetchAppConfig sends READ_APP_CONFIG and
 * turns the reply into a WebAppConfig, and isM0App reuses it to report only that config's
 * universal flag. getWebAppId reads the webapp_id property for the current org, which it finds
 * through MyProfileInteractorImpl, and caches the result in this instance.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.WebAppConfig;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AppConfigInteractorImpl implements AppConfigInteractor {
    @Override
    public void fetchAppConfig(String clientId, Interactor.Callback<WebAppConfig> callback) {
        Log.d(TAG, "fetchAppConfig(), webAppId={}", clientId);
        // With no SDK this throws IllegalStateException synchronously, before any request is sent
        // or callback is called.
        if (binderSdk != null) {
            JsonRequest request = new JsonRequest("READ_APP_CONFIG");
            request.setRequestId(UUID.randomUUID().toString());
            request.addDataItem("webapp_id", clientId);
            binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse response, String requestId) {
                    Log.d(TAG, "fetchAppConfig, response={}", response.toString());
                    if (response.isRequestSuccess()) {
                        JsonResponseData data = response.getDatas();
                        String webAppClientId = data.stringValueWithKey("webapp_client_id");
                        String webAppId = data.stringValueWithKey("webapp_id");
                        String webappName = data.stringValueWithKey("webapp_name");
                        boolean isUniversal = data.boolValueWithKey("is_universal");
                        // The config is built from four keys of the response data.
                        WebAppConfig config = new WebAppConfig(webAppClientId, webAppId, webappName, isUniversal);
                        if (callback != null) {
                            callback.onCompleted(config);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(response.getErrorCode(), response.getErrorDescription());
                        }
                    }
                }
            });
        } else {
            throw new IllegalStateException("The SDK must not be null");
        }
    }

    @Override
    public void isM0App(String clientId, Interactor.Callback<Boolean> callback) {
        Log.d(TAG, "isM0App(), webAppId={}", clientId);
        fetchAppConfig(clientId, new Interactor.Callback<WebAppConfig>() {
            @Override
            public void onCompleted(WebAppConfig resposne) {
                Log.d(TAG, "isM0App() onCompleted, resposne={}", resposne.toString());
                if (callback != null) {
                    // Only the universal flag of the fetched config is passed on.
                    callback.onCompleted(resposne.isUniversal());
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                // Errors from fetchAppConfig are forwarded with the same code and message.
                Log.w(TAG, "isM0App() onError, errorCode={}, message={}", errorCode, message);
                if (callback != null) {
                    callback.onError(errorCode, message);
                }
            }
        });
    }

    @Override
    public String getWebAppId() {
        String webAppId = null;
        // containsKey, not a null check, decides a hit: once a lookup stores null, later calls
        // return null without asking the SDK again.
        if (propertyCache.containsKey("webapp_id")) {
            webAppId = (String)propertyCache.get("webapp_id");
        } else {
            // If the SDK is missing, nothing is cached, so the next call tries again.
            if (binderSdk != null) {
                webAppId = binderSdk.getPropertyStringValue(currentOrgId(), "", "webapp_id");
                propertyCache.put("webapp_id", webAppId);
            }
        }

        Log.d(TAG, "getWebAppId(), return {}", webAppId);
        return webAppId;
    }

    /**
     * Returns null when MyProfileInteractorImpl gives no instance, and that null is then passed on
     * to the property lookup.
     */
    private String currentOrgId() {
        String orgId = null;
        MyProfileInteractor myProfileInteractor = MyProfileInteractorImpl.getInstance();
        if (myProfileInteractor != null) {
            orgId = myProfileInteractor.getOrgId();
        }
        return orgId;
    }

    private static final String TAG = "AppConfigInteractorImpl";
    private MxBinderSdk binderSdk = SdkFactory.getBinderSdk();
    /**
     * Per-instance cache keyed by property name; only webapp_id is stored in it.
     */
    private Map<String, Object> propertyCache = new HashMap<>();
}
