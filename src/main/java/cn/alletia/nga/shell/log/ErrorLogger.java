/*
 * Error-level logging under one tag; a null throwable is logged as the text null.
 */
package cn.alletia.nga.shell.log;

import android.util.Log;

/**
 * 将异常及其堆栈写入 Android 日志
 */
public class ErrorLogger {
    private static final String TAG = "ErrorLogger";

    public static void log(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }
}
