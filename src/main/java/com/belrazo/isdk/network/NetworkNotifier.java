/*
 * Process-wide singleton Observable holding the last network type; setNetworkType stores it and
 * passes the new NetworkType to every observer as the update argument.
 */
package com.belrazo.isdk.network;

import com.belrazo.isdk.MxBinderSdk.NetworkType;

import java.util.Observable;

/**
 * Publishes the device's network type to its observers.
 */
public class NetworkNotifier extends Observable {
    private static final NetworkNotifier INSTANCE = new NetworkNotifier();

    private NetworkType networkType = NetworkType.NONE;

    public static NetworkNotifier getInstance() {
        return INSTANCE;
    }

    public void setNetworkType(NetworkType type) {
        networkType = type;
        // java.util.Observable notifies only after setChanged, so this runs on every set, even
        // when the type is unchanged.
        setChanged();
        notifyObservers(type);
    }

    public NetworkType getNetworkType() {
        return networkType;
    }
}
