/*
 * Receives the result of joinSessionForApp for the anonymous in-app join and completes the request
 * held in manager.joinCallback. Either outcome cancels the manager's timeout first. On failure it
 * logs the error and runs cleanupForApp, which drops the session core and listeners but leaves the
 * caller-supplied SDK in place.
 */
package com.belrazo.meetsdk.internal;

import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.util.Log;

class AnonymousAppJoinCallback implements ApiCallback<MxSessionCoreImpl> {
    final MxSessionManager manager;
    final Runnable timeoutTask;

    AnonymousAppJoinCallback(MxSessionManager manager, Runnable timeoutTask) {
        this.manager = manager;
        this.timeoutTask = timeoutTask;
    }

    @Override
    public void onCompleted(MxSessionCoreImpl sessionCore) {
        manager.handler.removeCallbacks(timeoutTask);
        sessionCore.setSessionValid(true);
        Log.i(MxSessionManager.TAG, "Join session as anonymous user successfully");
        if (manager.joinCallback != null) {
            manager.joinCallback.onCompleted(sessionCore);
            manager.joinCallback = null;
        }
    }

    @Override
    public void onFailed(SessionError e) {
        Log.e(MxSessionManager.TAG, "Join session as anonymous user failed and error code is "
                + e.getErrorCode() + ", error message is " + e.getErrorMessage());
        manager.handler.removeCallbacks(timeoutTask);
        manager.cleanupForApp();

        // The field is checked because the timeout may already have reported and cleared it; a
        // late failure is then only logged.
        if (manager.joinCallback != null) {
            manager.joinCallback.onFailed(e);
            manager.joinCallback = null;
        }
    }
}
