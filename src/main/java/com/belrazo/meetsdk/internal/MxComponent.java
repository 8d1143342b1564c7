package com.belrazo.meetsdk.internal;

/**
 * A session component (chat, audio, video, sharing). The session core keeps every live component
 * and forwards the session's reconnect events to it.
 */
public interface MxComponent {
    void onSessionReconnecting();

    void onSessionReconnected();

    void onSessionReconnectingTimeout();

    boolean isComponentValid();

    void cleanup();

    void postLogToServer(String log);
}
