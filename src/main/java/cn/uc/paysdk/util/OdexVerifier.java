package cn.uc.paysdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import cn.uc.paysdk.common.CommonVars;

import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Checks a module's optimized file against the MD5 digest kept for it in SharedPreferences.
 */
public class OdexVerifier {

    private static final String PREFS_NAME = "odex_md5";

    /**
     * Keeps the file's digest and accepts when the files were just re-extracted or no digest is
     * kept for the module yet; otherwise accepts only a matching digest.
     */
    public static boolean verify(String path, String module, boolean justReset) {
        SharedPreferences prefs = CommonVars.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String md5;
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                digest.update(buffer, 0, count);
            }
            md5 = String.format("%032x", new BigInteger(1, digest.digest()));
        } catch (Exception e) {
            SdkLogger.error("OdexVerifier", String.valueOf(e));
            return false;
        }
        if (justReset || !prefs.contains(module)) {
            prefs.edit().putString(module, md5).commit();
            return true;
        }
        return md5.equals(prefs.getString(module, null));
    }
}
