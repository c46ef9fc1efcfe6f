/*
 * Coarse kinds of active connection: unknown, Wi-Fi, and 2G, 3G or 4G mobile.
 */
package cn.alletia.nga.shell.device;

public enum NetworkClass {
    UNKNOWN, WIFI, NET_2G, NET_3G, NET_4G
}
