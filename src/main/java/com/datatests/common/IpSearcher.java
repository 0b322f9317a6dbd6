/*
 * Maps an IPv4 address to a region text by joining the main info and sub info of its zone, read
 * from a QQWry database that is built on first use.
 */
package com.datatests.common;

import com.github.jarod.qqwry.IPZone;
import com.github.jarod.qqwry.QQWry;

/**
 * Looks up the region of an IPv4 address in the IP database that qqwry-java ships, loaded once.
 */
public class IpSearcher {
    private static final String TAG = "IpSearcher";

    public static class IpInfo {
        public String desc = "";
    }

    private static QQWry mQQWry = null;

    /**
     * An empty or malformed IP gives an empty desc; this never throws.
     */
    public static IpInfo Search(String ip) {
        IpInfo info = new IpInfo();
        if (StrUtil.isNullOrEmpty(ip)) {
            return info;
        }
        try {
            IPZone zone = getDatabase().findIP(ip);
            // trim drops the joining space when either part is empty.
            info.desc = (zone.getMainInfo() + " " + zone.getSubInfo()).trim();
        } catch (Exception e) {
            Logger.w(TAG, "Search failed. ip:" + ip + " msg:" + e);
        }
        return info;
    }

    /**
     * Synchronized so that concurrent first calls build only one database; if the constructor
     * throws, mQQWry stays null and the next Search tries again.
     */
    private static synchronized QQWry getDatabase() throws java.io.IOException {
        if (mQQWry == null) {
            mQQWry = new QQWry();
        }
        return mQQWry;
    }
}
