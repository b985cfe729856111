/*
 * Logs under one tag, at debug level, or at error level with a throwable.
 */
package com.dormeto.utils;

import android.util.Log;

public class Logger {
    private static final String TAG = "DormeTo";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void log(String message, Throwable error) {
        Log.e(TAG, message, error);
    }
}
