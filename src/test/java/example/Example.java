/*
 * Runnable walkthrough against the Robolectric host that prints instead of asserting. It sets the
 * shared context, prints each DeviceInfo value, and writes an init and a pay report sequence. It
 * then loads the modules and shows which dispatcher handles PAY.
 */
package example;

import android.app.Application;
import android.content.Intent;

import cn.alletia.nga.shell.device.DeviceInfo;
import cn.uc.paysdk.InitLog;
import cn.uc.paysdk.PayLog;
import cn.uc.paysdk.common.CommonVars;
import cn.uc.paysdk.dexloader.DexLoader;
import cn.uc.paysdk.face.Commands;
import cn.uc.paysdk.face.IDispatcher;
import cn.uc.paysdk.face.commons.Response;
import cn.uc.paysdk.face.commons.SDKError;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * What an app using the library does, run in the Robolectric host: mvn test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        // Set first because DexLoader reads its context from this static field.
        CommonVars.context = app;

        DeviceInfo info = new DeviceInfo(app);
        System.out.println("android id:    " + info.getAndroidId());
        System.out.println("device hash:   " + info.getDeviceHash());
        System.out.println("imei / imsi:   " + info.getImei() + " / " + info.getImsi());
        System.out.println("ip / mac:      " + info.getIpAddress() + " / " + info.getMacAddress());
        System.out.println("screen dp:     " + info.getScreenWidthDp() + "x" + info.getScreenHeightDp());
        System.out.println("screen px:     " + info.getScreenWidthPx() + "x" + info.getScreenHeightPx());
        // isLargeScreen returns an int, 0 or 1, not a boolean.
        System.out.println("screen:        large=" + info.isLargeScreen() + " size=" + info.getScreenSize()
                + " orientation=" + info.getOrientation());
        System.out.println("locale:        " + info.getLanguage() + "_" + info.getCountry());
        System.out.println("network:       " + info.getNetworkClass() + " operator=" + info.getNetworkOperator()
                + " type=" + info.getNetworkTypeCode() + " cell=" + info.getCellInfo());
        System.out.println("user agent:    " + info.getUserAgent());
        System.out.println("app id / sdk:  " + info.getAppId() + " / " + info.getSdkVersion());

        // Routes Robolectric's captured log lines to standard output so the report records appear
        // in the printout, then back to null so later logging is not echoed.
        ShadowLog.stream = System.out;
        InitLog.start("example", new Intent("example.INIT"));
        InitLog.suc("example");
        PayLog.start(new Intent("example.PAY").putExtra("amount", 100));
        PayLog.openSuc();
        PayLog.paySuc(new Response("trade-1"));
        PayLog.payFail(new SDKError(5001, "cancelled"));
        ShadowLog.stream = null;

        // The first createDispatchers call does the load, and the PAY lookup that follows answers
        // from the same loaded state.
        Map<Commands, IDispatcher> dispatchers = DexLoader.getInstance2().createDispatchers();
        System.out.println("commands:      " + dispatchers);
        System.out.println("PAY goes to:   " + DexLoader.getInstance2().getDispatcherByCommand(Commands.PAY));
    }
}
