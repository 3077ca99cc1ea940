/*
 * Five static methods with the same signature, one per Log level. Each drops the int that Log
 * returns and adds no filtering, formatting or tag handling of its own.
 */
package com.OBDELIN.android.PBGM;

import android.util.Log;

/**
 * Hands each message on to android.util.Log at its level.
 */
public class Logger {

    public static void logVerbose(String tag, String message) {
        Log.v(tag, message);
    }

    public static void logDebug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logInfo(String tag, String message) {
        Log.i(tag, message);
    }

    public static void logWarning(String tag, String message) {
        Log.w(tag, message);
    }

    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }

}
