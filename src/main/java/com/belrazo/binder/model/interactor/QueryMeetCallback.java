/*
 * Decides how to join a meet once the meet's binder has been queried. If the binder is owned by
 * the current user, it first loads the binder through a new BinderInteractorImpl so the join
 * request can carry the auto-recording setting. Otherwise it joins straight away. The request and
 * final callback are kept as fields for BinderLoadCallback to read after the load.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.util.Log;

class QueryMeetCallback implements Interactor.Callback<UserBinder> {

    final LiveSessionInteractorImpl impl;
    final JsonRequest request;
    final Interactor.Callback callback;

    QueryMeetCallback(LiveSessionInteractorImpl impl, JsonRequest request, Interactor.Callback callback) {
        this.impl = impl;
        this.request = request;
        this.callback = callback;
    }

    @Override
    public void onCompleted(UserBinder binder) {
        Log.d(LiveSessionInteractorImpl.TAG, "queryMeet-onCompleted");
        // A null binder, a binder not owned by the user, or a query error all join directly,
        // without adding an auto_recording item.
        if (binder != null && binder.isOwner()) {
            Log.i(LiveSessionInteractorImpl.TAG, "queryMeet-onCompleted: i'm original host");
            BinderInteractorImpl imp = new BinderInteractorImpl();
            imp.init(null);
            imp.load(binder, new BinderLoadCallback(QueryMeetCallback.this, imp));
        } else {
            impl.joinMeet(request, callback);
        }
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.w(LiveSessionInteractorImpl.TAG, "queryMeet onError, errorCode={}, message={}",
                errorCode, message);
        impl.joinMeet(request, callback);
    }
}
