/*
 * Implements the account list operations by turning each call into a JsonRequest with a command
 * name and a fresh random request id, sending it through the binder SDK from SdkFactory, and
 * reading the JsonResponse. retrieve is the only method that uses the value returned by
 * sendRequest, and it passes no listener. The other methods pass a listener that reports success
 * or error to the caller's Interactor.Callback, which may be null and is then skipped.
 * getAccountByUserId and getAccountById are built on retrieve, so each lookup sends its own
 * LIST_ACCOUNT request. No state is kept between calls apart from the log tag.
 */
package com.belrazo.binder.model.interactor;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.Account;
import com.belrazo.binder.model.entity.MeetBinderObject;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class AccountListInteractorImpl implements AccountListInteractor {

    @Override
    public List<Account> retrieve() {
        Log.v(TAG, "retrieve: ");
        // Starts empty, so a null response, a failed request, missing data or a missing accounts
        // list all yield an empty list rather than null; the capacity of 2 is only a sizing hint.
        List<Account> results = new ArrayList<>(2);
        JsonRequest request = new JsonRequest("LIST_ACCOUNT");
        request.setRequestId(UUID.randomUUID().toString());

        // No listener is passed, and the returned response is read directly below.
        JsonResponse response = SdkFactory.getBinderSdk().sendRequest(request, null);
        if (response != null && response.isRequestSuccess()) {
            JsonResponseData datas = response.getDatas();
            if (datas != null) {
                List<JsonResponseData> accounts = datas.datasWithKey("accounts");
                if (accounts != null) {
                    for (JsonResponseData data : accounts) {
                        // Each account is built from its id alone; for a response listing two
                        // entries with ids a and b, the result holds two Accounts in that order.
                        String id = data.stringValueWithKey("id");
                        results.add(new Account(id));
                    }
                }
            }
        }

        return results;
    }

    @Override
    public void deleteAccount(Account account, Interactor.Callback<Void> callback) {
        Log.d(TAG, "deleteAccount: ");
        // A null account returns without sending a request and without calling the callback, so
        // the caller gets neither completion nor error.
        if (account == null) {
            Log.w(TAG, "deleteAccount: invalid account!");
            return;
        }
        final JsonRequest request = new JsonRequest("DELETE_ACCOUNT");
        request.setRequestId(UUID.randomUUID().toString());
        // The server identifies the account by its object id.
        request.addDataItem("account_id", account.getObjectId());
        SdkFactory.getBinderSdk().sendRequest(request, (response, requestId) -> {
            // Success is judged by isRequestSuccess; on failure the server's error code and
            // description are passed through unchanged.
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

    @Override
    public void logoutAccount(@NonNull Account account, boolean keepDeviceToken, Interactor.Callback<Void> callback) {
        Log.d(TAG, "logoutAccount: ");
        // account is dereferenced below with no null check, so a null account throws
        // NullPointerException before any request is sent.
        final JsonRequest request = new JsonRequest("LOGOUT_ACCOUNT");
        request.setRequestId(UUID.randomUUID().toString());
        request.addDataItem("account_id", account.getObjectId());
        // The flag is always sent, true or false, unlike remember_device in addAccount.
        request.addDataItem("keep_device_token", keepDeviceToken);
        SdkFactory.getBinderSdk().sendRequest(request, (response, requestId) -> {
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

    @Override
    public void addAccount(@NonNull Account.AccountInfo info, Interactor.Callback<Account> callback) {
        Log.d(TAG, "addAccount: info={}", info);
        final JsonRequest req = new JsonRequest("ADD_ACCOUNT");
        req.setRequestId(UUID.randomUUID().toString());
        // TextUtils.isEmpty treats null and "" alike, so each optional field is sent only when it
        // has text; an AccountInfo with only email and pass set yields a request with just those
        // two items.
        if (!TextUtils.isEmpty(info.domain)) {
            req.addDataItem("domain", info.domain);
        }
        if (!TextUtils.isEmpty(info.email)) {
            req.addDataItem("email", info.email);
        }
        if (!TextUtils.isEmpty(info.phoneNumber)) {
            req.addDataItem("phone_number", info.phoneNumber);
        }
        if (!TextUtils.isEmpty(info.pass)) {
            req.addDataItem("password", info.pass);
        }
        if (!TextUtils.isEmpty(info.accessToken)) {
            req.addDataItem("access_token", info.accessToken);
        }
        if (!TextUtils.isEmpty(info.deviceId)) {
            req.addDataItem("device_id", info.deviceId);
        }
        // remember_device is sent only when true; false is expressed by leaving the key out.
        if (info.rememberDevice) {
            req.addDataItem("remember_device", info.rememberDevice);
        }
        // The code type is sent only together with a non-empty code, whatever value
        // verificationCodeType holds.
        if (!TextUtils.isEmpty(info.verificationCode)) {
            req.addDataItem("verification_code", info.verificationCode);
            req.addDataItem("verification_code_type", info.verificationCodeType);
        }
        // The result reaches the caller only through callback; this method returns before the
        // response arrives.
        SdkFactory.getBinderSdk().sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.isRequestSuccess()) {
                    // The new account is built from the account_id returned by the server.
                    String accountId = response.getDatas().stringValueWithKey("account_id");
                    if (callback != null) {
                        callback.onCompleted(new Account(accountId));
                    }
                } else {
                    if (callback != null) {
                        int errorCode = response.getErrorCode();
                        // For this error code the full error data is passed on as the message
                        if (errorCode == 2087) {
                            // Falls back to an empty message when the response carries no error
                            // object.
                            String errorMsg = "";
                            JsonResponseData error = response.getError();
                            if (error != null) {
                                errorMsg = error.toString();
                            }
                            callback.onError(errorCode, errorMsg);
                        } else {
                            // All other error codes pass only the error description.
                            callback.onError(errorCode, response.getErrorDescription());
                        }
                    }
                }
            }
        });
    }

    @Override
    public void addAccountWithVerificationCode(String domain, String email, String phoneNumber, String verificationCode, Interactor.Callback<Account> callback) {
        final JsonRequest req = new JsonRequest("ADD_ACCOUNT");
        req.setRequestId(UUID.randomUUID().toString());
        // type selects this flavor of ADD_ACCOUNT, a command name shared with addAccount and with
        // the JWT and invitation variants.
        req.addDataItem("type", "verification_code");
        if (!TextUtils.isEmpty(domain)) {
            req.addDataItem("domain", domain);
        }
        if (!TextUtils.isEmpty(email)) {
            req.addDataItem("email", email);
        }
        if (!TextUtils.isEmpty(phoneNumber)) {
            req.addDataItem("phone_number", phoneNumber);
        }
        if (!TextUtils.isEmpty(verificationCode)) {
            req.addDataItem("verification_code", verificationCode);
        }
        req.addDataItem("verification_code_type", !TextUtils.isEmpty(email) ? "email" : "sms");

        Log.d(TAG, "addAccountWithVerificationCode(), req={}", req);
        SdkFactory.getBinderSdk().sendRequest(req, (response, requestId) -> {
            Log.d(TAG, "addAccountWithVerificationCode(), response={}", response);
            if (response.isRequestSuccess()) {
                String accountId = response.getDatas().stringValueWithKey("account_id");
                if (callback != null) {
                    callback.onCompleted(new Account(accountId));
                }
            } else {
                if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void addAccountWithGoogleJWT(String domain, String googleJWT, Interactor.Callback<Account> callback) {
        final JsonRequest req = new JsonRequest("ADD_ACCOUNT");
        req.setRequestId(UUID.randomUUID().toString());
        // The type is always sent; an empty domain or token is left out rather than sent as an
        // empty value.
        req.addDataItem("type", "google_jwt");
        if (!TextUtils.isEmpty(domain)) {
            req.addDataItem("domain", domain);
        }
        if (!TextUtils.isEmpty(googleJWT)) {
            req.addDataItem("google_jwt", googleJWT);
        }
        Log.d(TAG, "addAccountWithGoogleJWT(), req={}", req);
        SdkFactory.getBinderSdk().sendRequest(req, (response, requestId) -> {
            Log.d(TAG, "addAccountWithGoogleJWT(), response={}", response);
            if (response.isRequestSuccess()) {
                String accountId = response.getDatas().stringValueWithKey("account_id");
                if (callback != null) {
                    callback.onCompleted(new Account(accountId));
                }
            } else {
                if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void addAccountWithAppleJWT(String domain, String appleJWT, Interactor.Callback<Account> callback) {
        final JsonRequest req = new JsonRequest("ADD_ACCOUNT");
        req.setRequestId(UUID.randomUUID().toString());
        // Same request shape as the Google variant, differing only in the type value and the
        // apple_jwt key.
        req.addDataItem("type", "apple_jwt");
        if (!TextUtils.isEmpty(domain)) {
            req.addDataItem("domain", domain);
        }
        if (!TextUtils.isEmpty(appleJWT)) {
            req.addDataItem("apple_jwt", appleJWT);
        }
        Log.d(TAG, "addAccountWithAppleJWT(), req={}", req);
        SdkFactory.getBinderSdk().sendRequest(req, (response, requestId) -> {
            Log.d(TAG, "addAccountWithAppleJWT(), response={}", response);
            if (response.isRequestSuccess()) {
                String accountId = response.getDatas().stringValueWithKey("account_id");
                if (callback != null) {
                    callback.onCompleted(new Account(accountId));
                }
            } else {
                if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void addAccountWithOrgInvitationToken(String domain, String orgInvitationToken, Interactor.Callback<Account> callback) {
        final JsonRequest req = new JsonRequest("ADD_ACCOUNT");
        req.setRequestId(UUID.randomUUID().toString());
        // Same shape as the JWT variants, with the invitation token under the org_invitation_token
        // key.
        req.addDataItem("type", "org_invitation_token");
        if (!TextUtils.isEmpty(domain)) {
            req.addDataItem("domain", domain);
        }
        if (!TextUtils.isEmpty(orgInvitationToken)) {
            req.addDataItem("org_invitation_token", orgInvitationToken);
        }
        Log.d(TAG, "addAccountWithOrgInvitationToken(), req={}", req);
        SdkFactory.getBinderSdk().sendRequest(req, (response, requestId) -> {
            Log.d(TAG, "addAccountWithOrgInvitationToken(), response={}", response);
            if (response.isRequestSuccess()) {
                JsonResponseData data = response.getDatas();
                // Unlike the other add methods, a successful response without data becomes an
                // error: the callback gets code 0 and the message "No account id".
                if (data != null) {
                    String accountId = data.stringValueWithKey("account_id");
                    if (callback != null) {
                        callback.onCompleted(new Account(accountId));
                    }
                } else {
                    if (callback != null) {
                        callback.onError(0, "No account id");
                    }
                }
            } else {
                if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public Account getAccountByUserId(String userId) {
        // A null or empty userId returns null without sending LIST_ACCOUNT; otherwise the first
        // account whose getUserId equals userId is returned, or null if none does.
        if (!TextUtils.isEmpty(userId)) {
            List<Account> accounts = retrieve();
            for (Account account : accounts) {
                if (TextUtils.equals(userId, account.getUserId())) {
                    return account;
                }
            }
        }
        return null;
    }

    @Override
    public Account getAccountById(@NonNull String accountId) {
        // Same search as getAccountByUserId, matched on object id instead; each call sends its own
        // request through retrieve.
        if (!TextUtils.isEmpty(accountId)) {
            List<Account> accounts = retrieve();
            for (Account account : accounts) {
                if (TextUtils.equals(accountId, account.getObjectId())) {
                    return account;
                }
            }
        }
        return null;
    }

    @Override
    public void updateAOSMStatus(@NonNull String accountId, @NonNull UserBinder binder, int status, Interactor.Callback<Void> callback) {
        final JsonRequest req = new JsonRequest("UPDATE_RSVP_STATUS_BY_ACCOUNT");
        req.setRequestId(UUID.randomUUID().toString());
        // is_aosm is always true for this command from both overloads.
        req.addDataItem("is_aosm", Boolean.TRUE);
        // An empty accountId leaves account_id out; board_id and rsvp_status are always sent, the
        // status as the caller's integer unchanged.
        if (!TextUtils.isEmpty(accountId)) {
            req.addDataItem("account_id", accountId);
        }
        req.addDataItem("board_id", binder.getBinderId());
        req.addDataItem("rsvp_status", status);
        Log.d(TAG, "updateAOSMStatus, req=" + req);
        SdkFactory.getBinderSdk().sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                Log.d(TAG, "updateAOSMStatus, resp=" + response);
                if (response.isRequestSuccess()) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void updateAOSMStatus(@NonNull String accountId, @NonNull MeetBinderObject meetBinder, int status, Interactor.Callback<Void> callback) {
        final JsonRequest req = new JsonRequest("UPDATE_RSVP_STATUS_BY_ACCOUNT");
        req.setRequestId(UUID.randomUUID().toString());
        req.addDataItem("is_aosm", Boolean.TRUE);
        if (!TextUtils.isEmpty(accountId)) {
            req.addDataItem("account_id", accountId);
        }
        // The only difference from the UserBinder overload is that the board id comes from the
        // meeting binder's object id rather than getBinderId.
        req.addDataItem("board_id", meetBinder.getObjectId());
        req.addDataItem("rsvp_status", status);
        Log.d(TAG, "updateAOSMStatus, req=" + req);
        SdkFactory.getBinderSdk().sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                Log.d(TAG, "updateAOSMStatus, resp=" + response);
                if (response.isRequestSuccess()) {
                    if (callback != null) {
                        callback.onCompleted(null);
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
     * Log tag shared by every method here.
     */
    private static final String TAG = "AccountListInteractor";
}
