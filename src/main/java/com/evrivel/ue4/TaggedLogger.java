/*
 * Wraps android.util.Log with a tag fixed per instance. Logging for all instances can be switched
 * off at once through a shared static flag.
 */
package com.evrivel.ue4;

import android.util.Log;

/**
 * TaggedLogger use android.util.Log to print message into logcat.
 * <p/>
 * Usage:<p/>
 * <code>
 * TaggedLogger logger = new TaggedLogger("TAG");
 * logger.debug("debug message");
 * logger.warn("warning message");
 * logger.error("error message");
 * </code>
 */
public class TaggedLogger {
    /**
     * Static, so one switch governs every logger; disableLogging turns it off and nothing shown
     * turns it back on.
     */
    private static boolean enabled = true;
    private static boolean debugEnabled = true;

    private String tag;

    public TaggedLogger(String tag) {
        super();
        this.tag = tag;
    }

    /**
     * Takes effect for loggers created both before and after the call, since the flags are static.
     */
    public static void disableLogging() {
        debugEnabled = false;
        enabled = false;
    }

    public void debug(String msg) {
        if (enabled) {
            Log.d(tag, msg);
        }
    }

    public void warn(String msg) {
        if (enabled) {
            Log.w(tag, msg);
        }
    }

    public void error(String msg) {
        if (enabled) {
            Log.e(tag, msg);
        }
    }
}
