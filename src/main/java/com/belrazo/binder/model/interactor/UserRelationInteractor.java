package com.belrazo.binder.model.interactor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.isdk.MxBinderSdk;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Manages the user relations of the logon user.
 */
public interface UserRelationInteractor {
    /**
     * Represents a callback when user relations created by logon user are changed.
     */
    interface OnUserRelationCallback {

        /**
         * Called when logon user created item add into users list.
         *
         * @param relations The created item.
         */
        void onRelationsCreated(List<UserRelation> relations);

        /**
         * Called when logon user created item changed.
         *
         * @param relations The updated item.
         */
        void onRelationsUpdated(List<UserRelation> relations);

        /**
         * Called when logon user created item removed from users list.
         *
         * @param relations The removed item.
         */
        void onRelationsDeleted(List<UserRelation> relations);
    }

    /**
     * Initializes the interactor.
     *
     * @param sdk      the <code>MxBinderSdk</code>.
     * @param callback the callback with notification
     */
    void init(MxBinderSdk sdk, OnUserRelationCallback callback);

    /**
     * Subscribe the list.
     *
     * @param callback the complete callback.
     */
    void subscribe(final Interactor.Callback<Collection<UserRelation>> callback);

    /**
     * Unsubscribe.
     */
    void unsubscribe();

    /**
     * Retrieve the list.
     *
     * @param callback the complete callback.
     */
    void retrieve(final Interactor.Callback<Collection<UserRelation>> callback);

    /**
     * Create a new relation and send invitation for app.
     *
     * @param userId    User ID of existing MXT user.
     * @param firstName The user's first name.
     * @param lastName  The user's last name.
     * @param email     The user's email.
     * @param phone     The user's phone.
     * @param company   The user's company.
     * @param title     The user's title.
     * @param note      The user's note.
     * @param sendInvite true to send invite.
     * @param callback  The callback for the results.
     */
    void createRelation(String userId, @Nullable String firstName, @Nullable String lastName,
                        @Nullable String email, @Nullable String phone, @Nullable String company,
                        @Nullable String title, @Nullable String note, boolean sendInvite,
                        @Nullable Interactor.Callback<UserRelation> callback);

    /**
     * Create a new relation.
     *
     * @param userId    User ID of existing MXT user.
     * @param firstName The user's first name.
     * @param lastName  The user's last name.
     * @param email     The user's email.
     * @param phone     The user's phone.
     * @param company   The user's company.
     * @param title     The user's title.
     * @param callback  The callback for the results.
     */
    void createRelation(String userId, @Nullable String firstName, @Nullable String lastName,
                        @Nullable String email, @Nullable String phone, @Nullable String company,
                        @Nullable String title, @Nullable Interactor.Callback<UserRelation> callback);

    /**
     * Request email verification.
     *
     * @param email    The email of user want to verify
     * @param callback The callback for the results.
     */
    void requestEmailVerification(@NonNull String email, Interactor.Callback<Void> callback);

    /**
     * Create a new relation with existing MXT user and send invitation for app.
     *
     * @param userId   User ID of existing MXT user.
     * @param name     The user's name.
     * @param callback The callback for the results.
     */
    void createRelation(String userId, String name, Interactor.Callback<UserRelation> callback);

    /**
     * Create an Belrazo channel for relation.
     *
     * @param relation The relation object
     * @param reinvite true to reinvite.
     * @param callback a callback or null.
     */
    void createBelrazoChannel(@NonNull UserRelation relation, boolean reinvite,
                             Interactor.Callback<String> callback);

    /**
     * Create an Belrazo channel for relation.
     *
     * @param relation  The relation object
     * @param channelId The channel id for no threads channel
     * @param reinvite  true to reinvite.
     * @param callback  a callback or null.
     */
    void createBelrazoChannel(@NonNull UserRelation relation, @Nullable String channelId, boolean reinvite,
                             @Nullable Interactor.Callback<String> callback);

    /**
     * @param userRelation      The relation object
     * @param sendToEmail       reinvite using email True or False
     * @param sendToSms         reinvite using sms True or False
     * @param sendToNotification reinvite using push notification True or False
     * @param callback       a callback or null.
     */
    void resendInvitationForBelrazoChannel(@NonNull UserRelation userRelation, boolean sendToEmail, boolean sendToSms, boolean sendToNotification, Interactor.Callback<String> callback);

    /**
     * Create channel for no external user.
     *
     * @param identifierId      The social user id
     * @param email             The email of social account
     * @param phone             The phone number of social account
     * @param firstName         The first name of social account
     * @param lastName          The last name of social account
     * @param socialAccountId   The social account id
     * @param socialType        The social type of this account
     * @param callback          The callback for the request
     */
    void createSocialChannel(@NonNull String identifierId,
                             String email,
                             String phone,
                             String firstName,
                             String lastName,
                             String socialAccountId,
                             int socialType,
                             Interactor.Callback<String> callback);

    /**
     * Reinvite the social channel.
     *
     * @param identifierId      The social user id
     * @param email             The email of social account
     * @param socialAccountId   The social account id
     * @param socialType        The social type of this account
     * @param callback          The callback for the request
     */
    void reInviteSocialChannel(@NonNull String identifierId,
                               String email,
                               String socialAccountId,
                               int socialType,
                               Interactor.Callback<Void> callback);

    /**
     * Reactivate the social connection.
     *
     * @param identifierId      The social user id
     * @param socialType        The social type of this account
     * @param socialAccountId   The social account id
     * @param callback          The callback for the request
     */
    void reactivateSocialConnection(String identifierId, int socialType, String socialAccountId,
                                    Interactor.Callback<Void> callback);

    /**
     * Create external relation for no external user when account link is success.
     *
     * @param identifierId The social user id
     * @param callback     The callback for the request
     */
    void createRelation(@NonNull String identifierId, Interactor.Callback<Map.Entry<UserRelation, String>> callback);

    /**
     * clean up to avoid memory leak.
     */
    void cleanup();

    /**
     * Invite a user to organization.
     *
     * @param name
     * @param firstName
     * @param lastName
     * @param email
     * @param sms
     * @param callback
     */
    void inviteInternalUser(String name, @Nullable String firstName, @Nullable String lastName
            , @Nullable String email, @Nullable String sms, String userRole, boolean enableAcknowledge,
                            final Interactor.Callback<Void> callback);

}
