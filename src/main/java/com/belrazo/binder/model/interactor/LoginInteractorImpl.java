/*
 * Builds JSON requests for sign-in, sign-up, verification codes, password reset, SSO option
 * lookup, org lookup and board access tokens, and hands each one to the binder SDK. Most public
 * methods follow the same path: create a JsonRequest with a command name, give it a random UUID
 * request id, add data items (and "domain" as an option item when one is given), then call
 * sdk.sendRequest with a listener. The listener comes either from a ResponseUtils factory or from
 * an inline handler that maps response data to the callback type. All requests share the one sdk
 * instance taken from SdkFactory at construction, and login responses also receive the optional
 * loginCallback. Results arrive asynchronously through callback.onCompleted or callback.onError;
 * only the SDK-null guards and the deprecated overload throw synchronously.
 */
package com.belrazo.binder.model.interactor;

import android.text.TextUtils;
import android.util.ArrayMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.ResponseUtils;
import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.SsoOption;
import com.belrazo.binder.model.util.CollectionUtil;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stateless apart from its two fields, so one instance can issue any number of concurrent
 * requests; each request is told apart only by its own UUID request id.
 */
public class LoginInteractorImpl implements LoginInteractor {
    /**
     * Set once by the constructor from SdkFactory and reused for every request. Methods with an
     * explicit guard throw IllegalStateException when it is null; methods without a guard expect
     * it to be non-null.
     */
    private final MxBinderSdk sdk;

    private static final String TAG = "LoginInteractor";
    /**
     * Extra listener handed to responseWithLogin and responseWith2FA together with each call's own
     * callback. It stays null when the no-argument constructor is used, so those helpers receive
     * null for it.
     */
    private Interactor.Callback<Interactor.Callback<Void>> loginCallback = null;

    /**
     * Leaves loginCallback null, so login responses are delivered only to the per-call callback
     * argument.
     */
    public LoginInteractorImpl() {
        sdk = SdkFactory.getBinderSdk();
    }

    /**
     * Stores the shared login callback before fetching the SDK; the callback is reused for every
     * later login call on this instance.
     */
    public LoginInteractorImpl(Interactor.Callback<Interactor.Callback<Void>> callback) {
        loginCallback = callback;
        sdk = SdkFactory.getBinderSdk();
    }

    /**
     * Sends a LOGIN request of type "email" with the raw email and password. Both values are added
     * even when null or empty, unlike the local-user overloads that filter empty fields.
     */
    @Override
    public void loginWithEmail(String email, String password, Interactor.Callback<Void> callback) {
        if (sdk != null) {
            // Every request in this class starts the same way: a command name plus a fresh random
            // UUID as request id, which the SDK passes back to the listener as reqId.
            JsonRequest req = new JsonRequest("LOGIN");
            String requestId = UUID.randomUUID().toString();
            req.setRequestId(requestId);
            req.addDataItem("type", "email");
            // for email login
            req.addDataItem("email", email);
            req.addDataItem("password", password);
            // responseWithLogin receives both the caller's callback and the instance-wide
            // loginCallback, so one response can reach two listeners.
            sdk.sendRequest(req, ResponseUtils.responseWithLogin(callback, loginCallback));
        } else {
            // Thrown before anything is sent, so the callback is never called in this case; the
            // caller must handle the exception instead.
            throw new IllegalStateException("The SDK must not be null");
        }
    }

    /**
     * Kept only to satisfy the interface: every call throws UnsupportedOperationException and the
     * callback is never invoked, whatever the arguments.
     */
    @Override
    public void loginWithEmail(String clientId, String secret, String email, String password, Interactor.Callback<Void> callback) {
        throw new UnsupportedOperationException("The login model is deprecated!");
    }

    /**
     * LOGIN of type "facebook" carrying the token under the generic "token" key; guarded against a
     * null SDK like the email login.
     */
    @Override
    public void loginWithFacebookToken(String token, Interactor.Callback<Void> callback) {
        if (sdk != null) {
            JsonRequest req = new JsonRequest("LOGIN");
            String requestId = UUID.randomUUID().toString();
            req.setRequestId(requestId);
            req.addDataItem("type", "facebook");
            // for facebook token login
            req.addDataItem("token", token);
            sdk.sendRequest(req, ResponseUtils.responseWithLogin(callback, loginCallback));
        } else {
            throw new IllegalStateException("The SDK must not be null");
        }
    }

    /**
     * LOGIN of type "google_v3", sending the token under "token"; the JWT flow below uses type
     * "google_jwt" with a differently named key instead.
     */
    @Override
    public void loginWithGoogleToken(String token, Interactor.Callback<Void> callback) {
        if (sdk != null) {
            JsonRequest req = new JsonRequest("LOGIN");
            String requestId = UUID.randomUUID().toString();
            req.setRequestId(requestId);
            req.addDataItem("type", "google_v3");
            // for google token login
            req.addDataItem("token", token);
            sdk.sendRequest(req, ResponseUtils.responseWithLogin(callback, loginCallback));
        } else {
            throw new IllegalStateException("The SDK must not be null");
        }
    }

    /**
     * LOGIN of type "user_id" that sends both the user id and a token; neither value is checked
     * for emptiness before being added.
     */
    @Override
    public void loginWithUserId(String userId, String token, Interactor.Callback<Void> callback) {
        if (sdk != null) {
            JsonRequest req = new JsonRequest("LOGIN");
            String requestId = UUID.randomUUID().toString();
            req.setRequestId(requestId);
            req.addDataItem("type", "user_id");
            // for user_id login
            req.addDataItem("user_id", userId);
            req.addDataItem("token", token);
            sdk.sendRequest(req, ResponseUtils.responseWithLogin(callback, loginCallback));
        } else {
            throw new IllegalStateException("The SDK must not be null");
        }
    }

    /**
     * LOGIN of type "token": the same "token" key as the social logins, told apart on the server
     * only by the "type" value.
     */
    @Override
    public void loginWithAccessToken(String token, Interactor.Callback<Void> callback) {
        if (sdk != null) {
            JsonRequest req = new JsonRequest("LOGIN");
            String requestId = UUID.randomUUID().toString();
            req.setRequestId(requestId);
            req.addDataItem("type", "token");
            // for token login
            req.addDataItem("token", token);
            sdk.sendRequest(req, ResponseUtils.responseWithLogin(callback, loginCallback));
        } else {
            throw new IllegalStateException("The SDK must not be null");
        }
    }

    /**
     * Puts the Weibo id under the same "user_id" key that loginWithUserId uses; only the "type"
     * value differs between the two requests.
     */
    @Override
    public void loginWithWeibo(String weiboId, String weiboAccessToken, Interactor.Callback<Void> callback) {
        if (sdk != null) {
            JsonRequest req = new JsonRequest("LOGIN");
            String requestId = UUID.randomUUID().toString();
            req.setRequestId(requestId);
            req.addDataItem("type", "weibo");
            req.addDataItem("user_id", weiboId);
            req.addDataItem("token", weiboAccessToken);
            sdk.sendRequest(req, ResponseUtils.responseWithLogin(callback, loginCallback));
        } else {
            throw new IllegalStateException("The SDK must not be null");
        }
    }

    /**
     * LOGIN of type "Tencent" that adds the consumer key as "oauth_consumer_key" beside the id and
     * token; all four items are sent even when null.
     */
    @Override
    public void loginWithQQ(String qqId, String qqAccessToken, String consumerKey, Interactor.Callback<Void> callback) {
        if (sdk != null) {
            JsonRequest req = new JsonRequest("LOGIN");
            String requestId = UUID.randomUUID().toString();
            req.setRequestId(requestId);
            req.addDataItem("type", "Tencent");
            req.addDataItem("user_id", qqId);
            req.addDataItem("token", qqAccessToken);
            req.addDataItem("oauth_consumer_key", consumerKey);
            sdk.sendRequest(req, ResponseUtils.responseWithLogin(callback, loginCallback));
        } else {
            throw new IllegalStateException("The SDK must not be null");
        }
    }

    /**
     * LOGIN of type "local_user". Email and password are always sent, while client_id is added
     * only when StringUtils.isEmpty says it is neither null nor "".
     */
    @Override
    public void loginWithLocal(@NonNull String email, @NonNull String password, String clientId, Interactor.Callback<Void> callback) {
        if (sdk != null) {
            JsonRequest req = new JsonRequest("LOGIN");
            String requestId = UUID.randomUUID().toString();
            req.setRequestId(requestId);
            req.addDataItem("type", "local_user");
            // for email login
            req.addDataItem("email", email);
            req.addDataItem("password", password);
            if (!StringUtils.isEmpty(clientId)) {
                req.addDataItem("client_id", clientId);
            }
            sdk.sendRequest(req, ResponseUtils.responseWithLogin(callback, loginCallback));
        } else {
            throw new IllegalStateException("The SDK must not be null");
        }
    }

    /**
     * Richer local-user LOGIN that answers through responseWith2FA instead of responseWithLogin.
     * Every optional field is added only when non-empty: with email null and a phone number set,
     * the request carries phone_number and password but no email key. It expects sdk to be set, as
     * there is no null guard here.
     */
    @Override
    public void loginWithLocal(@Nullable String email, @Nullable String phoneNumber, @NonNull String password, @Nullable String clientId,
                               String deviceId, boolean rememberDevice, String verificationCode, String verificationCodeType,
                               @Nullable final Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("LOGIN");
        String requestId = UUID.randomUUID().toString();
        req.setRequestId(requestId);
        req.addDataItem("type", "local_user");
        // for email login
        if (!TextUtils.isEmpty(email)) {
            req.addDataItem("email", email);
        }

        // for phone number login
        if (!TextUtils.isEmpty(phoneNumber)) {
            req.addDataItem("phone_number", phoneNumber);
        }
        // The password is sent in every case, even when neither email nor phone number was
        // supplied.
        req.addDataItem("password", password);

        // for client id
        if (!TextUtils.isEmpty(clientId)) {
            req.addDataItem("client_id", clientId);
        }

        // for device id
        if (!TextUtils.isEmpty(deviceId)) {
            req.addDataItem("device_id", deviceId);
        }

        // for remember device
        if (rememberDevice) {
            // A false value is left out rather than sent, so the server only ever sees
            // remember_device=true or no key at all.
            req.addDataItem("remember_device", rememberDevice);
        }

        // for 2-step verification
        if (!TextUtils.isEmpty(verificationCode)) {
            // The code type travels only together with a code and is not checked itself, so a code
            // with a null type still sends the type key.
            req.addDataItem("verification_code", verificationCode);
            req.addDataItem("verification_code_type", verificationCodeType);
        }

        Log.d(TAG, "loginWithLocal, requestId={}", requestId);
        sdk.sendRequest(req, ResponseUtils.responseWith2FA(callback, loginCallback));
    }

    /**
     * LOGIN of type "verification_code": identifies the account by email or phone and proves it
     * with a one-time code. The response is routed through responseWith2FA.
     */
    @Override
    public void loginWithVerificationCode(String email, String phoneNumber, String verificationCode, Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("LOGIN");
        String requestId = UUID.randomUUID().toString();
        req.setRequestId(requestId);
        req.addDataItem("type", "verification_code");
        if (!TextUtils.isEmpty(email)) {
            req.addDataItem("email", email);
        }
        if (!TextUtils.isEmpty(phoneNumber)) {
            req.addDataItem("phone_number", phoneNumber);
        }
        if (!TextUtils.isEmpty(verificationCode)) {
            req.addDataItem("verification_code", verificationCode);
        }
        String codeType = !TextUtils.isEmpty(email) ? "email" : "sms";
        req.addDataItem("verification_code_type", codeType);

        Log.d(TAG, "loginWithVerificationCode(), requestId={}", requestId);
        sdk.sendRequest(req, ResponseUtils.responseWith2FA(callback, loginCallback));
    }

    /**
     * LOGIN of type "google_jwt" whose token key has the same name as the type; an empty token is
     * simply left out and the request still goes out.
     */
    @Override
    public void loginWithGoogleJWT(String token, final Interactor.Callback<Void> callback) {
        final JsonRequest req = new JsonRequest("LOGIN");
        String requestId = UUID.randomUUID().toString();
        req.setRequestId(requestId);
        req.addDataItem("type", "google_jwt");
        if (!TextUtils.isEmpty(token)) {
            req.addDataItem("google_jwt", token);
        }

        Log.d(TAG, "loginWithGoogleJWT(), requestId={}", requestId);
        sdk.sendRequest(req, ResponseUtils.responseWith2FA(callback, loginCallback));
    }

    /**
     * Same shape as the Google JWT login, with type and token key "apple_jwt".
     */
    @Override
    public void loginWithAppleJWT(String token, final Interactor.Callback<Void> callback) {
        final JsonRequest req = new JsonRequest("LOGIN");
        String requestId = UUID.randomUUID().toString();
        req.setRequestId(requestId);
        req.addDataItem("type", "apple_jwt");
        if (!TextUtils.isEmpty(token)) {
            req.addDataItem("apple_jwt", token);
        }

        Log.d(TAG, "loginWithAppleJWT(), requestId={}", requestId);
        sdk.sendRequest(req, ResponseUtils.responseWith2FA(callback, loginCallback));
    }

    /**
     * LOGIN using an organisation invitation token; the token key is named like the type and is
     * dropped when empty.
     */
    @Override
    public void loginWithOrgInvitationToken(String invitationToken, final Interactor.Callback<Void> callback) {
        final JsonRequest req = new JsonRequest("LOGIN");
        String requestId = UUID.randomUUID().toString();
        req.setRequestId(requestId);
        req.addDataItem("type", "org_invitation_token");
        if (!TextUtils.isEmpty(invitationToken)) {
            req.addDataItem("org_invitation_token", invitationToken);
        }

        Log.d(TAG, "loginWithOrgInvitationToken(), requestId={}", requestId);
        sdk.sendRequest(req, ResponseUtils.responseWith2FA(callback, loginCallback));
    }

    /**
     * REGISTER request with email, names, password (sent under "passcode") and timezone, all added
     * unfiltered. responseWithNull handles the reply, so this callback is typed Void.
     */
    @Override
    public void register(String email, String firstName, String lastName, String password, String timezone, Interactor.Callback<Void> callback) {
        if (sdk != null) {
            JsonRequest req = new JsonRequest("REGISTER");
            String requestId = UUID.randomUUID().toString();
            req.setRequestId(requestId);

            req.addDataItem("email", email);
            req.addDataItem("first_name", firstName);
            req.addDataItem("last_name", lastName);
            req.addDataItem("passcode", password);
            req.addDataItem("timezone", timezone);
            // Logs only names and timezone; the email and password are kept out of the log line.
            Log.d(TAG, "register(), fn={}, ln={}, tz={}", firstName, lastName, timezone);
            sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
        } else {
            throw new IllegalStateException("The SDK must not be null");
        }
    }

    /**
     * Same REGISTER request as the overload above, with an optional verification code added only
     * when it is non-empty.
     */
    @Override
    public void register(String email, String verificationCode, String firstName, String lastName, String password, String timezone, Interactor.Callback<Void> callback) {
        if (sdk != null) {
            JsonRequest req = new JsonRequest("REGISTER");
            String requestId = UUID.randomUUID().toString();
            req.setRequestId(requestId);

            req.addDataItem("email", email);
            if (!StringUtils.isEmpty(verificationCode)) {
                req.addDataItem("verification_code", verificationCode);
            }
            req.addDataItem("first_name", firstName);
            req.addDataItem("last_name", lastName);
            req.addDataItem("passcode", password);
            req.addDataItem("timezone", timezone);
            Log.d(TAG, "register(), fn={}, ln={}, tz={}", firstName, lastName, timezone);
            sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
        } else {
            throw new IllegalStateException("The SDK must not be null");
        }
    }

    /**
     * Delegates with a null org id, which loginWithOrgId treats as empty, so the request carries
     * no "org_id".
     */
    @Override
    public void loginWithUniqueId(String clientId, String secret, String uniqueId, Interactor.Callback<Void> callback) {
        loginWithOrgId(clientId, secret, null, uniqueId, callback);
    }

    /**
     * LOGIN of type "client": client id, secret and unique id are always sent, and org_id only
     * when non-empty. A null SDK throws after the log line has been written.
     */
    @Override
    public void loginWithOrgId(String clientId, String secret, String orgId, String uniqueId, Interactor.Callback<Void> callback) {
        Log.d(TAG, "loginWithOrgId() called ");
        if (sdk != null) {
            JsonRequest req = new JsonRequest("LOGIN");
            String requestId = UUID.randomUUID().toString();
            req.setRequestId(requestId);

            req.addDataItem("type", "client");
            req.addDataItem("client_id", clientId);
            req.addDataItem("secret", secret);
            req.addDataItem("unique_id", uniqueId);
            if (!StringUtils.isEmpty(orgId)) {
                req.addDataItem("org_id", orgId);
            }
            sdk.sendRequest(req, ResponseUtils.responseWithLogin(callback, loginCallback));
        } else {
            throw new IllegalStateException("The SDK must not be null");
        }
    }

    /**
     * Synchronous check of the SDK's own session state; no request is sent. It throws rather than
     * returning false when the SDK is missing.
     */
    @Override
    public boolean isLoggedIn() {
        if (sdk != null) {
            return sdk.isLoggedIn();
        } else {
            throw new IllegalStateException("SDK cannot be null");
        }
    }

    /**
     * Asks for the password rule, passing the domain as an option item rather than a data item.
     * The listener hands the "rule" child of the response data to the callback, or null when the
     * response has no data. A null callback is allowed on both paths.
     */
    @Override
    public void getPasswordRule(String domain, final Interactor.Callback<JsonResponseData> callback) {
        JsonRequest req = new JsonRequest("GET_PASSWORD_RULE");
        String requestId = UUID.randomUUID().toString();
        req.setRequestId(requestId);
        if (!TextUtils.isEmpty(domain)) {
            req.addOptionItem("domain", domain);
        }
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                Log.d(TAG, "getPasswordRule(), response={}", resp);
                // Success is tested against the code type here, while several other listeners in
                // this class call isRequestSuccess instead.
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData resData = resp.getDatas();
                    JsonResponseData childData = null;
                    if (resData != null) {
                        childData = resData.dataWithKey("rule");
                    }
                    if (callback != null) {
                        callback.onCompleted(childData);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Sends only the email; the Void callback learns success or failure through responseWithNull.
     */
    @Override
    public void verifyEmail(@NonNull String email, Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("VERIFY_EMAIL");
        String requestId = UUID.randomUUID().toString();
        req.setRequestId(requestId);

        req.addDataItem("email", email);
        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * Sends email and code together; both are annotated non-null and are added without emptiness
     * checks.
     */
    @Override
    public void verifyEmailCode(@NonNull String email, @NonNull String code, Interactor.Callback<Void> callback) {
        JsonRequest req = new JsonRequest("VERIFY_EMAIL_CODE");
        String requestId = UUID.randomUUID().toString();
        req.setRequestId(requestId);

        req.addDataItem("email", email);
        req.addDataItem("verification_code", code);
        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * REGISTER carrying an invitation token. Most fields are added only when non-empty, but
     * passcode and timezone are always sent, so a null timezone still produces the key. The reply
     * goes through responseWithAccessToken, which fills a String callback.
     */
    @Override
    public void registerWithToken(@Nullable String domain, @Nullable String email, @Nullable String phoneNumber, @NonNull String password, @NonNull String token, String fullName, @Nullable String firstName, @Nullable String lastName, @Nullable String title, @Nullable String timezone, @Nullable Interactor.Callback<String> callback) {
        if (sdk != null) {
            final JsonRequest req = new JsonRequest("REGISTER");
            String requestId = UUID.randomUUID().toString();
            req.setRequestId(requestId);
            if (!TextUtils.isEmpty(domain)) {
                req.addOptionItem("domain", domain);
            }
            if (!TextUtils.isEmpty(email)) {
                req.addDataItem("email", email);
            }
            if (!TextUtils.isEmpty(phoneNumber)) {
                req.addDataItem("phone_number", phoneNumber);
            }
            if (!TextUtils.isEmpty(title)) {
                req.addDataItem("title", title);
            }
            if (!TextUtils.isEmpty(token)) {
                req.addDataItem("invitation_token", token);
            }
            if (!TextUtils.isEmpty(fullName)) {
                req.addDataItem("full_name", fullName);
            }
            if (!TextUtils.isEmpty(firstName)) {
                req.addDataItem("first_name", firstName);
            }
            if (!TextUtils.isEmpty(lastName)) {
                req.addDataItem("last_name", lastName);
            }
            req.addDataItem("passcode", password);
            req.addDataItem("timezone", timezone);

            Log.d(TAG, "registerWithToken(), requestId={}", requestId);
            sdk.sendRequest(req, ResponseUtils.responseWithAccessToken(callback));
        } else {
            throw new IllegalStateException("The SDK must not be null");
        }
    }

    /**
     * Shared body of the two QR/invitation registrations. It copies the caller's flag map first,
     * then adds the account under "phone_number" or "email", the passcode, names and an optional
     * code. first_name and last_name are added even when null.
     */
    private void registerWithCodeInternal(String domain, @NonNull ArrayMap<String, Object> params, @NonNull String account, boolean isPhoneNumber, @NonNull String passcode, String fullName, @NonNull String firstName, @Nullable String lastName, @Nullable String code, @Nullable final Interactor.Callback<String> callback) {
        final JsonRequest req = new JsonRequest("REGISTER_LOCAL_USER_WITH_QR_TOKEN");
        String requestId = UUID.randomUUID().toString();
        req.setRequestId(requestId);

        // Copies per-user-type items such as is_internal_user and the token chosen by the public
        // wrapper, so this method needs no user-type branching of its own.
        for (String key : params.keySet()) {
            req.addDataItem(key, params.get(key));
        }

        // The boolean chooses the key: an account "+15550100" with isPhoneNumber true goes out as
        // phone_number, otherwise the same value is sent as email.
        if (isPhoneNumber) {
            req.addDataItem("phone_number", account);
        } else {
            req.addDataItem("email", account);
        }

        req.addDataItem("passcode", passcode);
        if (!TextUtils.isEmpty(fullName)) {
            req.addDataItem("full_name", fullName);
        }
        req.addDataItem("first_name", firstName);
        req.addDataItem("last_name", lastName);
        if (!TextUtils.isEmpty(code)) {
            req.addDataItem("verification_code", code);
        }
        if (!TextUtils.isEmpty(domain)) {
            req.addOptionItem("domain", domain);
        }

        Log.d(TAG, "registerWithCodeInternal(), requestId={}", requestId);
        sdk.sendRequest(req, ResponseUtils.responseWithAccessToken(callback));
    }

    /**
     * Client-user variant: marks the user as external, asks for no relation board and sends the QR
     * code as "qr_token". Profile fields are left to registerWithCodeInternal.
     */
    @Override
    public void registerClientUserWithCode(String domain, @NonNull String account, boolean isPhoneNumber, @NonNull String passcode, String fullName, @NonNull String firstName, @Nullable String lastName, @NonNull String qrCode, @Nullable String code, @Nullable final Interactor.Callback<String> callback) {
        Log.d(TAG, "registerClientUserWithCode()");
        ArrayMap<String, Object> dataMap = new ArrayMap<>();
        dataMap.put("is_internal_user", false);
        dataMap.put("no_relation_board", true);
        dataMap.put("qr_token", qrCode);
        registerWithCodeInternal(domain, dataMap, account, isPhoneNumber, passcode, fullName, firstName, lastName, code, callback);
    }

    /**
     * Internal-user variant: is_internal_user true, no_relation_board false, an optional title,
     * and the invitation code sent as "invitation_token".
     */
    @Override
    public void registerInternalUserWithCode(String domain,
                                             @NonNull String account,
                                             boolean isPhoneNumber,
                                             @NonNull String passcode,
                                             String fullName,
                                             @NonNull String firstName,
                                             @Nullable String lastName,
                                             @Nullable String title,
                                             @NonNull String invitationCode,
                                             @Nullable String code,
                                             @Nullable final Interactor.Callback<String> callback) {
        Log.d(TAG, "registerInternalUserWithCode()");
        ArrayMap<String, Object> dataMap = new ArrayMap<>();
        dataMap.put("is_internal_user", true);
        dataMap.put("no_relation_board", false);
        if (!TextUtils.isEmpty(title)) {
            dataMap.put("title", title);
        }
        dataMap.put("invitation_token", invitationCode);
        registerWithCodeInternal(domain, dataMap, account, isPhoneNumber, passcode, fullName, firstName, lastName, code, callback);
    }

    /**
     * One-step registration with a code. A client user (isInternalUser false) also gets
     * no_relation_board=true. The token's key depends on the user type, and the token is dropped
     * entirely when skipRelationBoard is true. Example: client user, skip false, token "t" sends
     * qr_token=t; the same call with skip true sends no token.
     */
    @Override
    public void registerWithVerificationCode(String domain, boolean isInternalUser, String email, String phoneNumber, String fullName, String firstName, String lastName, String title, String passcode, String verificationCode, String verificationCodeType, boolean skipRelationBoard, String token, final Interactor.Callback<String> callback) {
        final JsonRequest req = new JsonRequest("REGISTER_USER_WITH_VERIFICATION_CODE");
        String requestId = UUID.randomUUID().toString();
        req.setRequestId(requestId);
        if (!TextUtils.isEmpty(domain)) {
            req.addOptionItem("domain", domain);
        }
        req.addDataItem("is_internal_user", isInternalUser);
        if (!isInternalUser) {
            req.addDataItem("no_relation_board", true);
        }
        if (!TextUtils.isEmpty(email)) {
            req.addDataItem("email", email);
        }
        if (!TextUtils.isEmpty(phoneNumber)) {
            req.addDataItem("phone_number", phoneNumber);
        }
        // Profile fields use the shared helper, so here, unlike register, an empty passcode is
        // omitted instead of being sent.
        addProfileItems(req, fullName, firstName, lastName, title, passcode);

        if (!TextUtils.isEmpty(verificationCode)) {
            req.addDataItem("verification_code", verificationCode);
        }

        if (!TextUtils.isEmpty(verificationCodeType)) {
            req.addDataItem("verification_code_type", verificationCodeType);
        }
        // Both conditions must hold: a non-empty token and no request to skip the relation board.
        if (!TextUtils.isEmpty(token) && !skipRelationBoard) {
            if (isInternalUser) {
                // for internal user
                req.addDataItem("invitation_token", token);
            } else {
                // for client user
                req.addDataItem("qr_token", token);
            }
        }
        Log.d(TAG, "registerWithVerificationCode(), requestId={}", requestId);
        sdk.sendRequest(req, ResponseUtils.responseWithAccessToken(callback));
    }

    /**
     * Adds each of the five profile fields only when non-empty; callers that always need a key
     * must add it themselves.
     */
    private static void addProfileItems(JsonRequest req, String fullName, String firstName, String lastName, String userTitle, String password) {
        if (!TextUtils.isEmpty(fullName)) {
            req.addDataItem("full_name", fullName);
        }
        if (!TextUtils.isEmpty(firstName)) {
            req.addDataItem("first_name", firstName);
        }
        if (!TextUtils.isEmpty(lastName)) {
            req.addDataItem("last_name", lastName);
        }
        if (!TextUtils.isEmpty(userTitle)) {
            req.addDataItem("title", userTitle);
        }
        if (!TextUtils.isEmpty(password)) {
            req.addDataItem("passcode", password);
        }
    }

    /**
     * Adds domain, user type and the invitation token shared by the JWT registrations. Key choice:
     * skipRelationBoard true always gives invitation_token; otherwise internal users get
     * invitation_token and client users qr_token. Unlike registerWithVerificationCode, a skipped
     * relation board still sends the token.
     */
    private static void addInvitationItems(JsonRequest req, String domain, boolean isInternalUser, boolean skipRelationBoard, String token) {
        if (!TextUtils.isEmpty(domain)) {
            req.addOptionItem("domain", domain);
        }
        // for client/internal user
        req.addDataItem("is_internal_user", isInternalUser);
        // for client user
        if (!isInternalUser) {
            req.addDataItem("no_relation_board", true);
        }

        if (!TextUtils.isEmpty(token)) {
            if (skipRelationBoard) {
                req.addDataItem("invitation_token", token);
            } else if (isInternalUser) {
                req.addDataItem("invitation_token", token);
            } else {
                // for client user
                req.addDataItem("qr_token", token);
            }
        }
    }

    /**
     * Maps the numeric action onto a string: 1 becomes "register", 2 "reset_password", 3 "login".
     * Any other value, for example 0, leaves actionValue null, so no action key is sent. The other
     * fields are each added only when non-empty.
     */
    private static void addActionItems(JsonRequest req, String domain, String userId, String qrToken, int action) {
        String actionValue = null;
        if (action == 1) {
            actionValue = "register";
        } else if (action == 2) {
            actionValue = "reset_password";
        } else if (action == 3) {
            actionValue = "login";
        }
        if (!TextUtils.isEmpty(actionValue)) {
            req.addDataItem("action", actionValue);
        }
        if (!TextUtils.isEmpty(userId)) {
            req.addDataItem("user_id", userId);
        }
        if (!TextUtils.isEmpty(qrToken)) {
            req.addDataItem("qr_token", qrToken);
        }
        if (!TextUtils.isEmpty(domain)) {
            req.addOptionItem("domain", domain);
        }
    }

    /**
     * JWT registration: invitation items first, then profile items, then the Google token under
     * "google_jwt". The reply goes to responseWithAccessToken, which fills a String callback.
     */
    @Override
    public void registerWithGoogleJWT(String domain, boolean isInternalUser, String fullName, String firstName, String lastName, String title, String passcode, String token, boolean skipRelationBoard, String invitationToken, final Interactor.Callback<String> callback) {
        final JsonRequest req = new JsonRequest("REGISTER_USER_WITH_GOOGLE_JWT");
        String requestId = UUID.randomUUID().toString();
        req.setRequestId(requestId);

        addInvitationItems(req, domain, isInternalUser, skipRelationBoard, invitationToken);
        addProfileItems(req, fullName, firstName, lastName, title, passcode);

        if (!TextUtils.isEmpty(token)) {
            req.addDataItem("google_jwt", token);
        }

        Log.d(TAG, "registerWithGoogleJWT(), requestId={}", requestId);
        sdk.sendRequest(req, ResponseUtils.responseWithAccessToken(callback));
    }

    /**
     * Same flow as the Google JWT registration, with its own command and the token sent under
     * "apple_jwt".
     */
    @Override
    public void registerWithAppleJWT(String domain, boolean isInternalUser, String fullName, String firstName, String lastName, String title, String passcode, String token, boolean skipRelationBoard, String invitationToken, final Interactor.Callback<String> callback) {
        final JsonRequest req = new JsonRequest("REGISTER_USER_WITH_APPLE_JWT");
        String requestId = UUID.randomUUID().toString();
        req.setRequestId(requestId);

        addInvitationItems(req, domain, isInternalUser, skipRelationBoard, invitationToken);
        addProfileItems(req, fullName, firstName, lastName, title, passcode);

        if (!TextUtils.isEmpty(token)) {
            req.addDataItem("apple_jwt", token);
        }

        Log.d(TAG, "registerWithAppleJWT(), requestId={}", requestId);
        sdk.sendRequest(req, ResponseUtils.responseWithAccessToken(callback));
    }

    /**
     * Requests a new local verification code by email. The action code and identifiers come from
     * addActionItems, and the email is added only when non-empty.
     */
    @Override
    public void sendLocalEmailCode(String domain,
                                   String userId,
                                   String email,
                                   String qrToken,
                                   int action,
                                   Interactor.Callback<Void> callback) {
        if (sdk != null) {
            JsonRequest req = new JsonRequest("RESEND_LOCAL_VERIFICATION_CODE_EMAIL");
            String requestId = UUID.randomUUID().toString();
            req.setRequestId(requestId);

            addActionItems(req, domain, userId, qrToken, action);
            if (!TextUtils.isEmpty(email)) {
                req.addDataItem("email", email);
            }
            // Logs the whole request object, so everything it holds is written at debug level.
            Log.d(TAG, "sendLocalEmailCode: req={}", req);
            sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
        } else {
            throw new IllegalStateException("The SDK must not be null");
        }
    }

    /**
     * Checks an emailed local code; responseWithVerifyLocalCode turns the reply into a
     * BizGroupMember for the callback. User id, email and domain are each optional.
     */
    @Override
    public void verifyLocalEmailCode(String domain,
                                             String userId,
                                             String email,
                                             @NonNull String verificationCode,
                                             @Nullable final Interactor.Callback<BizGroupMember> callback) {
        if (sdk != null) {
            JsonRequest req = new JsonRequest("VERIFY_LOCAL_EMAIL_CODE");
            String requestId = UUID.randomUUID().toString();
            req.setRequestId(requestId);
            if (!TextUtils.isEmpty(userId)) {
                req.addDataItem("user_id", userId);
            }
            if (!TextUtils.isEmpty(email)) {
                req.addDataItem("email", email);
            }
            // The code is annotated non-null, but it is still filtered, so an empty string leads
            // to a request without any code.
            if (!TextUtils.isEmpty(verificationCode)) {
                req.addDataItem("verification_code", verificationCode);
            }
            if (!TextUtils.isEmpty(domain)) {
                req.addOptionItem("domain", domain);
            }
            Log.d(TAG, "verifyLocalEmailCode: requestId={}", requestId);
            sdk.sendRequest(req, ResponseUtils.responseWithVerifyLocalCode(callback));
        } else {
            throw new IllegalStateException("The SDK must not be null");
        }
    }

    /**
     * Resends the invitation email using the RESEND_INVITATION_EMAIL command; the email is dropped
     * when empty, even though it is annotated non-null.
     */
    @Override
    public void resendConfirmationEmail(@NonNull String email, Interactor.Callback<Void> callback) {
        if (sdk != null) {
            JsonRequest req = new JsonRequest("RESEND_INVITATION_EMAIL");
            String requestId = UUID.randomUUID().toString();
            req.setRequestId(requestId);
            if (!StringUtils.isEmpty(email)) {
                req.addDataItem("email", email);
            }
            sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
        } else {
            throw new IllegalStateException("The SDK must not be null");
        }
    }

    /**
     * SMS counterpart of the email resend, keyed by "phone_number".
     */
    @Override
    public void resendConfirmationSms(@NonNull String phoneNumber, Interactor.Callback<Void> callback) {
        if (sdk != null) {
            JsonRequest req = new JsonRequest("RESEND_INVITATION_SMS");
            String requestId = UUID.randomUUID().toString();
            req.setRequestId(requestId);
            if (!TextUtils.isEmpty(phoneNumber)) {
                req.addDataItem("phone_number", phoneNumber);
            }
            sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
        } else {
            throw new IllegalStateException("The SDK must not be null");
        }
    }

    /**
     * Passing null means no domain option is added, so the request goes out without a domain.
     */
    @Override
    public void retrieveSsoOptions(Interactor.Callback<SsoOption> callback) {
        retrieveSsoOptions(null, callback);
    }

    /**
     * Reads the configured identity providers and reduces them to at most one "normal" and one
     * "local" provider, stamped with the current time. A null callback makes a successful response
     * be dropped without parsing, while errors are forwarded only when a callback exists.
     */
    @Override
    public void retrieveSsoOptions(@Nullable final String domain, final Interactor.Callback<SsoOption> callback) {
        Log.d(TAG, "retrieveSsoOptions: domain={}", domain);
        JsonRequest req = new JsonRequest("READ_SSO_OPTIONS");
        String requestId = UUID.randomUUID().toString();
        req.setRequestId(requestId);
        if (!TextUtils.isEmpty(domain)) {
            req.addOptionItem("domain", domain);
        }

        Log.d(TAG, "retrieveSsoOptions, req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                Log.d(TAG, "retrieveSsoOptions, resp={}", resp.toString());

                if (resp.isRequestSuccess()) {
                    if (callback == null) {
                        return;
                    }
                    JsonResponseData data = resp.getDatas();
                    // Two distinct empty outcomes: no data at all gives the no-argument SsoOption,
                    // while data with an empty "idps" list gives all-null fields plus a timestamp.
                    if (data == null) {
                        callback.onCompleted(new SsoOption());

                        return;
                    }

                    List<JsonResponseData> options = data.datasWithKey("idps");
                    if (CollectionUtil.isEmpty(options)) {
                        // no IDPs configured
                        callback.onCompleted(new SsoOption(null, null, null, null, System.currentTimeMillis()));

                        return;
                    }

                    String normalIdpName = null;
                    String normalIdpId = null;
                    String localIdpName = null;
                    String localIdpId = null;

                    // Each entry must have a name, an id and a non-empty role list, or it is
                    // skipped. The first entry holding ROLE_TYPE_NORMAL fills the normal slot and
                    // the first holding ROLE_TYPE_LOCAL fills the local slot. For entries A
                    // [NORMAL], B [LOCAL, NORMAL], C [LOCAL], the result is normal=A and local=B,
                    // and C is never read.
                    for (JsonResponseData option : options) {
                        String idpName = option.stringValueWithKey("idp_name");
                        String idpId = option.stringValueWithKey("idp_id");
                        List<String> roles = option.stringArrayValueWithKey("idp_roles");

                        // Skipped entries are only logged; they neither fail the request nor
                        // change the slots already filled.
                        if (TextUtils.isEmpty(idpName) || TextUtils.isEmpty(idpId) || CollectionUtil.isEmpty(roles)) {
                            Log.w(TAG, "retrieveSsoOptions, malformed response data ={}", resp.toString());
                            continue;
                        }

                        // One entry can fill both slots if it lists both roles; unknown role
                        // strings are logged, and the loop moves on.
                        final int size = roles.size();
                        for (int i = 0; i < size; i++) {
                            if ("ROLE_TYPE_NORMAL".equals(roles.get(i))) {
                                if (TextUtils.isEmpty(normalIdpId)) {
                                    // take the first one for normal role as default IDP
                                    normalIdpId = idpId;
                                    normalIdpName = idpName;
                                }
                            } else if ("ROLE_TYPE_LOCAL".equals(roles.get(i))) {
                                if (TextUtils.isEmpty(localIdpId)) {
                                    // take the first one for local role as default IDP
                                    localIdpId = idpId;
                                    localIdpName = idpName;
                                }
                            } else {
                                Log.w(TAG, "retrieveSsoOptions, malformed response data ={}", resp.toString());
                            }
                        }

                        // got both default IDPs
                        if (!TextUtils.isEmpty(normalIdpId) && !TextUtils.isEmpty(localIdpId)) {
                            break;
                        }
                    }


                    // Either slot may still be null here when no entry carried that role; the
                    // callback still receives a completed SsoOption.
                    callback.onCompleted(new SsoOption(normalIdpName, normalIdpId, localIdpName, localIdpId, System.currentTimeMillis()));
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Sends RESET_PASSWORD with only the email, which is dropped when empty; the two resetPassword
     * overloads reuse the same command with different fields.
     */
    @Override
    public void sendPasswordResetLink(String email, Interactor.Callback<Void> callback) {
        Log.d(TAG, "sendPasswordResetLink()");
        JsonRequest req = new JsonRequest("RESET_PASSWORD");
        String requestId = UUID.randomUUID().toString();
        req.setRequestId(requestId);
        if (!TextUtils.isEmpty(email)) {
            req.addDataItem("email", email);
        }
        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * Shared sender for both password resets: it copies the identifying params first, then adds
     * the new password and an optional domain option.
     */
    private void sendResetPasswordRequest(String domain, @NonNull final Map<String, String> params, @NonNull String password, @Nullable final Interactor.Callback<Void> callback) {
        final JsonRequest req = new JsonRequest("RESET_PASSWORD");
        String requestId = UUID.randomUUID().toString();
        req.setRequestId(requestId);

        for (String key : params.keySet()) {
            req.addDataItem(key, params.get(key));
        }

        req.addDataItem("password", password);
        if (!TextUtils.isEmpty(domain)) {
            req.addOptionItem("domain", domain);
        }

        Log.d(TAG, "resetPassword, requestId={}", requestId);
        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * Identifies the account by phone number or email, chosen by isPhoneNumber, and proves
     * ownership with a verification code.
     */
    @Override
    public void resetPassword(String domain, @NonNull String account, boolean isPhoneNumber, @NonNull String verificationCode, @NonNull String password, @Nullable final Interactor.Callback<Void> callback) {
        // Capacity 2 matches the two entries put below; the map is read only by
        // sendResetPasswordRequest.
        Map<String, String> params = new ArrayMap<>(2);
        params.put(isPhoneNumber ? "phone_number" : "email", account);
        params.put("verification_code", verificationCode);
        sendResetPasswordRequest(domain, params, password, callback);
    }

    /**
     * Token-based reset: only "token" is put into the params, and the password is added by the
     * shared sender.
     */
    @Override
    public void resetPassword(@Nullable final String domain, @NonNull String token, @NonNull String password, @Nullable final Interactor.Callback<Void> callback) {
        Map<String, String> params = new ArrayMap<>(2);
        params.put("token", token);
        sendResetPasswordRequest(domain, params, password, callback);
    }

    /**
     * Sends a contact message; the sender address goes under "email". The log line includes the
     * name and the full message text.
     */
    @Override
    public void contactUs(String domain, String from, String name, String content, Interactor.Callback<Void> callback) {
        Log.d(TAG, "contactUs(), domain={}, name={}, message={}", domain, name, content);
        JsonRequest req = new JsonRequest("CONTACT_US");
        String requestId = UUID.randomUUID().toString();
        req.setRequestId(requestId);
        req.addDataItem("email", from);
        req.addDataItem("name", name);
        req.addDataItem("message", content);
        if (!TextUtils.isEmpty(domain)) {
            req.addOptionItem("domain", domain);
        }
        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * SMS counterpart of sendLocalEmailCode, using the same action mapping; it expects sdk to be
     * set, with no null guard.
     */
    @Override
    public void sendLocalSmsCode(String domain,
                                 String userId,
                                 String phoneNumber,
                                 @Nullable String qrToken,
                                 int action,
                                 @Nullable Interactor.Callback<Void> callback) {
        final JsonRequest req = new JsonRequest("RESEND_LOCAL_VERIFICATION_CODE_SMS");
        String requestId = UUID.randomUUID().toString();
        req.setRequestId(requestId);
        addActionItems(req, domain, userId, qrToken, action);
        if (!TextUtils.isEmpty(phoneNumber)) {
            req.addDataItem("phone_number", phoneNumber);
        }
        Log.d(TAG, "sendLocalSmsCode: req={}", req);
        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * Verifies an SMS local code; like the email variant, it filters every field for emptiness and
     * returns a BizGroupMember through responseWithVerifyLocalCode.
     */
    @Override
    public void verifyLocalSmsCode(String domain, String userId, String phoneNumber, @NonNull String verificationCode, @Nullable final Interactor.Callback<BizGroupMember> callback) {
        final JsonRequest req = new JsonRequest("VERIFY_LOCAL_SMS_CODE");
        String requestId = UUID.randomUUID().toString();
        req.setRequestId(requestId);
        if (!TextUtils.isEmpty(userId)) {
            req.addDataItem("user_id", userId);
        }
        if (!TextUtils.isEmpty(phoneNumber)) {
            req.addDataItem("phone_number", phoneNumber);
        }
        if (!TextUtils.isEmpty(verificationCode)) {
            req.addDataItem("verification_code", verificationCode);
        }
        if (!TextUtils.isEmpty(domain)) {
            req.addOptionItem("domain", domain);
        }
        Log.d(TAG, "verifyLocalSmsCode: requestId={}", requestId);
        sdk.sendRequest(req, ResponseUtils.responseWithVerifyLocalCode(callback));
    }

    /**
     * Builds a VERIFY_LOCAL_GOOGLE_JWT request; the domain and response handling are left to
     * verifyJwt.
     */
    @Override
    public void verifyGoogleJWT(String domain, String token, final Interactor.Callback<BizGroupMember> callback) {
        final JsonRequest req = new JsonRequest("VERIFY_LOCAL_GOOGLE_JWT");
        String requestId = UUID.randomUUID().toString();
        req.setRequestId(requestId);
        if (!TextUtils.isEmpty(token)) {
            req.addDataItem("google_jwt", token);
        }

        verifyJwt(req, domain, callback);
    }

    /**
     * Apple version of the JWT check; only the command name and the token key differ from the
     * Google one.
     */
    @Override
    public void verifyAppleWT(String domain, String token, final Interactor.Callback<BizGroupMember> callback) {
        final JsonRequest req = new JsonRequest("VERIFY_LOCAL_APPLE_JWT");
        String requestId = UUID.randomUUID().toString();
        req.setRequestId(requestId);
        if (!TextUtils.isEmpty(token)) {
            req.addDataItem("apple_jwt", token);
        }
        verifyJwt(req, domain, callback);
    }

    /**
     * Finishes a JWT verify request and parses the reply. The callback gets a BizGroupMember only
     * when both group_id and group_user_id are non-empty; with group_id "g1" but no group_user_id,
     * it completes with null. Error responses go to onError when a callback exists.
     */
    private void verifyJwt(final JsonRequest req, String domain, final Interactor.Callback<BizGroupMember> callback) {
        if (!TextUtils.isEmpty(domain)) {
            req.addOptionItem("domain", domain);
        }

        Log.d(TAG, "verifyJWT: req={}", req);
        sdk.sendRequest(req, (resp, reqId) -> {
            Log.d(TAG, "verifyJWT: response={}", resp);
            if (resp.isRequestSuccess()) {
                BizGroupMember bizGroupMember = null;
                JsonResponseData responseData = resp.getDatas();
                String orgId = null;
                String userId = null;
                if (responseData != null) {
                    orgId = responseData.stringValueWithKey("group_id");
                    userId = responseData.stringValueWithKey("group_user_id");
                    if (!TextUtils.isEmpty(orgId) && !TextUtils.isEmpty(userId)) {
                        bizGroupMember = new BizGroupMember(orgId, userId);
                    }
                }
                if (callback != null) {
                    callback.onCompleted(bizGroupMember);
                }
            } else {
                if (callback != null) {
                    callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                }
            }
        });
    }

    /**
     * Decodes an email verification token into its group and user ids; the token_type value is
     * fixed for this call.
     */
    @Override
    public void decodeEmailToken(@Nullable String domain, @NonNull String token, final Interactor.Callback<BizGroupMember> callback) {
        final JsonRequest req = new JsonRequest("DECODE_TOKEN");
        String requestId = UUID.randomUUID().toString();
        req.setRequestId(requestId);
        if (!TextUtils.isEmpty(domain)) {
            req.addOptionItem("domain", domain);
        }

        req.addDataItem("token", token);
        req.addDataItem("token_type", "email_verification_token");

        Log.d(TAG, "decodeEmailToken(), req={}", req);
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String reqId) {
                Log.d(TAG, "decodeEmailToken(), response={}", resp.toString());
                // The null-callback check comes first, so with no callback nothing further happens
                // for success or failure.
                if (callback == null) {
                    return;
                }
                if (resp.isRequestSuccess()) {
                    JsonResponseData responseData = resp.getDatas();
                    BizGroupMember bizGroupMember = null;
                    String orgId = null;
                    String userId = null;
                    if (responseData != null) {
                        orgId = responseData.stringValueWithKey("group_id");
                        userId = responseData.stringValueWithKey("group_user_id");

                        // Both ids are required; if either is missing the callback completes with
                        // null instead of an error.
                        if (!TextUtils.isEmpty(orgId) && !TextUtils.isEmpty(userId)) {
                            bizGroupMember = new BizGroupMember(orgId, userId);
                        }
                    }
                    callback.onCompleted(bizGroupMember);
                } else {
                    callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                }
            }
        });
    }

    /**
     * Delegates to a static method on MyProfileInteractorImpl, so this instance's sdk and
     * loginCallback are not used by this call.
     */
    @Override
    public void decodeInvitationToken(@Nullable String domain, @NonNull String token, Interactor.Callback<BizGroupMember> callback) {
        MyProfileInteractorImpl.decodeInvitationToken(domain, token, callback);
    }

    /**
     * Requests a global verification code sent by email or SMS; each of email, phone and domain is
     * added only when non-empty, and both email and phone may be sent together.
     */
    @Override
    public void fetchGlobalVerificationCode(String domain, String email, String phoneNumber,
                                            Interactor.Callback<Void> callback) {
        if (sdk != null) {
            final JsonRequest req = new JsonRequest("RESEND_GLOBAL_VERIFICATION_CODE_EMAIL_SMS");
            String requestId = UUID.randomUUID().toString();
            req.setRequestId(requestId);

            if (!TextUtils.isEmpty(email)) {
                req.addDataItem("email", email);
            }
            if (!TextUtils.isEmpty(phoneNumber)) {
                req.addDataItem("phone_number", phoneNumber);
            }
            if (!TextUtils.isEmpty(domain)) {
                req.addOptionItem("domain", domain);
            }

            Log.d(TAG, "fetchGlobalVerificationCode: req={}", req);
            sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
        } else {
            throw new IllegalStateException("The SDK must not be null");
        }
    }

    /**
     * Looks up organisations for an email or phone number plus a code; responseWithOrgList
     * converts the reply into a list of strings for the callback.
     */
    @Override
    public void lookUpOrgsByEmailOrPhoneNumber(String domain,
                                               String email,
                                               String phoneNumber,
                                               String verificationCode,
                                               String appId,
                                               Interactor.Callback<List<String>> callback) {
        if (sdk != null) {
            final JsonRequest req = new JsonRequest("LOOKUP_ORG_BY_EMAIL_SMS");
            String requestId = UUID.randomUUID().toString();
            req.setRequestId(requestId);

            if (!TextUtils.isEmpty(email)) {
                req.addDataItem("email", email);
            }
            if (!TextUtils.isEmpty(phoneNumber)) {
                req.addDataItem("phone_number", phoneNumber);
            }
            if (!TextUtils.isEmpty(verificationCode)) {
                req.addDataItem("verification_code", verificationCode);
            }
            if (!TextUtils.isEmpty(appId)) {
                req.addDataItem("app_id", appId);
            }
            if (!TextUtils.isEmpty(domain)) {
                req.addOptionItem("domain", domain);
            }
            Log.d(TAG, "lookUpOrgsByEmailOrPhoneNumber: requestId={}", requestId);
            sdk.sendRequest(req, ResponseUtils.responseWithOrgList(callback));
        } else {
            throw new IllegalStateException("The SDK must not be null");
        }
    }

    /**
     * Email wins over phone: with both given, only email is sent; the phone number is used only
     * when the email is empty. The verification code is always added, even if null.
     */
    @Override
    public void deleteMyAccount(String email, String phoneNumber, String verificationCode, Interactor.Callback<Void> callback) {
        Log.d(TAG, "deleteMyAccount()");
        JsonRequest req = new JsonRequest("DELETE_MY_ACCOUNT");
        String requestId = UUID.randomUUID().toString();
        req.setRequestId(requestId);

        if (!TextUtils.isEmpty(email)) {
            req.addDataItem("email", email);
        } else if (!TextUtils.isEmpty(phoneNumber)) {
            req.addDataItem("phone_number", phoneNumber);
        }

        req.addDataItem("verification_code", verificationCode);
        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * Finds org domains from a Google JWT, using the LOOKUP_ORG_DOMAIN command with type
     * "google_jwt"; appId and domain are optional.
     */
    @Override
    public void lookupOrgDomainWithGoogleJWT(String domain, String token, String appId, Interactor.Callback<List<String>> callback) {
        final JsonRequest req = new JsonRequest("LOOKUP_ORG_DOMAIN");
        String requestId = UUID.randomUUID().toString();
        req.setRequestId(requestId);

        req.addDataItem("type", "google_jwt");
        if (!TextUtils.isEmpty(domain)) {
            req.addOptionItem("domain", domain);
        }
        if (!TextUtils.isEmpty(appId)) {
            req.addDataItem("app_id", appId);
        }

        if (!TextUtils.isEmpty(token)) {
            req.addDataItem("google_jwt", token);
        }

        Log.d(TAG, "lookupOrgDomainWithGoogleJWT: req={}", req);
        sdk.sendRequest(req, ResponseUtils.responseWithOrgList(callback));
    }

    /**
     * Apple counterpart of the org domain lookup; the same command with type and token key
     * "apple_jwt".
     */
    @Override
    public void lookupOrgDomainWithAppleJWT(String domain, String token, String appId, Interactor.Callback<List<String>> callback) {
        final JsonRequest req = new JsonRequest("LOOKUP_ORG_DOMAIN");
        String requestId = UUID.randomUUID().toString();
        req.setRequestId(requestId);

        req.addDataItem("type", "apple_jwt");
        if (!TextUtils.isEmpty(domain)) {
            req.addOptionItem("domain", domain);
        }
        if (!TextUtils.isEmpty(appId)) {
            req.addDataItem("app_id", appId);
        }

        if (!TextUtils.isEmpty(token)) {
            req.addDataItem("apple_jwt", token);
        }

        Log.d(TAG, "lookupOrgDomainWithAppleJWT: req={}", req);
        sdk.sendRequest(req, ResponseUtils.responseWithOrgList(callback));
    }

    /**
     * Resolves an access token to a board. Whenever the response has data, a BinderObject is built
     * from "access_board_id", even if that id is null; the callback gets null only when there is
     * no data.
     */
    @Override
    public void readBoardByAccessToken(String domain, String accessToken, final Interactor.Callback<BinderObject> callback) {
        final JsonRequest req = new JsonRequest("READ_BOARD_BY_ACCESS_TOKEN");
        String requestId = UUID.randomUUID().toString();
        req.setRequestId(requestId);
        req.addDataItem("access_token", accessToken);
        if (!TextUtils.isEmpty(domain)) {
            req.addOptionItem("domain", domain);
        }
        Log.v(TAG, "readBoardByAccessToken(), req={}", req);
        sdk.sendRequest(req, (resp, reqId) -> {
            Log.d(TAG, "readBoardByAccessToken(), response={}", resp);
            if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                BinderObject binderObject = null;
                JsonResponseData responseData = resp.getDatas();
                String boardId = null;
                if (responseData != null) {
                    boardId = responseData.stringValueWithKey("access_board_id");
                    binderObject = new BinderObject(boardId);
                }
                if (callback != null) {
                    callback.onCompleted(binderObject);
                }
            } else if (callback != null) {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        });
    }

    /**
     * Sends the same READ_BOARD_BY_ACCESS_TOKEN command, but returns the board member whose user
     * id equals "actor_user_id". With no data, an empty actor id or no matching member, the
     * callback completes with null.
     */
    @Override
    public void readBoardMemberByAccessToken(String domain, String accessToken, final Interactor.Callback<BinderMember> callback) {
        final JsonRequest req = new JsonRequest("READ_BOARD_BY_ACCESS_TOKEN");
        String requestId = UUID.randomUUID().toString();
        req.setRequestId(requestId);
        req.addDataItem("access_token", accessToken);
        if (!TextUtils.isEmpty(domain)) {
            req.addOptionItem("domain", domain);
        }
        Log.v(TAG, "readBoardMemberByAccessToken(), req={}", req);
        sdk.sendRequest(req, (resp, reqId) -> {
            Log.d(TAG, "readBoardMemberByAccessToken(), response={}", resp);
            if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                BinderMember binderMember = null;
                JsonResponseData responseData = resp.getDatas();
                if (responseData != null) {
                    String boardId = responseData.stringValueWithKey("access_board_id");
                    BinderObject binderObject = new BinderObject(boardId);
                    // find correct binder member
                    String actorUserId = responseData.stringValueWithKey("actor_user_id");
                    List<BinderMember> binderMemberList = binderObject.getMembers();
                    // Linear scan that stops at the first member with a matching user id.
                    for (BinderMember member: binderMemberList) {
                        if (!TextUtils.isEmpty(actorUserId)
                                && actorUserId.equals(member.getUserId())) {
                            binderMember = member;
                            break;
                        }
                    }
                }
                if (callback != null) {
                    callback.onCompleted(binderMember);
                }
            } else if (callback != null) {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        });
    }

    /**
     * Asks the server to resend a board view token. The callback is required: the listener calls
     * it with no null check and completes with null on success.
     */
    @Override
    public void resendAccessToken(@Nullable String domain, @NonNull String accessToken, @NonNull Interactor.Callback<Void> callback) {
        final JsonRequest req = new JsonRequest("RESEND_BOARD_VIEW_TOKEN");
        String requestId = UUID.randomUUID().toString();
        req.setRequestId(requestId);
        req.addDataItem("access_token", accessToken);
        if (!TextUtils.isEmpty(domain)) {
            req.addOptionItem("domain", domain);
        }
        Log.v(TAG, "resendAccessToken(), req={}", req);
        sdk.sendRequest(req, (resp, reqId) -> {
            Log.d(TAG, "resendAccessToken(), response={}", resp);
            if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                callback.onCompleted(null);
            } else {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        });
    }

    /**
     * Expands a short URL. The domain is always sent here, not only when non-empty, and the
     * callback is called with no null check.
     */
    @Override
    public void lookupShortUrl(@NonNull String domain, @NonNull String url, @NonNull Interactor.Callback<String> callback) {
        final JsonRequest req = new JsonRequest("LOOKUP_SHORT_URL");
        String requestId = UUID.randomUUID().toString();
        req.setRequestId(requestId);
        req.addOptionItem("domain", domain);
        req.addDataItem("url", url);

        Log.d(TAG, "lookupShortUrl, req={}", req);
        sdk.sendRequest(req, (resp, reqId) -> {
            Log.d(TAG, "lookupShortUrl, resp={}", resp);
            if (resp.isRequestSuccess()) {
                JsonResponseData data = resp.getDatas();
                // Starts as "" so a successful reply without data still completes with an empty
                // string; when data exists, the value returned for "redirect_url" replaces it.
                String redirectUrl = "";
                if (data != null) {
                    redirectUrl = data.stringValueWithKey("redirect_url");
                }

                callback.onCompleted(redirectUrl);
            } else {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        });
    }

    /**
     * Exchanges an access token for a new one read from "access_token"; it completes with null
     * when the response has no data, and a null callback is skipped.
     */
    @Override
    public void duplicateUserTokenByAccessToken(String domain, String accessToken, Interactor.Callback<String> callback) {
        final JsonRequest req = new JsonRequest("DUPLICATE_USER_TOKEN_BY_ACCESS_TOKEN");
        String requestId = UUID.randomUUID().toString();
        req.setRequestId(requestId);
        req.addDataItem("access_token", accessToken);
        if (!TextUtils.isEmpty(domain)) {
            req.addOptionItem("domain", domain);
        }
        Log.v(TAG, "duplicateUserTokenByAccessToken(), req={}", req);
        sdk.sendRequest(req, (resp, reqId) -> {
            Log.d(TAG, "duplicateUserTokenByAccessToken(), response={}", resp);
            if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                String newAccessToken = null;
                JsonResponseData responseData = resp.getDatas();
                if (responseData != null) {
                    newAccessToken = responseData.stringValueWithKey("access_token");
                }
                if (callback != null) {
                    callback.onCompleted(newAccessToken);
                }
            } else if (callback != null) {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        });
    }

    /**
     * Sends a Play Integrity token for server-side checking and returns the "content" value from
     * the reply.
     */
    @Override
    public void verifyGooglePlayIntegrityToken(@NonNull String token, @NonNull Interactor.Callback<String> callback) {
        final JsonRequest req = new JsonRequest("VERIFY_GOOGLE_PLAY_INTEGRITY_TOKEN");
        String requestId = UUID.randomUUID().toString();
        req.setRequestId(requestId);

        req.addDataItem("token", token);

        Log.d(TAG, "verifyGooglePlayIntegrityToken, req={}", req);
        sdk.sendRequest(req, (resp, reqId) -> {
            Log.d(TAG, "verifyGooglePlayIntegrityToken, resp={}", resp);
            if (resp.isRequestSuccess()) {
                JsonResponseData data = resp.getDatas();
                String nonce = null;
                if (data != null) {
                    nonce = data.stringValueWithKey("content");
                }

                // On success the callback never receives null: a missing value or absent data
                // becomes "".
                if (nonce == null) {
                    nonce = "";
                }

                callback.onCompleted(nonce);
            } else {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        });
    }
}
