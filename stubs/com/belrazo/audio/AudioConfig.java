// Plain stand-in for the native audio engine (a device/native media engine that can't run here):
// the join settings.
package com.belrazo.audio;

import com.belrazo.mxtp.EdgeServerInfo;

import java.util.ArrayList;
import java.util.List;

public class AudioConfig {
    public final TransportConfig tpConfig = new TransportConfig();
    public boolean bJoinMuted;

    public static class TransportConfig {
        public String meetId;
        public String token;
        public String serverAddr;
        public String serverUrl;
        public String rosterId;
        public String zone;
        public String fingerprint;
        public int udpPort;
        public int tcpPort;
        public final List<EdgeServerInfo> edgeServers = new ArrayList<>();

        public void addEdgeServer(EdgeServerInfo server) {
            edgeServers.add(server);
        }
    }
}
