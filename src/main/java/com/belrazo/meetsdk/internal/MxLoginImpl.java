package com.belrazo.meetsdk.internal;

import com.belrazo.binder.model.ResponseUtils;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.LoginInteractor;
import com.belrazo.binder.model.interactor.LoginInteractorImpl;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.error.SessionErrorImp;
import com.belrazo.util.Log;

import java.util.UUID;

/**
 * Login module of the session manager. Logins go through LoginInteractorImpl, which uses the SDK
 * the manager created (SdkFactory); logout is sent through the SDK given here, the one the meet
 * signed in with, never the host app's.
 */
public class MxLoginImpl {
    private static final String TAG = "MxLoginImpl";

    private MxBinderSdk binderSdk;
    private LoginInteractor loginInteractor;

    public MxLoginImpl(MxBinderSdk binderSdk) {
        this.binderSdk = binderSdk;
    }

    private LoginInteractor getLoginInteractor() {
        if (loginInteractor == null) {
            loginInteractor = new LoginInteractorImpl();
        }
        return loginInteractor;
    }

    private static Interactor.Callback<Void> toCallback(final String name, final ApiCallback<Void> callback) {
        return new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.i(TAG, name + " completed");
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, name + " failed code=" + errorCode + " message=" + message);
                if (callback != null) {
                    callback.onFailed(SessionErrorImp.getError(errorCode, message));
                }
            }
        };
    }

    /**
     * Logs in as a client user (LOGIN type client). A null or empty orgId is left out.
     */
    public void connectWithUniqueId(String clientId, String secret, String orgId, String uniqueId, ApiCallback<Void> callback) {
        Log.d(TAG, "connectWithUniqueId clientId=" + clientId + " orgId=" + orgId);
        getLoginInteractor().loginWithOrgId(clientId, secret, orgId, uniqueId, toCallback("connectWithUniqueId", callback));
    }

    public void connectWithAccessToken(String accessToken, ApiCallback<Void> callback) {
        Log.d(TAG, "connectWithAccessToken");
        getLoginInteractor().loginWithAccessToken(accessToken, toCallback("connectWithAccessToken", callback));
    }

    /**
     * Sends LOGOUT. The callback gets true on success and the server error otherwise.
     */
    public void logout(final ApiCallback<Boolean> callback) {
        Log.d(TAG, "logout");
        JsonRequest req = new JsonRequest("LOGOUT");
        req.setRequestId(UUID.randomUUID().toString());
        binderSdk.sendRequest(req, ResponseUtils.responseWithNull(new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (callback != null) {
                    callback.onCompleted(true);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "logout failed code=" + errorCode + " message=" + message);
                if (callback != null) {
                    callback.onFailed(SessionErrorImp.getError(errorCode, message));
                }
            }
        }));
    }

    /**
     * Ends the user's connection: a logged-in user is logged out, otherwise there is nothing to do
     * and the callback completes with false at once.
     */
    public void disconnect(ApiCallback<Boolean> callback) {
        Log.d(TAG, "disconnect binderSdk=" + binderSdk);
        if (binderSdk != null && binderSdk.isLoggedIn()) {
            logout(callback);
        } else if (callback != null) {
            callback.onCompleted(false);
        }
    }

    public void cleanup() {
        Log.d(TAG, "cleanup");
        loginInteractor = null;
        binderSdk = null;
    }
}
