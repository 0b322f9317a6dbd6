/*
 * Resolves a host name to one address text through the system resolver, mapping null, empty or
 * unresolvable hosts to an empty string.
 */
package com.datatests.common;

import java.net.InetAddress;

public class IpUtil {
    private static final String TAG = "IpUtil";

    /**
     * Returns the address text of the host, or "" when it cannot be resolved.
     */
    public static String GetIpByName(String host) {
        if (StrUtil.isNullOrEmpty(host)) {
            return "";
        }
        try {
            // An IP literal is returned without a lookup.
            return InetAddress.getByName(host).getHostAddress();
        } catch (Exception e) {
            Logger.w(TAG, "GetIpByName failed. host:" + host + " msg:" + e);
            return "";
        }
    }
}
