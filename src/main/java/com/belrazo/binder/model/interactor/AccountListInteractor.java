package com.belrazo.binder.model.interactor;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.entity.Account;
import com.belrazo.binder.model.entity.MeetBinderObject;
import com.belrazo.binder.model.entity.UserBinder;

import java.util.List;

/**
 * Account operations. In AccountListInteractorImpl every callback may be null and is then skipped.
 * The add, delete, logout and update calls report only through the callback. The getters return
 * their result directly: retrieve gives an empty list rather than null, and the two lookups give
 * null when the id is empty or nothing matches. Each lookup fetches the whole list again, so there
 * is no cached state to keep in sync.
 */
public interface AccountListInteractor {
    /**
     * Get all associated accounts.
     * @return List of account
     */
    @NonNull
    List<Account> retrieve();

    /**
     * Delete specified account.
     * @param account Which account needs to be deleted.
     * @param callback Callback of it.
     */
    void deleteAccount(@NonNull Account account, Interactor.Callback<Void> callback);

    /**
     * Logout specified account.
     * @param account Which account needs to be logout.
     * @param keepDeviceToken Whether the device token is kept.
     * @param callback Callback of it.
     */
    void logoutAccount(@NonNull Account account, boolean keepDeviceToken, Interactor.Callback<Void> callback);

    /**
     * Add account.
     * @param info The information of it.
     * @param callback Callback of it.
     */
    void addAccount(@NonNull Account.AccountInfo info, Interactor.Callback<Account> callback);

    /**
     * Add account with verification code.
     * @param domain The domain of it.
     * @param email The email of it.
     * @param phoneNumber The phone number of it.
     * @param verificationCode The verification code of it.
     * @param callback Callback of it.
     */
    void addAccountWithVerificationCode(String domain, String email, String phoneNumber, String verificationCode, Interactor.Callback<Account> callback);

    /**
     * Add account with google.
     * @param domain The domain of it.
     * @param googleJWT The Google JWT.
     * @param callback Callback of it.
     */
    void addAccountWithGoogleJWT(String domain, String googleJWT, Interactor.Callback<Account> callback);

    /**
     * Add account with apple.
     * @param domain The domain of it.
     * @param appleJWT The Apple JWT.
     * @param callback Callback of it.
     */
    void addAccountWithAppleJWT(String domain, String appleJWT, Interactor.Callback<Account> callback);

    /**
     * Add account with org invitation token.
     * @param domain The domain of it.
     * @param orgInvitationToken The org invitation token.
     * @param callback Callback of it.
     */
    void addAccountWithOrgInvitationToken(String domain, String orgInvitationToken, Interactor.Callback<Account> callback);

    /**
     * Get account by SDK user id.
     * @param userId SDK user id.
     * @return Return the account that matched with user id.
     */
    Account getAccountByUserId(@NonNull String userId);

    /**
     * Get account by account id.
     * @param accountId account id.
     * @return Return the account that matched with account id.
     */
    Account getAccountById(@NonNull String accountId);

    /**
     * Update the aosm status.
     * @param accountId The designated account id.
     * @param binder The binder need to update.
     * @param status The status need to be updated.
     * @param callback The callback of it.
     */
    void updateAOSMStatus(@NonNull String accountId, @NonNull UserBinder binder, int status, Interactor.Callback<Void> callback);

    /**
     * Update the aosm status.
     * @param accountId The designated account id.
     * @param meetBinder The binder need to update.
     * @param status The status need to be updated.
     * @param callback The callback of it.
     */
    void updateAOSMStatus(@NonNull String accountId, @NonNull MeetBinderObject meetBinder, int status, Interactor.Callback<Void> callback);
}
