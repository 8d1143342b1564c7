package com.belrazo.meetsdk;

public interface CoBrowseProvider {
    void quitCoBrowse(ApiCallback<Void> callback);

    /**
     * Connection settings for starting or joining co-browse.
     */
    class Config {
    }

    interface OnConnectionListener {
        void onDisconnected(SessionError error);
    }
}
