/*
 * Robolectric tests of the records that InitLog and PayLog write. Each call adds one
 * pipe-separated StatReporter log line, and records() reads these back in order for exact
 * comparison. Elapsed-time fields cannot be known ahead, so elapsed() parses each one and checks
 * it lies between the time slept and the test's own wall time.
 */
package cn.uc.paysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import cn.uc.paysdk.face.commons.Response;
import cn.uc.paysdk.face.commons.SDKError;
import cn.uc.paysdk.util.StatReporter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ReportLogTest {

    @Test
    public void initReports() throws Exception {
        long before = System.currentTimeMillis();
        InitLog.start("boot", new Intent("game.INIT"));
        InitLog.fail("boot", 3, "timeout");
        Thread.sleep(40);
        InitLog.suc("boot");
        List<String> records = records();
        // The third field of init_suc is the milliseconds since start: at least the 40 ms slept
        // and at most the time the whole test took.
        long ms = elapsed(records.get(2), 2, 40, System.currentTimeMillis() - before);
        assertEquals(Arrays.asList(
                "init_start|boot|#Intent;action=game.INIT;end||7.0.2.7|7.0.2.7|",
                "init_fail|boot|3|timeout|7.0.2.7|7.0.2.7|",
                "init_suc|boot|" + ms + "||7.0.2.7|7.0.2.7|"), records);
    }

    @Test
    public void initSucCountsFromTheLatestStart() throws Exception {
        InitLog.start("boot", null);
        Thread.sleep(300);
        long before = System.currentTimeMillis();
        // Timing restarts here, so the reported time must fit after before and leave out the 300
        // ms since the first start.
        InitLog.start("boot", null);
        InitLog.suc("boot");
        elapsed(records().get(2), 2, 0, System.currentTimeMillis() - before);
    }

    @Test
    public void payReports() throws Exception {
        long before = System.currentTimeMillis();
        PayLog.start(new Intent("game.PAY").putExtra("amount", 6));
        PayLog.openFail(2, "busy");
        Thread.sleep(40);
        PayLog.openSuc();
        PayLog.paySuc(new Response("T100"));
        PayLog.payFail(new SDKError(-500, "denied"));
        List<String> records = records();
        long spent = System.currentTimeMillis() - before;
        long openMs = elapsed(records.get(2), 1, 40, spent);
        // The pay_suc time must be at least openMs, so it is measured from the same start and not
        // from openSuc.
        long payMs = elapsed(records.get(3), 2, openMs, spent);
        assertEquals(Arrays.asList(
                "open_pay_start|#Intent;action=game.PAY;i.amount=6;end|||||",
                "open_pay_fail|2|busy||||",
                "open_pay_suc|" + openMs + "|||||",
                "pay_suc|T100|" + payMs + "||||",
                "pay_fail|-500|denied||||"), records);
    }

    @Test
    public void nullIntentResponseAndErrorReportEmptyFields() {
        PayLog.start(null);
        PayLog.paySuc(null);
        PayLog.payFail(null);
        List<String> records = records();
        assertEquals("open_pay_start||||||", records.get(0));
        // With a null response only the elapsed field stays non-empty, so it is matched as digits.
        assertTrue(records.get(1).matches("pay_suc\\|\\|\\d+\\|\\|\\|\\|"));
        assertEquals("pay_fail||||||", records.get(2));
    }

    /**
     * The milliseconds in the record's field at index, checked to lie within [min, max].
     */
    private static long elapsed(String record, int index, long min, long max) {
        // The -1 limit keeps trailing empty fields, so the field indexes stay fixed.
        long ms = Long.parseLong(record.split("\\|", -1)[index]);
        assertTrue(record, ms >= min && ms <= max);
        return ms;
    }

    private static List<String> records() {
        List<String> records = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(StatReporter.TAG)) {
            records.add(item.msg);
        }
        return records;
    }
}
