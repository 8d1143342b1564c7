/*
 * Routes SDK log calls by severity either to android.util.Log or to an installed Logger, filtering
 * them against a threshold held in static state. Every public v/d/i/w/e overload funnels into log
 * or formatAndLog, which check the level, HTML-encode the text and then pick the output. setLogger
 * also forwards MXTracer's native log output to the same Logger, and setLogLevel mirrors the Java
 * threshold onto MXTracer. The static fields are shared by all callers and are read and written
 * without synchronization.
 */
package com.belrazo.util;

import com.belrazo.mxtracer.MXLogLevel;
import com.belrazo.mxtracer.MXTracer;
import com.belrazo.mxtracer.OnNativeLogListener;
import com.belrazo.sdk.Logger;

import org.owasp.encoder.Encode;

/**
 * The class for the log in SDK
 */
public class Log {
    /**
     * Larger numbers mean more verbose output; a message passes when its level is at or below
     * mLevel, so setting OFF (100) blocks every level, since the lowest message level is ERROR at
     * 200.
     */
    private static final int VERBOSE = 600;
    private static final int DEBUG = 500;
    private static final int INFO = 400;
    private static final int WARN = 300;
    private static final int ERROR = 200;
    private static final int OFF = 100;

    /**
     * The default INFO threshold lets INFO, WARN and ERROR through and drops DEBUG and VERBOSE:
     * for example, DEBUG 500 <= 400 is false.
     */
    private static int mLevel = INFO;
    /**
     * When null, log writes to android.util.Log; the native listener reads this field at callback
     * time.
     */
    private static Logger mLogger;

    public static void v(final String tag, final String msg) {
        log(VERBOSE, tag, msg, null);
    }

    public static void v(final String tag, final String msg, final Throwable tr) {
        log(VERBOSE, tag, msg, tr);
    }

    public static void v(final String tag, final String format, final Object... args) {
        formatAndLog(VERBOSE, tag, format, args);
    }

    public static void d(final String tag, final String msg) {
        log(DEBUG, tag, msg, null);
    }

    public static void d(final String tag, final String msg, final Throwable tr) {
        log(DEBUG, tag, msg, tr);
    }

    public static void d(final String tag, final String format, final Object... arg) {
        formatAndLog(DEBUG, tag, format, arg);
    }

    public static void i(final String tag, final String msg) {
        log(INFO, tag, msg, null);
    }

    public static void i(final String tag, final String msg, final Throwable tr) {
        log(INFO, tag, msg, tr);
    }

    public static void i(final String tag, final String format, final Object... arg) {
        formatAndLog(INFO, tag, format, arg);
    }

    public static void w(final String tag, final String msg) {
        log(WARN, tag, msg, null);
    }

    public static void w(final String tag, final String msg, final Throwable tr) {
        log(WARN, tag, msg, tr);

    }

    public static void w(final String tag, final String format, final Object... arg) {
        formatAndLog(WARN, tag, format, arg);
    }

    public static void e(final String tag, final String msg) {
        log(ERROR, tag, msg, null);
    }

    public static void e(final String tag, final String msg, final Throwable tr) {
        log(ERROR, tag, msg, tr);
    }

    public static void e(final String tag, final String format, final Object... arg) {
        formatAndLog(ERROR, tag, format, arg);
    }

    /**
     * Stores the logger and registers a new native listener; passing null unregisters the listener
     * and sends Java-side output back to android.util.Log.
     */
    public static void setLogger(Logger logger) {
        mLogger = logger;
        if (mLogger != null) {
            MXTracer.setNativeLogListener(new OnNativeLogListener() {
                @Override
                public void onOutputLocalLog(String tag, MXLogLevel mxLogLevel, String msg) {
                    // The field is read on each callback rather than captured, so a later
                    // replacement is used, and a null set through setLoggerForUnitTest makes
                    // native lines get dropped here.
                    Logger current = mLogger;
                    if (current == null) {
                        return;
                    }
                    // Native Info is forwarded as debug, not info; any other native level matches
                    // no case and is discarded.
                    switch (mxLogLevel) {
                        case Info:
                            current.d(tag, msg);
                            break;
                        case Warn:
                            current.w(tag, msg);
                            break;
                        case Error:
                            current.e(tag, msg);
                            break;
                    }
                }
            });
        } else {
            MXTracer.setNativeLogListener(null);
        }
    }

    /**
     * Replaces only mLogger and leaves the native listener registration as it is.
     */
    public static void setLoggerForUnitTest(Logger logger) {
        mLogger = logger;
    }

    /**
     * Any int is stored and used by isLoggable, but only OFF, ERROR, WARN, INFO and DEBUG change
     * MXTracer's level; VERBOSE or other values leave the native level unchanged.
     */
    public static void setLogLevel(int level) {
        mLevel = level;
        switch (mLevel) {
            case OFF:
                MXTracer.setLogLevel(MXLogLevel.Off);
                break;
            case ERROR:
                MXTracer.setLogLevel(MXLogLevel.Error);
                break;
            case WARN:
            // WARN and INFO both map to native Warn, so native info lines stay hidden at the
            // default Java INFO threshold.
            case INFO:
                MXTracer.setLogLevel(MXLogLevel.Warn);
                break;
            // DEBUG raises native output to Info, the most verbose native level set here.
            case DEBUG:
                MXTracer.setLogLevel(MXLogLevel.Info);
                break;
        }
    }

    /**
     * Example: with mLevel at WARN (300), ERROR 200 passes and INFO 400 does not.
     */
    public static boolean isLoggable(int level) {
        return level <= mLevel;
    }

    private static void formatAndLog(final int level, final String tag, final String format,
            final Object... arg) {
        // Checking before formatting means disabled levels skip the cost of building the message.
        if (isLoggable(level)) {
            FormattingTuple ft = MessageFormatter.arrayFormat(format, arg);
            // The tuple supplies both the text and the Throwable that log receives.
            log(level, tag, ft.getMessage(), ft.getThrowable());
        }
    }

    private static void log(final int level, final String tag, final String msg,
            final Throwable tr) {
        // The plain-message overloads call here directly, so this check is their only filter.
        if (isLoggable(level)) {
            // Output is HTML-encoded, so "<" shows up as "&lt;" in logcat or in the custom logger.
            String safeMsg = Encode.forHtml(msg);
            // The output target is chosen on each call from the current mLogger, so switching
            // loggers takes effect immediately.
            if (mLogger == null) {
                switch (level) {
                    case VERBOSE:
                        if (tr != null) {
                            android.util.Log.v(tag, safeMsg, tr);
                        } else {
                            android.util.Log.v(tag, safeMsg);
                        }
                        break;
                    case DEBUG:
                        if (tr != null) {
                            android.util.Log.d(tag, safeMsg, tr);
                        } else {
                            android.util.Log.d(tag, safeMsg);
                        }
                        break;
                    case INFO:
                        if (tr != null) {
                            android.util.Log.i(tag, safeMsg, tr);
                        } else {
                            android.util.Log.i(tag, safeMsg);
                        }
                        break;
                    case WARN:
                        if (tr != null) {
                            android.util.Log.w(tag, safeMsg, tr);
                        } else {
                            android.util.Log.w(tag, safeMsg);
                        }
                        break;
                    case ERROR:
                        if (tr != null) {
                            android.util.Log.e(tag, safeMsg, tr);
                        } else {
                            android.util.Log.e(tag, safeMsg);
                        }
                        break;
                }
            } else {
                // The same level mapping as the platform branch, but through the installed Logger;
                // a non-null tr selects the three-argument form.
                switch (level) {
                    case VERBOSE:
                        if (tr != null) {
                            mLogger.v(tag, safeMsg, tr);
                        } else {
                            mLogger.v(tag, safeMsg);
                        }
                        break;
                    case DEBUG:
                        if (tr != null) {
                            mLogger.d(tag, safeMsg, tr);
                        } else {
                            mLogger.d(tag, safeMsg);
                        }
                        break;
                    case INFO:
                        if (tr != null) {
                            mLogger.i(tag, safeMsg, tr);
                        } else {
                            mLogger.i(tag, safeMsg);
                        }
                        break;
                    case WARN:
                        if (tr != null) {
                            mLogger.w(tag, safeMsg, tr);
                        } else {
                            mLogger.w(tag, safeMsg);
                        }
                        break;
                    case ERROR:
                        if (tr != null) {
                            mLogger.e(tag, safeMsg, tr);
                        } else {
                            mLogger.e(tag, safeMsg);
                        }
                        break;
                }
            }
        }
    }
}
