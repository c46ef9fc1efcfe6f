/*
 * Reports payment-page and payment-outcome events to StatReporter, filling the unused slots of the
 * seven-argument report with empty strings. start stamps a static start time, and openSuc and
 * paySuc both report the milliseconds elapsed since the most recent start call.
 */
package cn.uc.paysdk;

import android.content.Intent;

import cn.uc.paysdk.util.DeviceUtil;
import cn.uc.paysdk.util.StatReporter;
import cn.uc.paysdk.face.commons.Response;
import cn.uc.paysdk.face.commons.SDKError;

public class PayLog {

    public static final int STEP_ONE = 1;
    public static final int STEP_TWO = 2;
    public static final int STEP_THREE = 3;
    public static final int STEP_FOUR = 4;
    public static final int STEP_FIVE = 5;
    public static final int STEP_SIX = 6;
    public static final int STEP_SEVEN = 7;
    public static final int STEP_EIGHT = 8;
    public static final int STEP_NINE = 9;

    /**
     * Zero until start runs; start is unguarded, so a second call restarts the timer for both
     * openSuc and paySuc.
     */
    private static long startTime = 0;

    public static void start(final Intent intent) {
        startTime = System.currentTimeMillis();
        StatReporter.report("open_pay_start", DeviceUtil.describeIntent(intent), "", "", "", "",
                "");
    }

    public static void openFail(final int code, final String message) {
        StatReporter.report("open_pay_fail", String.valueOf(code), message, "", "", "", "");
    }

    public static void openSuc() {
        StatReporter.report("open_pay_suc", String.valueOf(System.currentTimeMillis() - startTime), "", "", "", "", "");
    }

    public static void paySuc(final Response response) {
        // A null response is still reported, with an empty trade id, and the duration is still
        // measured from start.
        StatReporter.report("pay_suc", (response != null) ? response.getTradeId() : "",
                String.valueOf(System.currentTimeMillis() - startTime),
                "", "", "", "");
    }

    public static void payFail(final SDKError sdkError) {
        String code = "";
        String message = "";
        // With a null error, code and message stay empty strings and the event is still sent.
        if (sdkError != null) {
            code = String.valueOf(sdkError.getCode());
            message = sdkError.getMessage();
        }
        StatReporter.report("pay_fail", code, message, "", "", "", "");
    }

}
