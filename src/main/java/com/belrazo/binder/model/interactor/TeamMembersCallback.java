/*
 * Completes a mention lookup by appending the fetched members to a list the caller owns, then
 * passing that same list to the success handler whether the fetch succeeds or fails.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.util.Log;

import java.util.List;

class TeamMembersCallback implements Interactor.Callback<List<BinderMember>> {
    final MentionListCallback mentionListCallback;
    final List<BinderMember> inoutList;

    TeamMembersCallback(MentionListCallback callback, List<BinderMember> list) {
        mentionListCallback = callback;
        inoutList = list;
    }

    @Override
    public void onCompleted(List<BinderMember> list) {
        // Appends in place, so any other holder of the caller's list reference also sees these
        // members.
        inoutList.addAll(list);
        mentionListCallback.success.onSuccess(inoutList);
    }

    @Override
    public void onError(int errorCode, String message) {
        // Logged, then success receives the members gathered so far, without teams.
        Log.e("BinderInteractor", "subscribeTeams errorCode={},message={}", errorCode, message);
        mentionListCallback.success.onSuccess(inoutList);
    }
}
