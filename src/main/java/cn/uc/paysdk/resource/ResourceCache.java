package cn.uc.paysdk.resource;

/**
 * Keeps in memory the tag of the released resources and the path of the module apk.
 */
public class ResourceCache {

    private static String releaseTag = "";
    private static String apkPath = null;

    public static String getReleaseTag() {
        return releaseTag;
    }

    public static void setReleaseTag(String tag) {
        releaseTag = tag;
    }

    public static void saveApkPath(String path) {
        apkPath = path;
    }
}
