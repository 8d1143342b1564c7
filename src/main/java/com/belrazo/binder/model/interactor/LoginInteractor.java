package com.belrazo.binder.model.interactor;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringDef;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.SsoOption;
import com.belrazo.isdk.protocol.JsonResponseData;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public interface LoginInteractor extends Interactor {
    /**
     * These three values are the only ones listed in ActionType. sendLocalEmailCode and
     * sendLocalSmsCode take them as their actionType argument. Each must stay distinct, because
     * the value alone says which flow a code is requested for.
     */
    int ACTION_TYPE_REGISTER = 1;
    int ACTION_TYPE_RESET_PASSWORD = 2;
    int ACTION_TYPE_LOGIN = 3;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef(value = { ACTION_TYPE_REGISTER, ACTION_TYPE_RESET_PASSWORD, ACTION_TYPE_LOGIN })
    @interface ActionType {}

    /**
     * These lowercase strings are the two values listed in VerificationCodeType. The javadoc of
     * lookUpOrgsByEmailOrPhoneNumber describes its type argument as "email or sms".
     */
    String VERIFICATION_CODE_TYPE_EMAIL = "email";
    String VERIFICATION_CODE_TYPE_SMS = "sms";

    @Retention(RetentionPolicy.SOURCE)
    @StringDef(value = { VERIFICATION_CODE_TYPE_EMAIL, VERIFICATION_CODE_TYPE_SMS })
    @interface VerificationCodeType {}

    /**
     * Log in with email and password
     *
     * @param email    The email
     * @param password The password
     */
    void loginWithEmail(String email, String password, Callback<Void> callback);

    /**
     * Login with facebook token
     *
     * @param fb_token Facebook token
     */
    void loginWithFacebookToken(String fb_token, Callback<Void> callback);

    /**
     * Login with Google token
     *
     * @param google_token Google token
     */
    void loginWithGoogleToken(String google_token, Callback<Void> callback);

    /**
     * Login with user ID and password
     *
     * @param uid      User ID
     * @param password The password
     */
    void loginWithUserId(String uid, String password, Callback<Void> callback);

    /**
     * Login with access token
     *
     * @param accessToken The board share access token
     */
    void loginWithAccessToken(String accessToken, Callback<Void> callback);

    /**
     * Login with Weibo access token.
     *
     * @param uid          User id on Weibo.
     * @param access_token Weibo access token
     */
    void loginWithWeibo(String uid, String access_token, Callback<Void> listener);

    /**
     * Login with QQ user id and access token.
     *
     * @param uid          User id in QQ.
     * @param access_token QQ access token
     * @param scope        QQ scope
     * @param listener     The result handler
     */
    void loginWithQQ(String uid, String access_token, String scope, Callback<Void> listener);

    /**
     * Log in with LOCAL email and password
     *
     * @param email    The email
     * @param password The password
     */
    void loginWithLocal(String email, String password, String deviceId, Callback<Void> callback);

    /**
     * Log in with email/phone number and password
     *
     * @param email       The email
     * @param phoneNumber The phone number
     * @param countryIso  The country ISO ID
     * @param password    The password
     */
    void loginWithLocal(@Nullable String email,
                        @Nullable String phoneNumber,
                        @NonNull String countryIso,
                        @Nullable String password,
                        String orgId,
                        boolean rememberMePassword,
                        String orgTimezone,
                        String orgLocale,
                        @Nullable Callback<Void> callback);

    /**
     * Log in with LOCAL Verification Code
     *
     * @param email            The email
     * @param verificationCode The verification code
     * @param orgtoken         the org id
     */
    void loginWithVerificationCode(String email, String verificationCode, String orgtoken,
                                   Callback<Void> callback);

    /**
     * Login with Google JWT
     *
     * @param jwt string. Not Null. The google JWT token
     */
    void loginWithGoogleJWT(String jwt, Callback<Void> callback);

    /**
     * Login with Apple JWT
     *
     * @param jwt Apple JWT token
     */
    void loginWithAppleJWT(String jwt, Callback<Void> callback);

    /**
     * Log in with OrgInvitationToken
     *
     * @param orgInvitationToken org Invitation Token
     */
    void loginWithOrgInvitationToken(String orgInvitationToken, Callback<Void> callback);


    /**
     * Register a user with the full name.
     *
     * @param email    The user's email
     * @param pswd     The password
     * @param fn       The first name
     * @param ln       The last name
     * @param orgId    The org id
     * @param callback The callback to notify the result
     */
    void register(String email, String pswd, String fn, String ln, String orgId, Callback<Void> callback);

    /**
     * Log in with email and password in an org
     *
     * @param email    The email
     * @param password The password
     * @param orgId    The org id
     * @param deviceId The device Id
     */
    void loginWithEmail(String email, String password, String orgId, String deviceId, Callback<Void> callback);

    /**
     * Log in with unique id and password
     *
     * @param uniqueId The user's unique id
     * @param pswd     The password
     * @param orgId    The org id
     */
    void loginWithUniqueId(String uniqueId, String pswd, String orgId, Callback<Void> callback);

    /**
     * Log in with org id, email, and password
     *
     * @param email    The user's email
     * @param pswd     The password
     * @param orgId    The org id
     * @param deviceId The device Id(include token)
     */
    void loginWithOrgId(String orgId, String email, String pswd, String deviceId,
                        Callback<Void> callback);


    /**
     * Check if user is currently logged in.
     *
     * @return if user is logged in
     */
    boolean isLoggedIn();

    /**
     * Get password rules
     *
     * @param orgId
     * @param callback
     */
    void getPasswordRule(String orgId, Callback<JsonResponseData> callback);

    /**
     * Verify email
     *
     * @param email    - give an email you want to verify to get the verification code.
     * @param callback
     */
    void verifyEmail(String email, Callback<Void> callback);

    /**
     * Verify email code
     *
     * @param email    - give an email you want to verify code.
     * @param code     - the code to verify
     * @param callback
     */
    void verifyEmailCode(String email, String code, Callback<Void> callback);


    /**
     * Register a user with org id
     *
     * @param email     The user's email
     * @param pswd      The password
     * @param firstName The user's first name
     * @param lastName  The user's last name
     * @param orgId     The org id
     * @param callback  The callback to notify the result
     */
    void register(String email, String pswd, String firstName, String lastName,
                  String countryIso, String orgId, Callback<Void> callback);

    /**
     * Register a user with the full name.
     *
     * @param email           The user's email
     * @param pswd            The password
     * @param firstName       Optional, the user's first name
     * @param lastName        Optional, the user's last name
     * @param countryCode     the country code
     * @param phoneNumber     the phone number
     * @param orgId           Optional, the org id
     * @param orgTimezone     Optional, the org timezone
     * @param orgLocale       Optional, the org locale
     * @param deviceId        the Id to identify client.
     * @param callback        callback
     */
    void registerWithToken(@Nullable String email,
                           @Nullable String pswd,
                           @Nullable String firstName,
                           @NonNull String lastName,
                           @NonNull String countryCode,
                           String phoneNumber,
                           @Nullable String orgId,
                           @Nullable String orgTimezone,
                           @Nullable String orgLocale,
                           @Nullable String deviceId,
                           @Nullable Callback<String> callback);

    /**
     * Register a user with the full name
     *
     * @param email           The user's email
     * @param pswd            The password
     * @param rememberMe      Optional, if remember me
     * @param firstName       Optional, the user's first name
     * @param lastName        Optional, the user's last name
     * @param verifyCode      the email code for verification
     * @param countryIso      Optional, the country ISO code
     * @param orgId           Optional, the org id or blank
     * @param orgTimezone     Optional, the org timezone
     * @param callback        callback
     */
    void registerClientUserWithCode(String email,
                                    @NonNull String pswd,
                                    boolean rememberMe,
                                    @NonNull String firstName,
                                    String lastName,
                                    @NonNull String verifyCode,
                                    @Nullable String countryIso,
                                    @NonNull String orgId,
                                    @Nullable String orgTimezone,
                                    @Nullable Callback<String> callback);


    /**
     * Register a user with the full name
     *
     * @param email           The user's email
     * @param pswd            The password
     * @param rememberMe      Optional, if remember me
     * @param firstName       Optional, the user's first name
     * @param lastName        Optional, the user's last name
     * @param verifyCode      the email code for verification
     * @param countryIso      Optional, the country ISO code
     * @param orgTimezone     Optional, the org timezone
     * @param orgId           the org id or blank, cannot be null
     * @param deviceId        device id
     * @param callback        callback
     */
    void registerInternalUserWithCode(String email,
                                      @NonNull String pswd,
                                      boolean rememberMe,
                                      @NonNull String firstName,
                                      String lastName,
                                      @NonNull String verifyCode,
                                      @Nullable String countryIso,
                                      @Nullable String orgTimezone,
                                      @NonNull String orgId,
                                      @Nullable String deviceId,
                                      @Nullable Callback<String> callback);

    /**
     * Register a user with the verification code
     *
     * @param email           The user's email
     * @param pswd            The password
     * @param rememberMe      Optional, if remember me
     * @param firstName       Optional, the user's first name
     * @param lastName        Optional, the user's last name
     * @param verifyCode      the email code for verification
     * @param countryIso      Optional, the country ISO code
     * @param phoneNumber     Optional, the phone number
     * @param orgId           Optional, the org id or blank
     * @param orgTimezone     Optional, the org timezone
     * @param orgLocale       Optional, the org locale
     * @param agreedToTerms   if agree terms
     * @param deviceId        the Id to identify client.
     * @param callback        callback
     */
    void registerWithVerificationCode(String email,
                                      boolean rememberMe,
                                      String pswd,
                                      String firstName,
                                      String lastName,
                                      String verifyCode,
                                      String countryIso,
                                      String phoneNumber,
                                      String orgId,
                                      String orgTimezone,
                                      String orgLocale,
                                      boolean agreedToTerms,
                                      String deviceId,
                                      Callback<String> callback);

    /**
     * Register with Google JWT
     *
     * @param jwt             The google JWT
     * @param rememberMe      Optional, if remember me
     * @param email           Optional, the user's email
     * @param firstName       Optional, the user's first name
     * @param lastName        Optional, the user's last name
     * @param code            Optional, the country ISO code
     * @param orgId           Optional, the org id or blank
     * @param orgTimezone     Optional, the org timezone
     * @param agreedToTerms   if agree terms
     * @param deviceId        the Id to identify client.
     * @param callback        callback
     */
    void registerWithGoogleJWT(String jwt,
                               boolean rememberMe,
                               String email,
                               String firstName,
                               String lastName,
                               String code,
                               String orgId,
                               String orgTimezone,
                               boolean agreedToTerms,
                               String deviceId,
                               Callback<String> callback);

    /**
     * Register with Apple JWT
     *
     * @param jwt             The Apple JWT
     * @param rememberMe      Optional, if remember me
     * @param email           Optional, the user's email
     * @param firstName       Optional, the user's first name
     * @param lastName        Optional, the user's last name
     * @param code            Optional, the country ISO code
     * @param orgId           Optional, the org id or blank
     * @param orgTimezone     Optional, the org timezone
     * @param agreedToTerms   if agree terms
     * @param deviceId        the Id to identify client.
     * @param callback        callback
     */
    void registerWithAppleJWT(String jwt,
                              boolean rememberMe,
                              String email,
                              String firstName,
                              String lastName,
                              String code,
                              String orgId,
                              String orgTimezone,
                              boolean agreedToTerms,
                              String deviceId,
                              Callback<String> callback);

    /**
     * Send the verification token to the user's mailbox.
     *
     * @param email       The user's login email.
     * @param code        The verification string.
     * @param callback    The callback to notify the result
     */
    void sendLocalEmailCode(String email,
                            String code,
                            String orgId,
                            String deviceId,
                            @ActionType int actionType,
                            Callback<Void> callback);

    /**
     * Verify the local email verification code.
     *
     * @param email       The user's login email.
     * @param code        The verification string.
     * @param callback    The callback to notify the result
     */
    void verifyLocalEmailCode(String email,
                              String code,
                              String orgId,
                              @NonNull String deviceId,
                              @Nullable Callback<BizGroupMember> callback);

    /**
     * Resend email to confirm email address
     *
     * @param email the receiver's email address
     */
    void resendConfirmationEmail(@NonNull String email, Callback<Void> callback);

    /**
     * Resend SMS to confirm phone number
     *
     * @param phoneNumber     the receiver's phone number.
     * @param callback        The callback to notify the result
     */
    void resendConfirmationSms(@NonNull String phoneNumber, Callback<Void> callback);

    /**
     * This overload takes no email. SsoOption is the only result type the callback delivers.
     */
    void retrieveSsoOptions(Callback<SsoOption> callback);

    void retrieveSsoOptions(@Nullable String email, Callback<SsoOption> callback);

    /**
     * Send password reset link to the user's mailbox
     *
     * @param email    The user's email
     */
    void sendPasswordResetLink(String email, Callback<Void> callback);

    /**
     * Reset local user's logging password.
     *
     * @param email
     * @param pswd
     * @param rememberMe
     * @param verifyCode      the verify code.
     * @param phoneNumber
     * @param callback        the callback
     */
    void resetPassword(String email,
                       @NonNull String pswd,
                       boolean rememberMe,
                       @NonNull String verifyCode,
                       @NonNull String phoneNumber,
                       @Nullable Callback<Void> callback);

    /**
     * Reset the client user's password with the verification string that was sent to the user's email address.
     * Before call this method, the client should call the{@link #sendLocalEmailCode(String, String,String, String,int, Callback)} and {@link #verifyLocalEmailCode(String, String, String, String, Callback)}
     * to get the code and validate this user.
     *
     * @param email       The user's email in which he wants to reset his password.
     * @param pswd        The new password.
     * @param code        The verification string that has been verified by {@link #verifyLocalEmailCode(String, String, String, String, Callback)}
     *                    .
     * @param callback    The callback to notify the result
     */
    void resetPassword(@Nullable String email,
                       @NonNull String pswd,
                       @NonNull String code,
                       @Nullable Callback<Void> callback);

    /**
     * Contact us and submit a support ticket
     *
     * @param firstName      First Name
     * @param lastName       Last Name
     * @param email          Work Email
     * @param description    Description
     * @param callback   The callback to notify the result
     */
    void contactUs(String firstName, String lastName, String email, String description, Callback<Void> callback);

    /**
     * Send SMS verification token for login
     *
     * @param phone      The phone number of user
     * @param pswd       The password selected by user
     * @param countryIso country ISO code
     * @param deviceId   The device Id(include token)
     * @param actionType The action type
     * @param callback   The callback to notify the result
     */
    void sendLocalSmsCode(String phone,
                          String pswd,
                          String countryIso,
                          @Nullable String deviceId,
                          @ActionType int actionType,
                          @Nullable Callback<Void> callback);

    /**
     * Verify the code that has been sent to user's phone to get the user id.
     *
     * @param phone      The phone number of user
     * @param code       The verification string.
     * @param orgId      The org id
     * @param deviceId   The device id
     * @param callback   The callback to notify the result.
     */
    void verifyLocalSmsCode(String phone,
                            String code,
                            String orgId,
                            @NonNull String deviceId,
                            @Nullable Callback<BizGroupMember> callback);

    /**
     * Verify the Google JWT to get the user information
     *
     * @param jwt      The Google JWT
     * @param deviceId the device id
     */
    void verifyGoogleJWT(String jwt, String deviceId, Callback<BizGroupMember> callback);

    /**
     * Verify the apple JWT to get the user information
     *
     * @param jwt      The Apple JWT
     * @param deviceId the device id
     * @param callback
     */
    void verifyAppleWT(String jwt, String deviceId, Callback<BizGroupMember> callback);

    /**
     * Decode sso email token
     */
    void decodeEmailToken(@Nullable String orgId, @NonNull String token, Callback<BizGroupMember> callback);

    /**
     * Decode invitation token
     */
    void decodeInvitationToken(@Nullable String orgId, @NonNull String token, Callback<BizGroupMember> callback);

    /**
     * Fetch global verification code
     *
     * @param email      email
     * @param phone      phone
     * @param countryIso country ISO
     * @param callback   The callback to notify the result
     */
    void fetchGlobalVerificationCode(String email,
                                     String phone,
                                     String countryIso,
                                     Callback<Void> callback);

    /**
     * Look up orgs with email and verification code
     *
     * @param email      email
     * @param phone      phone
     * @param countryIso country ISO
     * @param type       email or sms
     * @param code       verification code
     * @param callback   The callback to notify the result
     */
    void lookUpOrgsByEmailOrPhoneNumber(String email,
                                        String phone,
                                        String countryIso,
                                        String type,
                                        String code,
                                        Callback<List<String>> callback);

    /**
     * Lookup organization domain
     *
     * @param jwt      Google JWT
     * @param orgId    The organization id
     * @param deviceId the device id
     * @param callback
     */
    void lookupOrgDomainWithGoogleJWT(String jwt, String orgId, String deviceId, Callback<List<String>> callback);

    /**
     * Lookup organization domain
     *
     * @param jwt      Apple JWT
     * @param orgId    The organization id
     * @param deviceId the device id
     * @param callback
     */
    void lookupOrgDomainWithAppleJWT(String jwt, String orgId, String deviceId, Callback<List<String>> callback);

    /**
     * Delete my user account
     * @param password The password
     * @param reason   The reason of quit
     * @param details  The details of quit
     */
    void deleteMyAccount(String password, String reason, String details, Callback<Void> callback);

    /**
     * Read binder by accessToken
     *
     * @param boardId     The board id
     * @param accessToken The access token
     */
    void readBoardByAccessToken(String boardId, String accessToken, Callback<BinderObject> callback);

    /**
     * Read binder members by accessToken
     *
     * @param boardId     The board id
     * @param accessToken The access token
     */
    void readBoardMemberByAccessToken(String boardId, String accessToken, Callback<BinderMember> callback);

    /**
     * Resend the access token
     *
     * @param orgId       the org id.
     * @param accessToken the Access token
     * @param callback    the callback
     */
    void resendAccessToken(@Nullable String orgId, @NonNull String accessToken, @NonNull Callback<Void> callback);


    /**
     * Look up a short URL
     *
     * @param shortUrl the short URL
     * @param deviceId the device id
     * @param callback the callback
     */
    void lookupShortUrl(@NonNull String shortUrl, @NonNull String deviceId, @NonNull Callback<String> callback);

    /**
     * duplicate a user token by another access token.
     *
     * @param new_at   - the new user's access token.
     * @param old_at   - the old user's access token.
     * @param callback - the callback.
     */
    void duplicateUserTokenByAccessToken(String new_at, String old_at, Callback<String> callback);


    /**
     * Verify the Google Play integrity token.
     *
     * @param integrityToken
     * @param callback
     */
    void verifyGooglePlayIntegrityToken(@NonNull String integrityToken, @NonNull Callback<String> callback);

}
