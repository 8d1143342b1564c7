// Stand-in for the native tracer's log callback (libmxtracer is not available off-device).
package com.belrazo.mxtracer;

public interface OnNativeLogListener {
    void onOutputLocalLog(String tag, MXLogLevel level, String msg);
}
