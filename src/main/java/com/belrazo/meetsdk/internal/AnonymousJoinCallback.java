/*
 * Carries on the anonymous join after the manager's logout step has returned, turning that result
 * into a session join by id. The logout's success and its failure lead to the same joinSession
 * call, so a failed logout does not stop the join, and the Boolean result is never read. The inner
 * join callbacks cancel the manager's timeout. Then they either mark the session core valid and
 * report success, or log, run the full cleanup and report failure, each through
 * manager.joinCallback. That field is cleared after use, so at most one result reaches the caller.
 */
package com.belrazo.meetsdk.internal;

import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.util.Log;

class AnonymousJoinCallback implements ApiCallback<Boolean> {
    final String sessionId;
    final MxSessionManager manager;
    final Runnable timeoutTask;

    AnonymousJoinCallback(MxSessionManager manager, String sessionId, Runnable timeoutTask) {
        this.manager = manager;
        this.sessionId = sessionId;
        this.timeoutTask = timeoutTask;
    }

    @Override
    public void onCompleted(Boolean result) {
        // Join session
        MxSessionProvider.SessionConfig config = new MxSessionProvider.SessionConfig();
        config.sessionId = sessionId;
        // The manager is passed as event listener so that its forwarding methods relay session
        // events to the app's own listener.
        manager.joinSession(config, manager, new ApiCallback<MxSessionCoreImpl>() {
            @Override
            public void onCompleted(MxSessionCoreImpl sessionCore) {
                manager.handler.removeCallbacks(timeoutTask);
                sessionCore.setSessionValid(true);
                Log.i(MxSessionManager.TAG, "Join session as anonymous user successfully");
                // The field is null when the timeout has already fired and reported error 4; this
                // late success is then dropped.
                if (manager.joinCallback != null) {
                    manager.joinCallback.onCompleted(sessionCore);
                    manager.joinCallback = null;
                }
            }

            @Override
            public void onFailed(SessionError error) {
                Log.e(MxSessionManager.TAG, "Join session as anonymous user failed and error code is " + error.getErrorCode() + ", error message is " + error.getErrorMessage());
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
     * Logout failed; the error is neither logged nor forwarded, and the join goes ahead exactly as
     * in onCompleted.
     */
    @Override
    public void onFailed(SessionError error) {
        MxSessionProvider.SessionConfig config = new MxSessionProvider.SessionConfig();
        config.sessionId = sessionId;
        manager.joinSession(config, manager, new ApiCallback<MxSessionCoreImpl>() {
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
                Log.e(MxSessionManager.TAG, "Join session as anonymous user failed and error code is " + e.getErrorCode() + ", error message is " + e.getErrorMessage());
                manager.handler.removeCallbacks(timeoutTask);
                manager.cleanup();

                if (manager.joinCallback != null) {
                    manager.joinCallback.onFailed(e);
                    manager.joinCallback = null;
                }

            }
        });
    }
}
