/*
 * Finishes a meet join once a binder load ends. On success it adds an auto_recording item read
 * from the interactor to the pending request, joins, then cleans up the interactor. On error it
 * adds false and joins.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.Constants;
import com.belrazo.util.Log;

class BinderLoadCallback implements Interactor.Callback<Constants.BinderState> {
    final QueryMeetCallback queryMeet;
    final BinderInteractor interactor;

    BinderLoadCallback(QueryMeetCallback queryMeet, BinderInteractor interactor) {
        this.queryMeet = queryMeet;
        this.interactor = interactor;
    }

    @Override
    public void onCompleted(Constants.BinderState binderState) {
        Log.i(LiveSessionInteractorImpl.TAG, "load: completed");
        // Join and cleanup happen only when an interactor was supplied; with a null interactor a
        // successful load does nothing further.
        if (interactor != null) {
            queryMeet.request.addDataItem("auto_recording",
                    interactor.isMeetAutoRecordingEnabled());
            queryMeet.impl.joinMeet(queryMeet.request, queryMeet.callback);
            interactor.cleanup();
        }
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.e(LiveSessionInteractorImpl.TAG, "load: errorCode={}, message={}",
                errorCode, message);
        // A failed load turns recording off instead of leaving the item out, and the join still
        // goes ahead.
        queryMeet.request.addDataItem("auto_recording", Boolean.FALSE);
        queryMeet.impl.joinMeet(queryMeet.request, queryMeet.callback);
        if (interactor != null) {
            interactor.cleanup();
        }
    }
}
