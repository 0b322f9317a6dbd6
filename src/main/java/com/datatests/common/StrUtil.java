/*
 * Null-tolerant string tests used by the common helpers.
 */
package com.datatests.common;

public class StrUtil {
    public static boolean isNullOrEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isInteger(String str) {
        // Accepts an optional sign and digits of any length, so "+12" passes, "1.5" and " 1" fail,
        // and digits beyond int range still pass.
        return !isNullOrEmpty(str) && str.matches("[-+]?\\d+");
    }
}
