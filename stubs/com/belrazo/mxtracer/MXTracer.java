// Stand-in for the native tracer (libmxtracer is not available off-device): it keeps the level and
// the listeners it is given; no native log is produced, so the listeners are never called.
package com.belrazo.mxtracer;

public class MXTracer {
    private static MXLogLevel logLevel = MXLogLevel.Warn;
    private static OnNativeLogListener nativeLogListener;
    private static OnServerLogListener serverLogListener;

    public static void init() {
    }

    public static void setLogLevel(MXLogLevel level) {
        logLevel = level;
    }

    public static void setNativeLogListener(OnNativeLogListener listener) {
        nativeLogListener = listener;
    }

    public static void setServerLogListener(OnServerLogListener listener) {
        serverLogListener = listener;
    }
}
