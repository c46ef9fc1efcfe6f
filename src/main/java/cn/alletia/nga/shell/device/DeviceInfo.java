/*
 * Gathers device, screen, locale, network, telephony and identifier values for callers, and caches
 * most of them in fields after the first usable read. A cached field counts as unset while it is
 * empty, null, zero or negative, so a failed or blank read is tried again on the next call. Device
 * identifiers come through DeviceIdProvider, and the device hash is built from the Android ID. The
 * constructor starts a user-agent lookup that may finish later on the main thread. Failures are
 * logged through ErrorLogger and replaced by an empty string, 0 or an empty map.
 */
package cn.alletia.nga.shell.device;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cn.alletia.nga.shell.log.ErrorLogger;
import cn.alletia.nga.shell.device.identifier.DeviceIdProvider;
import cn.alletia.nga.shell.device.app.AppInfoProvider;
import cn.alletia.nga.shell.util.StringHasher;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 获取设备信息
 */
public class DeviceInfo {
    private Context context;
    /**
     * Holds 0 until setTimestamp is called; nothing else in this class writes it.
     */
    private long timestamp;
    private String userAgent;
    private String deviceHash;
    /**
     * The four size caches and densityDpi use 0 to mean not yet read; their getters fill them on
     * first use.
     */
    private int cachedWidthDp;
    private int cachedHeightDp;
    private int cachedHeightPx;
    private int cachedWidthPx;
    private int densityDpi;
    private String networkOperator;
    private double screenDiagonal;
    private String imei;
    private String imsi;
    private String androidId;
    /**
     * Keeps the last landscape or portrait value seen; it stays null until one is seen.
     */
    private String orientation;

    /**
     * The user-agent lookup starts right away, so on old platforms its result may reach the field
     * only after the constructor returns, and userAgent can still be null when first read.
     */
    public DeviceInfo(Context context) {
        this.context = context;
        initUserAgent();
    }

    /**
     * Sends fetchUserAgent's result into the userAgent field; the callback may run at once or
     * later on the main looper. Any throwable from the lookup is logged so that construction still
     * completes.
     */
    private void initUserAgent() {
        try {
            fetchUserAgent(context, new UserAgentCallback() {
                @Override
                public void onResult(String value) {
                    userAgent = value;
                }
            });
        } catch (Throwable e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Maps the active network type to a short code: mobile gives "ed", Wi-Fi gives "wi", any other
     * type gives "unknown". Unlike getNetworkClass it does not check isConnected.
     */
    private String getConnectionTypeName() {
        ConnectivityManager connectivityManager;
        NetworkInfo activeNetwork = null;
        String typeName = "";
        try {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            activeNetwork = connectivityManager.getActiveNetworkInfo();
        } catch (Exception ignored) {

        }
        // activeNetwork is still null if the service lookup threw, so the empty result covers both
        // the no-network case and the failure case.
        if (activeNetwork == null) return typeName;
        switch (activeNetwork.getType()) {
            case ConnectivityManager.TYPE_MOBILE:
                typeName = "ed";
                break;
            case ConnectivityManager.TYPE_WIFI:
                typeName = "wi";
                break;
            default:
                typeName = "unknown";
        }

        return typeName;
    }

    /**
     * Above CUPCAKE the real densityDpi is stored; otherwise DENSITY_LOW is stored. The value is
     * cached once positive.
     */
    private int getDensityDpi() {

        if (densityDpi <= 0) {

            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            densityDpi = getSdkVersion() > Build.VERSION_CODES.CUPCAKE ? displayMetrics.densityDpi : DisplayMetrics.DENSITY_LOW;
        }
        return densityDpi;
    }

    /**
     * Uses the first configured locale on N and later, and the single legacy locale field before
     * that, with Locale.getDefault when the configuration has none. It returns null only when an
     * exception stopped the lookup, which getCountry and getLanguage check for.
     */
    private Locale getLocale() {
        Locale locale = null;
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                // N 以上的
                locale = context.getResources().getConfiguration().getLocales().get(0);
            } else {
                locale = context.getResources().getConfiguration().locale;
            }

            if (locale == null) {
                locale = Locale.getDefault();
            }
        } catch (Throwable e) {
            ErrorLogger.log(e);
        }

        return locale;
    }

    /**
     * A null or empty result is not kept, so the provider is asked again on every call while it
     * yields nothing.
     */
    public String getAndroidId() {
        if (TextUtils.isEmpty(androidId)) {

            androidId = DeviceIdProvider.getInstance().getDeviceId(context, DeviceIdProvider.DeviceIdType.ANDROID_ID);
        }
        return androidId;
    }

    public String getCountry() {
        try {
            Locale locale = getLocale();
            if (locale != null) {
                return locale.getCountry();
            }
        } catch (Throwable e) {
            ErrorLogger.log(e);
        }

        return "";
    }

    /**
     * Converts pixels to dp through scalePixels above CUPCAKE, and stores raw pixels at CUPCAKE or
     * below.
     */
    public int getScreenHeightDp() {

        if (cachedHeightDp <= 0) {
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            cachedHeightDp = getSdkVersion() > Build.VERSION_CODES.CUPCAKE ? scalePixels(displayMetrics.density, displayMetrics.heightPixels) : displayMetrics.heightPixels;
        }
        return cachedHeightDp;
    }

    /**
     * Also fills the density cache as a side effect before caching the raw pixel height.
     */
    public int getScreenHeightPx() {
        if (cachedHeightPx <= 0) {
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            densityDpi = getDensityDpi();
            cachedHeightPx = displayMetrics.heightPixels;
        }
        return cachedHeightPx;
    }

    /**
     * Returns 1 when the masked screen-size bits are LARGE or above, so both large and xlarge
     * screens count. It returns 0 for smaller screens and on any exception.
     */
    public int isLargeScreen() {
        int value = 0;
        try {
            boolean large = (context.getResources().getConfiguration().screenLayout & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK)
                    >= android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE;
            if (large) {
                value = 1;
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return value;
    }

    public int getScreenWidthDp() {
        if (cachedWidthDp <= 0) {
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

            cachedWidthDp = getSdkVersion() > Build.VERSION_CODES.CUPCAKE ? scalePixels(displayMetrics.density, displayMetrics.widthPixels) : displayMetrics.widthPixels;

        }
        return cachedWidthDp;
    }

    public int getScreenWidthPx() {
        if (cachedWidthPx <= 0) {
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            densityDpi = this.getDensityDpi();

            cachedWidthPx = displayMetrics.widthPixels;
        }
        return cachedWidthPx;
    }

    public String getImei() {

        // The value is lowercased with the default locale. A null result becomes "", so the method
        // never returns null, and because "" counts as empty the provider is queried again on each
        // call.
        if (TextUtils.isEmpty(imei)) {

            imei = DeviceIdProvider.getInstance().getDeviceId(context, DeviceIdProvider.DeviceIdType.IMEI);
            if (!TextUtils.isEmpty(imei)) {
                imei = imei.toLowerCase();
            }
        }
        if (imei == null) {
            imei = "";
        }
        return imei;
    }

    /**
     * 如果为 null, 则会返回 ""
     *
     * @return IMSI 码
     */
    public String getImsi() {

        // Same caching as getImei, but lowercasing uses Locale.US, so the result does not change
        // with the default locale.
        if (TextUtils.isEmpty(imsi)) {
            imsi = DeviceIdProvider.getInstance().getDeviceId(context, DeviceIdProvider.DeviceIdType.IMSI);
            if (!TextUtils.isEmpty(imsi)) {
                imsi = imsi.toLowerCase(Locale.US);
            }
        }
        if (imsi == null) {
            imsi = "";
        }
        return imsi;
    }

    public String getIpAddress() {
        // This value is not cached, so each call asks the provider again; null becomes "".
        String ip = DeviceIdProvider.getInstance().getDeviceId(context, DeviceIdProvider.DeviceIdType.IP_ADDR);
        return ip == null ? "" : ip;
    }

    /**
     * Returns an empty map when the operator is empty or the literal "null". Otherwise "lac" and
     * "cellid" are stored as decimal strings. Both are "0" when either location permission is
     * missing, there is no telephony service, or the cell location is neither GSM nor CDMA.
     */
    public Map<String, String> getCellInfo() {
        final String networkOperator = getNetworkOperator();
        Map<String, String> hashMap = new HashMap<String, String>(2);
        if ((TextUtils.isEmpty(networkOperator)) || ("null".equalsIgnoreCase(networkOperator))) {
            return hashMap;
        }

        try {
            int lac = 0;
            int cid = 0;
            // 仅在已授予精确定位与粗略定位时读取基站信息，否则均为 0
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                CellLocation cellLocation = null;
                if (null != telephonyManager) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        cellLocation = telephonyManager.getCellLocation();
                    } else {
                        cellLocation = telephonyManager.getCellLocation();
                    }
                }
                if (cellLocation instanceof GsmCellLocation) {
                    lac = ((GsmCellLocation) cellLocation).getLac();
                    cid = ((GsmCellLocation) cellLocation).getCid();
                } else if (cellLocation instanceof CdmaCellLocation) {
                    lac = ((CdmaCellLocation) cellLocation).getNetworkId();
                    cid = ((CdmaCellLocation) cellLocation).getBaseStationId();
                }
            }
            hashMap.put("lac", "" + lac);
            hashMap.put("cellid", "" + cid);
        } catch (Throwable e) {
            ErrorLogger.log(e);
        }

        return hashMap;
    }

    public String getLanguage() {
        try {
            Locale locale = getLocale();
            if (locale != null) {
                return locale.getLanguage();
            }
        } catch (Throwable e) {
            ErrorLogger.log(e);
        }
        return "";
    }

    public String getMacAddress() {
        String mac = DeviceIdProvider.getInstance().getDeviceId(context, DeviceIdProvider.DeviceIdType.MAC_ADDRESS);
        return mac == null ? "" : mac;
    }

    /**
     * Classifies only a connected active network. Wi-Fi is checked first, then known mobile
     * subtypes map to 2G, 3G or 4G. For example, the LTE subtype gives NET_4G. A null service, a
     * disconnected network and any other network type give UNKNOWN.
     */
    public NetworkClass getNetworkClass() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return NetworkClass.UNKNOWN;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NetworkClass.UNKNOWN;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return NetworkClass.WIFI;
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            String subNetworkTypeName = info.getSubtypeName();
            int networkType = info.getSubtype();
            switch (networkType) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return NetworkClass.NET_2G;
                // 3G
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    return NetworkClass.NET_3G;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return NetworkClass.NET_4G;
                default:
                    // 中国移动 联通 电信 三种3G制式
                    if (TextUtils.isEmpty(subNetworkTypeName)) {
                        return NetworkClass.UNKNOWN;
                    }
                    subNetworkTypeName = subNetworkTypeName.toUpperCase();
                    if ("TD-SCDMA".equals(subNetworkTypeName) ||
                            "WCDMA".equals(subNetworkTypeName) ||
                            "CDMA2000".equals(subNetworkTypeName)) {
                        return NetworkClass.NET_3G;
                    }
                    return NetworkClass.UNKNOWN;
            }
        }
        return NetworkClass.UNKNOWN;
    }

    /**
     * The operator code is cached once non-empty, and an empty result is read again on the next
     * call. getCellInfo relies on this value to decide whether to read cell data.
     */
    public String getNetworkOperator() {
        try {
            if (TextUtils.isEmpty(networkOperator)) {
                TelephonyManager telephonyManager =
                        (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    networkOperator = telephonyManager.getNetworkOperator();
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return networkOperator == null ? "" : networkOperator;
    }

    /**
     * Computes the diagonal in inches from the pixel count over the physical dpi on each axis. For
     * example, 1080x1920 at 480 dpi on both axes gives 2.25 and 4.0 inches, and sqrt(5.0625 + 16)
     * ≈ 4.59. The result is cached once non-zero, and the zero test uses a tolerance because the
     * field is a double.
     */
    public double getScreenSize() {

        if (Math.abs(screenDiagonal - 0) < 0.00001) {
            Point realSize = new Point();
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            realSize.x = displayMetrics.widthPixels;
            realSize.y = displayMetrics.heightPixels;

            // Dividing the int pixel count by the float dpi is float division, so the fraction is
            // kept.
            double widthSize = Math.pow(realSize.x / displayMetrics.xdpi, 2);
            double heightSize = Math.pow(realSize.y / displayMetrics.ydpi, 2);

            screenDiagonal = Math.sqrt(widthSize + heightSize);
        }

        return screenDiagonal;
    }

    /**
     * Returns the raw TelephonyManager network type constant as a decimal string, read fresh on
     * each call. It returns "" when the service is missing or the call throws.
     */
    public String getNetworkTypeCode() {
        try {
            TelephonyManager telephonyManager =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                return "" + telephonyManager.getNetworkType();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return "";
    }

    /**
     * Sets the field to "l" for landscape and "p" for portrait. Any other orientation leaves the
     * previous value, so the method can return an older value or null; an exception gives "".
     */
    public String getOrientation() {
        String result = "";
        try {
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                this.orientation = "l";
            } else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                this.orientation = "p";
            }
            result = this.orientation;
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

        return result;
    }

    public long getTimestamp() {

        return timestamp;
    }

    /**
     * Hashes the Android ID, or the constant "emulator" when the ID is empty, and caches the
     * result. An exception returns "" and caches nothing, so the next call tries again.
     */
    public String getDeviceHash() {
        try {

            if (TextUtils.isEmpty(deviceHash)) {
                String aid = getAndroidId();
                deviceHash = TextUtils.isEmpty(aid) ? StringHasher.hash("emulator") : StringHasher.hash(aid);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
            return "";
        }
        return deviceHash;
    }

    /**
     * On API 17 and later the value is read synchronously. Before that, fetchUserAgent may deliver
     * the value later on the main thread, so this call can return null while a later call sees the
     * value.
     */
    public String getUserAgent() {
        if (TextUtils.isEmpty(userAgent)) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1/*17*/) { // android 4.2 以上
                userAgent = UserAgentHelper.getDefaultUserAgent(context);
            } else {
                fetchUserAgent(context, new UserAgentCallback() {
                    @Override
                    public void onResult(String value) {
                        userAgent = value;
                    }
                });
            }
        }
        return userAgent;
    }

    /**
     * Falls back to CUPCAKE if reading SDK_INT throws, which sends the density and dp getters into
     * their legacy branches.
     */
    public int getSdkVersion() {
        int sdkVersion = Build.VERSION_CODES.CUPCAKE;
        try {
            sdkVersion = android.os.Build.VERSION.SDK_INT;
        } catch (Exception e) {
        }
        return sdkVersion;
    }

    /**
     * Tries three sources in order: the static default user agent on API 17 and later; a
     * WebSettings built by reflection with the context and a null WebView; and a real WebView
     * created on the main looper. The first two deliver the result on the calling thread. The
     * third delivers it later, and delivers null if creating the WebView fails. Nothing happens
     * when the callback is null.
     */
    private void fetchUserAgent(final Context context, final UserAgentCallback callback) {
        if (callback == null) {
            return;
        }
        String userAgent = null;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1/*17*/) { // android 4.2 以上
            userAgent = UserAgentHelper.getDefaultUserAgent(context);
        }

        if (!TextUtils.isEmpty(userAgent)) {
            callback.onResult(UserAgentHelper.getDefaultUserAgent(context));
            return;
        } else {
            try {
                // Any exception from finding, opening or invoking the constructor falls through to
                // the main-thread WebView path. The finally block resets accessibility even when
                // newInstance throws.
                Constructor<WebSettings> constructor = WebSettings.class.getDeclaredConstructor(new Class[]{Context.class, WebView.class});
                constructor.setAccessible(true);
                try {
                    WebSettings webSettings = constructor.newInstance(context, null);
                    userAgent = webSettings.getUserAgentString();
                    callback.onResult(userAgent);
                } finally {
                    constructor.setAccessible(false);
                }
            } catch (Exception e) {
                // 反射失败时在主线程创建 WebView 获取 UA
                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    public void run() {
                        try {
                            // The WebView is built inside the posted Runnable, so it is
                            // constructed on the main thread rather than the caller's thread.
                            callback.onResult(new WebView(context).getSettings().getUserAgentString());
                        } catch (Exception ex) {
                            ErrorLogger.log(ex);
                            callback.onResult(null);
                        }

                    }
                });
            }
            return;
        }
    }

    private int scalePixels(float density, int pixels) {
        // Divides by density, truncating toward zero, when the application flags share any bit
        // with the mask; otherwise the raw pixels are returned. For example, 1080 pixels at
        // density 2.75 gives 392.
        return (0 != (context.getApplicationInfo().flags & 0x2004)) ? (int) (pixels / density) : pixels;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Exceptions from the provider are swallowed and give ""; a null from the provider is passed
     * through unchanged.
     */
    public String getAppId() {
        String appId = "";
        try {
            appId = AppInfoProvider.getAppId(context);
        } catch (Exception e) {
        }

        return appId;
    }

    /**
     * The value may be null when the WebView fallback could not produce a user agent.
     */
    public interface UserAgentCallback {
        void onResult(String value);
    }

    /**
     * Both callers reach this only after checking for API 17 or later. An exception is logged and
     * gives null, which callers treat as empty.
     */
    @TargetApi(17)
    private static class UserAgentHelper {

        static String getDefaultUserAgent(Context context) {
            String userAgent = null;
            try {
                userAgent = WebSettings.getDefaultUserAgent(context);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }

            return userAgent;
        }
    }
}
