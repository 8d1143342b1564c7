/*
 * Sends app statistics to the binder SDK as one request and reports the outcome through a
 * callback. The SDK instance is fetched once at construction and kept. Each call checks that
 * instance, then builds a request with a fresh random id and one data item. The SDK's response
 * listener turns success into onCompleted(true) and failure into onError with the response's error
 * code and description.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.util.Log;

import java.util.UUID;

public class AppInteractorImpl implements AppInteractor {

    private final MxBinderSdk binderSdk;

    public AppInteractorImpl() {
        // Fetched once and final, so a null here makes every later updateAppStatistics call throw
        // instead of sending.
        binderSdk = SdkFactory.getBinderSdk();
    }

    @Override
    public void updateAppStatistics(String appStats,
                                    final Interactor.Callback<Boolean> completionCallback) {
        Log.d("AppInteractorImpl", "updateAppStatistics()");
        if (binderSdk != null) {
            JsonRequest req = new JsonRequest("UPDATE_APP_STATISTICS");
            req.setRequestId(UUID.randomUUID().toString());
            req.addDataItem("app_stats", appStats);
            Log.v("AppInteractorImpl", "updateAppStatistics(), req={}", req);
            binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(JsonResponse resp, String userdata) {
                    Log.d("AppInteractorImpl", "updateAppStatistics, response={}", resp.toString());
                    // completionCallback may be null on either branch, and the outcome is then
                    // dropped after the debug log.
                    if (resp.isRequestSuccess()) {
                        if (completionCallback != null) {
                            completionCallback.onCompleted(true);
                        }
                    } else {
                        if (completionCallback != null) {
                            completionCallback.onError(resp.getErrorCode(),
                                    resp.getErrorDescription());
                        }
                    }
                }
            });
        } else {
            throw new IllegalStateException("The SDK must not be null");
        }
    }
}
