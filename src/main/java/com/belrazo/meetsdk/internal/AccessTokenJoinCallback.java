/*
 * Carries on a join started by joinSessionWithAccessToken once the access-token login has
 * returned. A successful login leads to a session join by id, with the manager passed as the event
 * listener. The join's result, or a failed login, cancels the manager's timeout. It is then
 * reported through manager.joinCallback, which is cleared afterwards, so the timeout task, which
 * checks the same field, cannot report again. Both failure paths run the manager's full cleanup,
 * so sessionCore is null again before the caller hears of the error.
 */
package com.belrazo.meetsdk.internal;

import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.util.Log;

class AccessTokenJoinCallback implements ApiCallback<Void> {
    final String sessionId;
    final MxSessionManager manager;
    final Runnable timeoutTask;

    AccessTokenJoinCallback(MxSessionManager manager, String sessionId, Runnable timeoutTask) {
        this.manager = manager;
        this.sessionId = sessionId;
        this.timeoutTask = timeoutTask;
    }

    @Override
    public void onCompleted(Void result) {
        // Join session
        MxSessionProvider.SessionConfig config = new MxSessionProvider.SessionConfig();
        config.sessionId = sessionId;
        manager.joinSession(config, manager, new ApiCallback<MxSessionCoreImpl>() {
            @Override
            public void onCompleted(MxSessionCoreImpl sessionCore) {
                manager.handler.removeCallbacks(timeoutTask);
                sessionCore.setSessionValid(true);
                Log.i(MxSessionManager.TAG, "Join session with access token successfully");
                // The field is null when the timeout already reported error 4, and then this late
                // success is dropped.
                if (manager.joinCallback != null) {
                    manager.joinCallback.onCompleted(sessionCore);
                    manager.joinCallback = null;
                }
            }

            @Override
            public void onFailed(SessionError error) {
                manager.handler.removeCallbacks(timeoutTask);
                manager.cleanup();

                if (manager.joinCallback != null) {
                    manager.joinCallback.onFailed(error);
                    manager.joinCallback = null;
                }

            }
        });
    }

    /**
     * Login failed before any join was tried; the login's own error is passed on unchanged.
     */
    @Override
    public void onFailed(SessionError error) {
        manager.handler.removeCallbacks(timeoutTask);
        manager.cleanup();

        if (manager.joinCallback != null) {
            manager.joinCallback.onFailed(error);
            manager.joinCallback = null;
        }
    }
}
