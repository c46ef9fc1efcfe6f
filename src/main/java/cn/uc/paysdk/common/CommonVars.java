package cn.uc.paysdk.common;

import android.content.Context;

public class CommonVars {

    public static final String SDK_VERSION = "7.0.2.7";

    /**
     * The app's context, set by the caller before the SDK is used.
     */
    public static Context context = null;

    public static int GAME_ID = 0;
}
