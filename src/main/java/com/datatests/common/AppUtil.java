/*
 * Copies one packaged asset byte for byte into the app's private files directory and reports
 * success as a boolean, logging any failure through Logger instead of throwing.
 */
package com.datatests.common;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class AppUtil {
    private static final String TAG = "AppUtil";

    /**
     * Copies an asset into the app's files folder. A missing asset is logged, not thrown.
     */
    public static boolean writeAssertToFiles(Context context, String assetName, String fileName) {
        // The output is opened without append, so a file already under fileName is truncated and
        // replaced by the new copy.
        try (InputStream is = context.getAssets().open(assetName);
             OutputStream os = new FileOutputStream(context.getFileStreamPath(fileName))) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = is.read(buffer)) > 0) {
                os.write(buffer, 0, count);
            }
            return true;
        } catch (Exception e) {
            // A failure part way through leaves the partly written file in place while false is
            // returned.
            Logger.w(TAG, "writeAssertToFiles failed. asset:" + assetName + " msg:" + e);
            return false;
        }
    }
}
