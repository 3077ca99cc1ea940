package com.OBDELIN.android.PBGM;

/**
 * Every method body is empty, so these calls log nothing.
 */
public class Logger {

    public static void logVerbose(String tag, String message) {
    }

    public static void logDebug(String tag, String message) {
    }

    public static void logInfo(String tag, String message) {
    }

    public static void logWarning(String tag, String message) {
    }

    public static void logError(String tag, String message) {
    }

}
