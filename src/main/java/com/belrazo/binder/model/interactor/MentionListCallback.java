/*
 * Gets the binder's members, then subscribes to its teams through a TeamMembersCallback, which
 * appends the teams to that member list and passes the combined list to the stored success
 * handler. An error only logs and does not call success.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.util.Log;

import java.util.List;

class MentionListCallback implements Interactor.Callback<List<BinderMember>> {
    final BinderInteractorImpl impl;
    /**
     * TeamMembersCallback reads this field to deliver the final member-plus-team list.
     */
    final Interactor.OnSuccess success;

    MentionListCallback(BinderInteractorImpl binder, Interactor.OnSuccess callback) {
        impl = binder;
        success = callback;
    }

    @Override
    public void onCompleted(List<BinderMember> list) {
        //subscribe binder teams and append them to the members
        impl.subscribeTeams(new TeamMembersCallback(this, list));
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.e("BinderInteractor", "retrieveMentionList: errorCode={},message={}", errorCode, message);
    }
}
