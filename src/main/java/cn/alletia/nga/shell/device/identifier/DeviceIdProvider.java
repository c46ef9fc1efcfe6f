/*
 * Looks up one identifier per call, chosen by type: the Android id from secure settings, IMEI and
 * IMSI from telephony, and IP and MAC from the current Wi-Fi connection, via the two service
 * helpers. The shared instance holds no fields.
 */
package cn.alletia.nga.shell.device.identifier;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;

/**
 * Reads the device identifiers from the platform. null where the platform gives nothing or refuses.
 */
public class DeviceIdProvider {

    public enum DeviceIdType {
        ANDROID_ID, IMEI, IMSI, IP_ADDR, MAC_ADDRESS
    }

    private static final DeviceIdProvider instance = new DeviceIdProvider();

    public static DeviceIdProvider getInstance() {
        return instance;
    }

    public String getDeviceId(Context context, DeviceIdType type) {
        try {
            switch (type) {
                case ANDROID_ID:
                    return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                case IMEI:
                    return telephony(context).getDeviceId();
                case IMSI:
                    return telephony(context).getSubscriberId();
                case IP_ADDR:
                    // The address arrives as an int; 0 means no Wi-Fi address and becomes null,
                    // and any other value is formatted by Formatter into dotted text.
                    int ip = wifi(context).getConnectionInfo().getIpAddress();
                    return ip == 0 ? null : Formatter.formatIpAddress(ip);
                case MAC_ADDRESS:
                    return wifi(context).getConnectionInfo().getMacAddress();
            }
        } catch (Exception e) {
            // 无权限或无此服务
        }
        // Also reached for a null type, since switching on null throws a NullPointerException
        // inside the try.
        return null;
    }

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static WifiManager wifi(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }
}
