package cn.alletia.nga.shell.device.app;

import android.content.Context;

public class AppInfoProvider {

    /**
     * The application id is the app's package name.
     */
    public static String getAppId(Context context) {
        return context.getPackageName();
    }
}
