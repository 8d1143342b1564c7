/*
 * Carries on joinWithUniqueId after the unique-id login returns. A successful login leads to a
 * session join by id, with the manager as the event listener. The join's result, or a failed
 * login, cancels the manager's timeout and is reported once through manager.joinCallback, which is
 * then cleared. Both failure paths run the manager's full cleanup before reporting, so sessionCore
 * is null again and a new join passes the manager's checks.
 */
package com.belrazo.meetsdk.internal;

import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.util.Log;

class UniqueIdJoinCallback implements ApiCallback<Void> {
    final String sessionId;
    final MxSessionManager manager;
    final Runnable timeoutTask;

    UniqueIdJoinCallback(MxSessionManager manager, String sessionId, Runnable timeoutTask) {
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
                Log.i(MxSessionManager.TAG, "Join session with unique id successfully");
                // The field is null when the timeout has already reported error 4, so this late
                // success is not delivered.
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
