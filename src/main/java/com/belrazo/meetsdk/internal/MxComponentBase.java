package com.belrazo.meetsdk.internal;

import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.util.Log;

/**
 * What the session's components share: their validity, the session interactor they post their
 * logs through (logged locally once it is gone), and reconnect events that are only logged.
 */
public abstract class MxComponentBase implements MxComponent {
    private final String tag;
    protected LiveSessionInteractor liveSession;
    protected boolean componentValid = false;

    protected MxComponentBase(String tag, LiveSessionInteractor liveSession) {
        this.tag = tag;
        this.liveSession = liveSession;
    }

    @Override
    public void onSessionReconnecting() {
        postLogToServer("onSessionReconnecting");
    }

    @Override
    public void onSessionReconnected() {
        postLogToServer("onSessionReconnected");
    }

    @Override
    public void onSessionReconnectingTimeout() {
        postLogToServer("onSessionReconnectingTimeout");
    }

    @Override
    public boolean isComponentValid() {
        return componentValid;
    }

    @Override
    public void postLogToServer(String log) {
        if (liveSession != null) {
            liveSession.postServerLog(tag, log);
        } else {
            Log.w(tag, log);
        }
    }
}
