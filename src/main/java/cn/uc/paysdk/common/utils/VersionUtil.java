package cn.uc.paysdk.common.utils;

public class VersionUtil {

    /**
     * Compares dotted versions part by part as numbers; a missing part counts as 0.
     *
     * @return negative, 0 or positive as v1 is lower than, equal to or higher than v2
     */
    public static int versionCompare(String v1, String v2) {
        String[] parts1 = v1.split("\\.");
        String[] parts2 = v2.split("\\.");
        for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
            int n1 = i < parts1.length ? Integer.parseInt(parts1[i]) : 0;
            int n2 = i < parts2.length ? Integer.parseInt(parts2[i]) : 0;
            if (n1 != n2) {
                return Integer.compare(n1, n2);
            }
        }
        return 0;
    }
}
