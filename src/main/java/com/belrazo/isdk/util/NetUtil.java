/*
 * Maps the active Android network to a coarse NetState using the deprecated ConnectivityManager
 * and NetworkInfo API.
 */
package com.belrazo.isdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetUtil {
    public enum NetState {
        NET_NO, NET_WIFI, NET_MOBILE, NET_OTHER
    }

    @SuppressWarnings("deprecation")
    public static NetState isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is handled like having no active network, so both cases
        // return NET_NO.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NetState.NET_NO;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return NetState.NET_WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return NetState.NET_MOBILE;
            // Any connected type other than Wi-Fi or mobile, for example ethernet, ends up here.
            default:
                return NetState.NET_OTHER;
        }
    }
}
