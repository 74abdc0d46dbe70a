// Stand-in for Capacitor's runtime (not on Maven Central): Capacitor's log calls, to android.util.Log.
package com.getcapacitor;

import android.util.Log;

public class Logger {

    private static final String TAG = "Capacitor";

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void error(String message, Throwable e) {
        Log.e(TAG, message, e);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }
}
