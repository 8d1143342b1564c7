package com.belrazo.isdk.util;

/**
 * The isdk's log names, written through the SDK's log.
 */
public class Log {
    public static void d(String tag, String msg) {
        com.belrazo.util.Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        com.belrazo.util.Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        com.belrazo.util.Log.e(tag, msg);
    }
}
