package com.belrazo.meetsdk.util;

import android.text.TextUtils;

import com.belrazo.mxtp.NetworkProxy;

/**
 * Holds the network proxy the media engines connect through. getProxy() returns null while no
 * proxy is set.
 */
public class MXProxyInfoUtil {
    private static final MXProxyInfoUtil INSTANCE = new MXProxyInfoUtil();

    private ProxyInfo proxy;

    public static class ProxyInfo {
        public String proxy;
        public int port;
        public boolean authorization;
        public String name;
        public String pass;
        public boolean httpEnabled;
        public boolean httpsEnabled;
        public boolean socket5Enabled;
    }

    private MXProxyInfoUtil() {
    }

    public static MXProxyInfoUtil getInstance() {
        return INSTANCE;
    }

    public ProxyInfo getProxy() {
        return proxy;
    }

    /**
     * The proxy in the media transport's form, or null when none is set or its host is empty.
     */
    public NetworkProxy buildNetworkProxy() {
        ProxyInfo info = proxy;
        if (info == null || TextUtils.isEmpty(info.proxy)) {
            return null;
        }
        NetworkProxy networkProxy = new NetworkProxy();
        networkProxy.proxy = info.proxy;
        networkProxy.port = info.port;
        networkProxy.authorization = info.authorization;
        networkProxy.name = info.name;
        networkProxy.pass = info.pass;
        networkProxy.httpEnabled = info.httpEnabled;
        networkProxy.httpsEnabled = info.httpsEnabled;
        networkProxy.socket5Enabled = info.socket5Enabled;
        return networkProxy;
    }
}
