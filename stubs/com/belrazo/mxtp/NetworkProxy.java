// Plain stand-in for the native media transport (libmxtp is a device/native media engine that can't
// run here): proxy settings handed to the media engines.
package com.belrazo.mxtp;

public class NetworkProxy {
    public String proxy;
    public int port;
    public boolean authorization;
    public String name;
    public String pass;
    public boolean httpEnabled;
    public boolean httpsEnabled;
    public boolean socket5Enabled;
}
