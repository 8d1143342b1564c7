package com.belrazo.binder.model.interactor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.vo.UserContactSearchItem;

import java.util.Collection;
import java.util.List;

/**
 * Define the basic actions and callback.
 */
public interface UserTeamsInteractor extends Interactor {
    /**
     * Interface fields are implicitly public static final. This makes the value a compile-time
     * constant that javac copies into every class reading it. After changing it, recompile every
     * user, not just this file.
     */
    int MAX_CLIENTS_COUNT = 40;
    /**
     * This is a separate constant from MAX_CLIENTS_COUNT even though both hold 40, so either can
     * change without the other. The same inlining applies, so callers must be rebuilt after a
     * change.
     */
    int MAX_MANAGERS_COUNT = 40;

    /**
     * Represents a callback when teams are changed.
     */
    interface OnUserTeamCallback {

        /**
         * Called when new team created.
         * @param teams The new created team items.
         */
        void onTeamsCreated(Collection<UserTeam> teams);

        /**
         * Called when teams changed.
         * @param teams the updated team items
         */
        void onTeamsUpdated(Collection<UserTeam> teams);

        /**
         * Called when teams removed.
         * @param teams the removed team items
         */
        void onTeamsDeleted(Collection<UserTeam> teams);
    }


    /**
     * set callback to handle the teams changes.
     * @param callback
     */
    void setOnUserTeamCallback(final OnUserTeamCallback callback);

    /**
     * Subscribe server side team list.
     * @param callback the callback with team list or error
     */
    void subscribe(final Callback<Collection<UserTeam>> callback);

    /**
     * Retrieve server side teams.
     * @param callback the callback with team list or error
     */
    void retrieveTeams(final Callback<Collection<UserTeam>> callback);

    /**
     * Retrieve teams which current user manages
     */
    void retrieveManagedTeams(final Callback<Collection<UserTeam>> callback);

    /**
     * Retrieve teams which current user manages and init callback to listen to updates.
     */
    @NonNull
    Collection<UserTeam> subscribeManagedTeams(@NonNull final OnUserTeamCallback callback);

    /**
     * Retrieve collaborator teams which current user collaborates with
     * @return teams which current user collaborates with
     */
    @NonNull
    Collection<UserTeam> retrieveCollabTeams();

    /**
     * Create a new team with top level folder.
     * @param name the team name
     * @param callback the callback for the create action
     */
    void createTeam(final String name, final Callback<UserTeam> callback);

    /**
     * Get local MXT contact object with phone number.
     *
     * @param phoneNum The phone number of specified contact.
     * @return UserObject object or null.
     */
    UserObject getContactByPhoneNum(String phoneNum);

    /**
     * Get local MXT contact object with user id.
     *
     * @param userId The server side id of specified contact.
     * @return UserObject object or null.
     */
    UserObject getContactByUserId(String userId);

    /**
     * Retrieve phone contact from server.
     * @param name the contact name to search.
     * @param callback the callback of the retrieve results.
     */
    void search(final String name, final Callback<List<UserContactSearchItem>> callback);

    /**
     * Assign a list of users to a specified team as members.
     *
     * @param userIds  the list of MXT logon user
     * @param team  the registered team object
     * @param callback the complete callback.
     */
    void assignToClientGroup(@NonNull final List<String> userIds, @NonNull UserTeam team, final Callback<Void> callback);

    /**
     * Retrieve all group members of a specified team.
     *
     * @param team the specified MXT user team
     * @param callback the callback the results.
     */
    void retrieveClientGroupMembersAndManagers(UserTeam team, Callback<List<BizGroupMember>> callback, boolean isSelectType);

    /**
     * Retrieve all group members of the internal team.
     *
     * @param team the specified MXT user team
     * @param callback the callback the results.
     */
    void retrieveInternalTeamMembers(UserTeam team, Callback<List<BizGroupMember>> callback);

    /**
     * Unassign a MXT logon user from the specified team.
     *
     * @param user the registered user object
     * @param team the specified MXT user team
     * @param callback the callback the results.
     */
    void unAssignToClientGroup(@NonNull UserObject user, @NonNull UserTeam team, final Callback<Void> callback);

    /**
     * clean up to avoid memory leak.
     */
    void cleanup();

    /**
     * Download avatar for specified user.
     * @param avatarId the avatar unique id
     * @param listener the callback for avatar content
     */
    void downloadAvatar(@NonNull String avatarId, @Nullable final EntityBase.OnDownloadListener listener);

    /**
     * Add a list of managers to the specified client team.
     *
     * @param userIds    the list of user
     * @param team the registered team object
     * @param callback   the complete callback.
     */
    void addClientGroupManager(@NonNull final List<String> userIds, @NonNull UserTeam team, final Callback<Void> callback);

    /**
     * Remove a list of managers from the specified client team.
     *
     * @param userIds    the list of MXT logon user
     * @param team the registered team object
     * @param callback   the complete callback.
     */
    void removeClientGroupManager(@NonNull final List<String> userIds, @NonNull UserTeam team, final Callback<Void> callback);

}
