package com.qualadex.android;

import android.util.Log;

/**
 * Logging for the app: each line is tagged with the calling class and names the calling method.
 */
public final class Debug {

    private static final String TAG = "Qualadex";

    private Debug() {
    }

    public static void v() {
        Log.v(TAG, caller());
    }

    public static void v(String format, Object... args) {
        Log.v(TAG, caller() + ": " + (args.length == 0 ? format : String.format(format, args)));
    }

    public static void v(Object object) {
        Log.v(TAG, caller() + ": " + object);
    }

    public static void w(String message) {
        Log.w(TAG, caller() + ": " + message);
    }

    public static void w(Throwable throwable) {
        Log.w(TAG, caller(), throwable);
    }

    public static void e(Throwable throwable) {
        Log.e(TAG, caller(), throwable);
    }

    private static String caller() {
        // [0] getStackTrace, [1] caller(), [2] the Debug method, [3] its caller
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        if (stack.length < 4) {
            return "";
        }
        String className = stack[3].getClassName();
        return className.substring(className.lastIndexOf('.') + 1) + "." + stack[3].getMethodName();
    }
}
