package com.draviria.utils;

import android.util.Log;

import com.draviria.base.PalendarConfig;

/**
 * printf-style logging under one tag. Messages below PalendarConfig.MIN_LOG_LEVEL (an
 * android.util.Log priority) are dropped before formatting. A bad format is logged as it is.
 */
public final class LogUtils {
    public final static String TAG = "Palendar";

    private LogUtils() { }

    public static void v(String fmt, Object... args) {
        log(Log.VERBOSE, null, fmt, args);
    }

    public static void d(String fmt, Object... args) {
        log(Log.DEBUG, null, fmt, args);
    }

    /**
     * Debug output written at warning priority, so it shows even when debug logs are dropped.
     */
    public static void dw(String fmt, Object... args) {
        log(Log.WARN, null, fmt, args);
    }

    public static void i(String fmt, Object... args) {
        log(Log.INFO, null, fmt, args);
    }

    public static void w(String fmt, Object... args) {
        log(Log.WARN, null, fmt, args);
    }

    public static void w(Throwable t, String fmt, Object... args) {
        log(Log.WARN, t, fmt, args);
    }

    public static void e(String fmt, Object... args) {
        log(Log.ERROR, null, fmt, args);
    }

    public static void e(Throwable t, String fmt, Object... args) {
        log(Log.ERROR, t, fmt, args);
    }

    private static void log(int priority, Throwable t, String fmt, Object... args) {
        // Checked before any other work, so a dropped message costs neither String.format nor a
        // stack walk.
        if (priority < PalendarConfig.MIN_LOG_LEVEL) {
            return;
        }
        // A null fmt becomes the text "null" instead of throwing.
        String msg = String.valueOf(fmt);
        // Without args the text skips String.format, so a lone '%' in it prints as written.
        if (args != null && args.length > 0) {
            try {
                msg = String.format(msg, args);
            } catch (Exception ex) { }
        }
        if (PalendarConfig.LOG_LINE_NUMBER) {
            // [0] getStackTrace, [1] log, [2] the public method, [3] its caller
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            // A helper between a public method and log would shift the caller one frame deeper,
            // and index 3 would then name that helper.
            if (stack.length > 3) {
                msg = "(" + stack[3].getFileName() + ":" + stack[3].getLineNumber() + ") " + msg;
            }
        }
        if (t != null) {
            msg = msg + '\n' + Log.getStackTraceString(t);
        }
        Log.println(priority, TAG, msg);
    }
}
