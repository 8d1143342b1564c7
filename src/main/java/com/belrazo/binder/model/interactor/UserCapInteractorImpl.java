/*
 * Holds two capability records, the current user's and a session owner's, each taken from the
 * user_cap data of a GET_USER_CAP response. A successful fetch reassigns one volatile field, a
 * failed one leaves it untouched so getters keep the older record, and complete then reports to
 * the optional callback. getInstance hands out the one instance the private constructor allows.
 */
package com.belrazo.binder.model.interactor;

import android.text.TextUtils;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Keeps the caps of the current user and of the owner of the current session. Each fetch
 * replaces the caps it reads; the getters answer from the last fetched caps, or with the default
 * before any fetch.
 */
public class UserCapInteractorImpl implements UserCapInteractor {
    private static final String TAG = "UserCapInteractorImpl";

    private final MxBinderSdk binderSdk;
    /**
     * Volatile so a record assigned inside a response callback is seen by getters on any thread.
     */
    private volatile JsonResponseData myCap;
    private volatile JsonResponseData meetOwnerCap;

    /**
     * SingletonHolder is only initialised on the first call, so the constructor and its SDK lookup
     * run once and lazily.
     */
    public static UserCapInteractorImpl getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private UserCapInteractorImpl() {
        binderSdk = SdkFactory.getBinderSdk();
    }

    @Override
    public void fetchUserCap(Callback<Void> callback) {
        JsonRequest req = new JsonRequest("GET_USER_CAP");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getUserId());
        Log.i(TAG, "fetchUserCap(), req={}", req);
        binderSdk.sendRequest(req, (resp, reqId) -> {
            // A successful response without datas still sets the record to null, after which the
            // getters return their defaults.
            if (resp.isRequestSuccess()) {
                myCap = readCap(resp);
            }
            complete(resp, callback);
        });
    }

    @Override
    public void fetchSessionOwnerCap(String sessionId, Callback<Void> callback) {
        fetchSessionOwnerCap(sessionId, null, false, callback);
    }

    /**
     * @param sessionId the session key, or the binder id when isBinder is true
     * @param userId    the owner to read the caps of; empty for the session's own owner
     */
    @Override
    public void fetchSessionOwnerCap(String sessionId, String userId, boolean isBinder, Callback<Void> callback) {
        JsonRequest req = new JsonRequest("GET_USER_CAP");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getUserId());
        // The same session id is sent under board_id for binders and under meet_key otherwise.
        req.addDataItem(isBinder ? "board_id" : "meet_key", sessionId);
        // A null or an empty userId both leave out user_id.
        if (!TextUtils.isEmpty(userId)) {
            req.addDataItem("user_id", userId);
        }
        Log.i(TAG, "fetchSessionOwnerCap(), req={}", req);
        binderSdk.sendRequest(req, (resp, reqId) -> {
            if (resp.isRequestSuccess()) {
                meetOwnerCap = readCap(resp);
            }
            complete(resp, callback);
        });
    }

    @Override
    public long getValue(int capType, String key, long defaultValue) {
        JsonResponseData cap = capOf(capType);
        // Reading the field once keeps the check and the lookup on one record even if a fetch
        // replaces it meanwhile.
        return cap != null && cap.hasKey(key) ? cap.longValueWithKey(key) : defaultValue;
    }

    @Override
    public String getStringValue(int capType, String key, String defaultValue) {
        JsonResponseData cap = capOf(capType);
        return cap != null && cap.hasKey(key) ? cap.stringValueWithKey(key) : defaultValue;
    }

    @Override
    public List<String> getStringListValue(int capType, String key) {
        JsonResponseData cap = capOf(capType);
        // A missing record, a missing key or a null array all end as a new empty list, so callers
        // never get null.
        List<String> values = cap != null && cap.hasKey(key) ? cap.stringArrayValueWithKey(key) : null;
        return values != null ? values : new ArrayList<>();
    }

    private JsonResponseData capOf(int capType) {
        // Any cap type other than USER_CAP_TYPE_MEET_OWNER reads the current user's record.
        return capType == USER_CAP_TYPE_MEET_OWNER ? meetOwnerCap : myCap;
    }

    private static JsonResponseData readCap(JsonResponse resp) {
        JsonResponseData datas = resp.getDatas();
        return datas != null ? datas.dataWithKey("user_cap") : null;
    }

    private static void complete(JsonResponse resp, Callback<Void> callback) {
        Log.d(TAG, "response={}", resp);
        // A null callback is allowed; the response has already been logged above.
        if (callback == null) {
            return;
        }
        if (resp.isRequestSuccess()) {
            callback.onCompleted(null);
        } else {
            callback.onError(resp.getErrorCode(), resp.getErrorDescription());
        }
    }

    private static class SingletonHolder {
        private static final UserCapInteractorImpl INSTANCE = new UserCapInteractorImpl();
    }
}
