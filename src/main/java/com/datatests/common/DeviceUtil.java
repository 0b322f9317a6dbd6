/*
 * Returns the absolute path of the device's primary external storage directory.
 */
package com.datatests.common;

import android.os.Environment;

public class DeviceUtil {
    public static String getSdCardPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
