package cn.uc.paysdk.util;

import android.content.Context;
import android.content.Intent;

public class DeviceUtil {

    /**
     * The intent as text, with its action, component and extras; "" for null.
     */
    public static String describeIntent(Intent intent) {
        return intent == null ? "" : intent.toUri(0);
    }

    /**
     * Whether the usable space where the files are written is at least mb MB.
     */
    public static boolean hasEnoughSpace(Context context, int mb) {
        return context.getFilesDir().getUsableSpace() >= mb * 1024L * 1024L;
    }
}
