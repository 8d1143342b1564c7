// Plain stand-in for the native media transport (libmxtp is a device/native media engine that can't
// run here): one edge server of a media conference.
package com.belrazo.mxtp;

public class EdgeServerInfo {
    public String avaiabilityZone;
    public String serverAddr;
    public int udpPort;
    public int tcpPort;

    @Override
    public String toString() {
        return "EdgeServerInfo{zone=" + avaiabilityZone + ", serverAddr=" + serverAddr
                + ", udpPort=" + udpPort + ", tcpPort=" + tcpPort + "}";
    }
}
