package cn.uc.paysdk.util;

import android.util.Log;

/**
 * Reports one event as one record in the Android log: the action, then the six fields in order.
 */
public class StatReporter {

    public static final String TAG = "StatReporter";

    public static void report(String action, String field1, String field2, String field3, String field4,
                              String field5, String field6) {
        Log.i(TAG, action + "|" + field1 + "|" + field2 + "|" + field3 + "|" + field4 + "|" + field5 + "|" + field6);
    }
}
