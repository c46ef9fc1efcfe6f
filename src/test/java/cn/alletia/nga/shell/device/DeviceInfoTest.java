/*
 * Robolectric tests that pin what DeviceInfo reports. Each test prepares shadow services,
 * permissions or resource qualifiers, then builds a DeviceInfo from the host application and
 * checks its getters. The checks cover identifiers and their empty-string fallbacks, caching of
 * the IMEI, screen metrics with and without density support, locale, network class and operator,
 * the cell map and its permission rules, and fixed app fields. The helpers at the end build the
 * active network, a GSM cell location and the expected cell map.
 */
package cn.alletia.nga.shell.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    private Application app;
    private TelephonyManager telephony;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Test
    public void identifiers() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(telephony).setDeviceId("86ABCDEF");
        shadowOf(telephony).setSubscriberId("46000ABC");
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.1.20"));
        shadowOf(wifi).setMacAddress("aa:bb:cc:dd:ee:ff");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

        DeviceInfo info = new DeviceInfo(app);
        assertEquals("a1b2c3", info.getAndroidId());
        // Ids come back lowercased: 86ABCDEF is set and 86abcdef is expected, and the IMSI works
        // the same way.
        assertEquals("86abcdef", info.getImei());
        assertEquals("46000abc", info.getImsi());
        assertEquals("192.168.1.20", info.getIpAddress());
        assertEquals("aa:bb:cc:dd:ee:ff", info.getMacAddress());
        // A fixed 32-digit lowercase hex value expected for exactly this setup.
        assertEquals("3c086f596b4aee58e1d71b3626fefc87", info.getDeviceHash());
    }

    @Test
    public void identifiersThePlatformDoesNotGive() {
        // With no permission and nothing set, the missing identifiers come back as empty strings
        // rather than null.
        DeviceInfo info = new DeviceInfo(app);
        assertEquals("", info.getImei());
        assertEquals("", info.getImsi());
        assertEquals("", info.getIpAddress());
        // No Android id: the hash of "emulator".
        assertEquals("b3eeabb8ee11c2be770b684d95219ecb", info.getDeviceHash());
    }

    @Test
    public void imeiIsCachedOnlyOnceNonEmpty() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        DeviceInfo info = new DeviceInfo(app);
        // Nothing set yet gives an empty IMEI, and that empty result is not kept.
        assertEquals("", info.getImei());
        shadowOf(telephony).setDeviceId("A1");
        assertEquals("a1", info.getImei());
        shadowOf(telephony).setDeviceId("B2");
        // Once a1 has been read it is kept, so the later change to B2 is not seen.
        assertEquals("a1", info.getImei());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
    public void screen() {
        // With this flag set, the dp getters report density-independent sizes.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_SUPPORTS_SCREEN_DENSITIES;
        DeviceInfo info = new DeviceInfo(app);
        assertEquals(360, info.getScreenWidthDp());
        assertEquals(640, info.getScreenHeightDp());
        // xxhdpi is 480 dpi, a scale of 3, so 360 dp becomes 1080 px and 640 dp becomes 1920 px.
        assertEquals(1080, info.getScreenWidthPx());
        assertEquals(1920, info.getScreenHeightPx());
        assertEquals(0, info.isLargeScreen());
        // The diagonal in inches comes from pixels over 480 dpi: sides of 2.25 and 4 inches give
        // about 4.59, within 0.01.
        assertEquals(Math.hypot(1080 / 480.0, 1920 / 480.0), info.getScreenSize(), 0.01);
        assertEquals("p", info.getOrientation());
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-large-land-xhdpi")
    public void screenWithoutDensityFlagsAndLarge() {
        app.getApplicationInfo().flags &= ~0x2004;
        DeviceInfo info = new DeviceInfo(app);
        // Without the flags the dp getters give raw pixels.
        assertEquals(1920, info.getScreenWidthDp());
        assertEquals(1080, info.getScreenHeightDp());
        // The large size qualifier makes isLargeScreen return 1.
        assertEquals(1, info.isLargeScreen());
        assertEquals("l", info.getOrientation());
    }

    @Test
    @Config(qualifiers = "fr-rCA")
    public void locale() {
        DeviceInfo info = new DeviceInfo(app);
        // The fr-rCA qualifier gives French as the language and Canada as the region, and the
        // country getter returns the region code.
        assertEquals("CA", info.getCountry());
        assertEquals("fr", info.getLanguage());
    }

    @Test
    public void network() {
        // LTE is set both on the active network's subtype and on the telephony service's network
        // type.
        setActiveNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, null, true);
        shadowOf(telephony).setNetworkOperator("46000");
        shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        shadowOf(telephony).setCellLocation(gsmCell(4321, 98765));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        DeviceInfo info = new DeviceInfo(app);
        assertEquals(NetworkClass.NET_4G, info.getNetworkClass());
        assertEquals("46000", info.getNetworkOperator());
        assertEquals("" + TelephonyManager.NETWORK_TYPE_LTE, info.getNetworkTypeCode());
        // Fine and coarse location are both granted, so the map carries the real area code and
        // cell id as text.
        assertEquals(cell("4321", "98765"), info.getCellInfo());
    }

    @Test
    public void networkClassByTypeAndSubtypeName() {
        // One DeviceInfo is reused here, so the network class is read again on each call rather
        // than fixed at construction.
        DeviceInfo info = new DeviceInfo(app);
        setActiveNetwork(ConnectivityManager.TYPE_WIFI, 0, null, true);
        assertEquals(NetworkClass.WIFI, info.getNetworkClass());
        // With an unknown subtype, the subtype name decides: lowercase td-scdma still gives 3G,
        // while GSM by name alone gives UNKNOWN.
        setActiveNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UNKNOWN, "td-scdma", true);
        assertEquals(NetworkClass.NET_3G, info.getNetworkClass());
        setActiveNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UNKNOWN, "GSM", true);
        assertEquals(NetworkClass.UNKNOWN, info.getNetworkClass());
        setActiveNetwork(ConnectivityManager.TYPE_WIFI, 0, null, false);
        assertEquals(NetworkClass.UNKNOWN, info.getNetworkClass());
    }

    @Test
    public void cellInfoRules() {
        shadowOf(telephony).setCellLocation(gsmCell(4321, 98765));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The text null and an empty operator both count as no operator, which gives an empty map.
        shadowOf(telephony).setNetworkOperator("null");
        assertEquals(Collections.emptyMap(), new DeviceInfo(app).getCellInfo());
        shadowOf(telephony).setNetworkOperator("");
        assertEquals(Collections.emptyMap(), new DeviceInfo(app).getCellInfo());

        // A known operator: both keys, "0" unless both fine and coarse location are granted.
        shadowOf(telephony).setNetworkOperator("46001");
        assertEquals(cell("0", "0"), new DeviceInfo(app).getCellInfo());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Coarse location alone, with fine now denied, still gives the placeholder pair.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(cell("0", "0"), new DeviceInfo(app).getCellInfo());
    }

    @Test
    public void userAgentAppIdSdkAndTimestamp() {
        DeviceInfo info = new DeviceInfo(app);
        assertFalse(info.getUserAgent().isEmpty());
        assertEquals("cn.alletia.nga.shell", info.getAppId());
        assertEquals(35, info.getSdkVersion());
        // The timestamp starts at 0 and then holds whatever setTimestamp last stored.
        assertEquals(0, info.getTimestamp());
        info.setTimestamp(1234L);
        assertEquals(1234L, info.getTimestamp());
    }

    /**
     * Builds a network info of the given type and subtype, connected or not, with the given
     * subtype name (null for none), and makes it the active network.
     */
    private void setActiveNetwork(int type, int subtype, String subtypeName, boolean connected) {
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        network.setSubtype(subtype, subtypeName);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
    }

    private static GsmCellLocation gsmCell(int lac, int cid) {
        GsmCellLocation location = new GsmCellLocation();
        location.setLacAndCid(lac, cid);
        return location;
    }

    private static Map<String, String> cell(String lac, String cellid) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("lac", lac);
        map.put("cellid", cellid);
        return map;
    }
}
