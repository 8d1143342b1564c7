/*
 * Contract for business-group lookups and updates: finding members by id, email, phone or account
 * id, browsing and searching group units, listing public teams with their members and shared
 * binders, querying busy time, and editing the current member. Results come back through typed
 * Callbacks. Public-team changes arrive through the OnPublicTeamCallback set with
 * setOnPublicTeamCallback.
 */
package com.belrazo.binder.model.interactor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.BizGroupUnit;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserTeam;

import java.util.Collection;
import java.util.List;

public interface BizGroupInteractor extends Interactor {

    /**
     * Reports public-team changes as collections. The deletion event also passes UserTeam objects,
     * not bare ids.
     */
    interface OnPublicTeamCallback{
        void onTeamsCreated(Collection<UserTeam> teams);

        void onTeamsDeleted(Collection<UserTeam> teamIds);

        void onTeamsUpdated(Collection<UserTeam> teams);
    }

    /**
     * The team callback set here receives the change events for subscribePublicTeam.
     */
    void setOnPublicTeamCallback(OnPublicTeamCallback callback);

    void retrieveGroupMember(@Nullable String groupId, @NonNull String userId, @NonNull Callback<BizGroupMember> callback);

    void checkEmailRegistered(@NonNull String email, Callback<BizGroupMember> callback);

    void checkPhoneNumberRegistered(String phoneCc, Callback<BizGroupMember> callback);

    void queryBizGroupMemberByUserId(@NonNull String userId, Callback<BizGroupMember> callback);

    void retrieveRootGroupUnits(Callback<Collection<BizGroupUnit>> callback);

    void subscribePublicTeam(Callback<Collection<UserTeam>> callback);

    void retrievePublicTeam(Callback<Collection<UserTeam>> callback);

    /**
     * offset and limit page through a unit's members; the search overload with offset and limit
     * pages its results the same way.
     */
    void retrieveGroupMembers(BizGroupUnit gu, int offset, int limit, Callback<List<BizGroupMember>> callback);

    void searchGroupUnits(BizGroupUnit parentGu, String name, Callback<List<BizGroupUnit>> ucb);

    void searchGroupMembers(BizGroupUnit parentGu, String name, int offset, int limit, Callback<List<BizGroupMember>> ucb);

    void searchGroupMembers(List<String> accountIds, Callback<List<BizGroupMember>> ucb);

    void fetchInternalGroupMembers(String binderId, Callback<List<BizGroupMember>> ucb);

    void cleanup();

    void updateGroupMember(String firstName, String lastName, String email, String phone, Callback<Void> callback);

    void fetchTeamMembers(UserTeam team, Callback<List<BizGroupMember>> callback);

    void fetchSharedBinders(UserTeam team, Callback<List<UserBinder>> callback);

    /**
     * startTime and endTime bound the queried window; the result is a list of strings.
     */
    void queryUserBusyTime(List<String> accountIds, long startTime, long endTime, Callback<List<String>> callback);

    void updateGroupMemberCDLs(List<Integer> CDLs, String reason, Callback<Void> callback);
}
