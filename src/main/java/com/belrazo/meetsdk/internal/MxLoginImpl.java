package com.belrazo.meetsdk.internal;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.LoginInteractor;
import com.belrazo.binder.model.interactor.LoginInteractorImpl;
import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.error.SessionErrorImp;
import com.belrazo.util.Log;

/**
 * Login module of the session manager. Logins go through LoginInteractorImpl and logout through
 * the profile interactor; both use the SDK the manager created (SdkFactory), the same one given
 * here.
 */
public class MxLoginImpl {
    private static final String TAG = "MxLoginImpl";

    private MxBinderSdk binderSdk;
    private LoginInteractor loginInteractor;
    /**
     * Obtained on the first logout or disconnect and released by cleanup.
     */
    private MyProfileInteractor profileInteractor;

    public MxLoginImpl(MxBinderSdk binderSdk) {
        this.binderSdk = binderSdk;
    }

    private LoginInteractor getLoginInteractor() {
        if (loginInteractor == null) {
            loginInteractor = new LoginInteractorImpl();
        }
        return loginInteractor;
    }

    private MyProfileInteractor getProfileInteractor() {
        if (profileInteractor == null) {
            profileInteractor = MyProfileInteractorImpl.getInstance();
        }
        return profileInteractor;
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
        getProfileInteractor().logout(new Interactor.Callback<Void>() {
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
        });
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
        if (profileInteractor != null) {
            profileInteractor.release();
            profileInteractor = null;
        }
        loginInteractor = null;
        binderSdk = null;
    }
}
