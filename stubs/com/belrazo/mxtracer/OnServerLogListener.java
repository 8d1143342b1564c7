// Stand-in for the native tracer's server-log callback (libmxtracer is not available off-device).
package com.belrazo.mxtracer;

public interface OnServerLogListener {
    void onServerLog(String tag, MXLogLevel level, String msg);
}
