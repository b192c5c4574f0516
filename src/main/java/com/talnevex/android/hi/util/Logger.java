/*
 * Each method maps to one Log level, notice sharing info's level so nothing tells the two apart in
 * the output; the session markers are plain info lines that stand out when searching the log.
 */
package com.talnevex.android.hi.util;

import android.util.Log;

/**
 * The app's log: static calls handed on to android.util.Log under one tag. A kit session is
 * marked in the log from startSession to endSession.
 */
public class Logger {
    private static final String TAG = "Hi";

    public static void verbose(String message) {
        Log.v(TAG, message);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void notice(String message) {
        // Same level as info.
        Log.i(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void startSession() {
        Log.i(TAG, "---- session start ----");
    }

    public static void endSession() {
        Log.i(TAG, "---- session end ----");
    }
}
