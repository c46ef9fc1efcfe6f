/*
 * Passes the tag and message straight to Android logging at three levels; the coded error form
 * prefixes the code in brackets, as in [3] timeout.
 */
package cn.uc.paysdk.util;

import android.util.Log;

public class SdkLogger {

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void error(String tag, int code, String message) {
        Log.e(tag, "[" + code + "] " + message);
    }
}
