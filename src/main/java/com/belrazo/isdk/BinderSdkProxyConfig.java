/*
 * Public-field holder of proxy settings, the type MxBinderSdk.reconnectWithProxy takes, with no
 * methods of its own.
 */
package com.belrazo.isdk;

public class BinderSdkProxyConfig {
    public boolean httpEnabled;
    public boolean socket5Enabled;
    public boolean httpsEnabled;
    public boolean isSuccessed;
    public boolean authentication;
    public int tryCounts;
    public int port;
    public String proxy;
    public String name;
    public String pass;
}
