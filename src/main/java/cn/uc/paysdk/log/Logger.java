/*
 * Writes stage, code and game id as one error-level log line tagged Logger.
 */
package cn.uc.paysdk.log;

import android.util.Log;

public class Logger {

    private static final String TAG = "Logger";

    public static void markError(String stage, String code, int gameId) {
        Log.e(TAG, "markError stage=" + stage + " code=" + code + " gameId=" + gameId);
    }
}
