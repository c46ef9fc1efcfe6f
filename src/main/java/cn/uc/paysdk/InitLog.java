package cn.uc.paysdk;

import android.content.Intent;

import cn.uc.paysdk.common.CommonVars;
import cn.uc.paysdk.util.DeviceUtil;
import cn.uc.paysdk.util.StatReporter;

public class InitLog {


    public static final int STEP_ONE = 1;
    public static final int STEP_TWO = 2;
    public static final int STEP_THREE = 3;
    public static final int STEP_FOURE = 4;
    public static final int STEP_FIVE = 5;
    public static final int STEP_SIX = 6;
    public static final int STEP_SIX_ALT = 6;
    public static final int STEP_EIGHT = 8;
    public static final int STEP_NINE = 9;

    /**
     * Shared by start and suc; if suc runs before any start, it subtracts 0 and reports the
     * current epoch milliseconds instead of a duration.
     */
    private static long startTime = 0;

    public static void start(final String text, final Intent intent) {
        startTime = System.currentTimeMillis();
        StatReporter.report("init_start", text,
                DeviceUtil.describeIntent(intent), "", CommonVars.SDK_VERSION,
                "7.0.2.7", "");

    }

    public static void fail(final String text, final int code, final String message) {
        StatReporter.report("init_fail", text, String.valueOf(code), message,
                CommonVars.SDK_VERSION, "7.0.2.7", "");
    }

    public static void suc(final String text) {
        StatReporter.report("init_suc", text, String.valueOf(System.currentTimeMillis() - startTime), "",
                CommonVars.SDK_VERSION, "7.0.2.7", "");
    }
}
