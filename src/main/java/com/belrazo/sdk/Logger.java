package com.belrazo.sdk;

/**
 * Host-supplied sink for the SDK's log output (see com.belrazo.util.Log.setLogger). Messages
 * reaching it have already passed the SDK's level filter.
 */
public interface Logger {
    void v(String tag, String msg);

    void v(String tag, String msg, Throwable tr);

    void d(String tag, String msg);

    void d(String tag, String msg, Throwable tr);

    void i(String tag, String msg);

    void i(String tag, String msg, Throwable tr);

    void w(String tag, String msg);

    void w(String tag, String msg, Throwable tr);

    void e(String tag, String msg);

    void e(String tag, String msg, Throwable tr);
}
