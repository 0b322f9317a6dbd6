package com.quararex.dmplayer.shadows;

import android.util.Log;

import com.huawei.mlab.VideoFullInfo;
import com.huawei.mlab.vMOS;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native vMOS library (libvMOS_V301), which does not exist off the device. It
 * scores the VideoFullInfo records on the 1..5 MOS scale by plain formulas of this project's own:
 * quality rises with bitrate and resolution, loading falls as the initial buffer time grows,
 * stalling falls as the stalling ratio grows, and overall is their weighted mean. Several records
 * are weighted by their play duration.
 */
@Implements(value = vMOS.class, isInAndroidSdk = false)
public class ShadowVMOS {
    private static final String TAG = "vMOS";

    @Implementation
    protected void print_versions_infomation() {
        Log.i(TAG, "vMOS stand-in, plain formulas, version 1.0");
    }

    /**
     * Returns {overall, quality, stalling, loading}; all 0 when there is no record. When no record
     * has a play duration, each counts the same.
     */
    @Implementation
    protected double[] mCalcVMOSValue_Full(VideoFullInfo[] vMOSArray, int nLen) {
        int count = Math.min(nLen, vMOSArray.length);
        double total_duration = 0;
        for (int i = 0; i < count; i++) {
            total_duration += Math.max(vMOSArray[i].getVideoPlayDuration(), 0);
        }
        double[] result = new double[4];
        for (int i = 0; i < count; i++) {
            double[] mos = score(vMOSArray[i]);
            double weight = total_duration > 0
                    ? Math.max(vMOSArray[i].getVideoPlayDuration(), 0) / total_duration : 1.0 / count;
            for (int k = 0; k < 4; k++) {
                result[k] += mos[k] * weight;
            }
        }
        return result;
    }

    private static double[] score(VideoFullInfo info) {
        double resolution = (Math.max(0, Math.min(5, info.getVideoResolution())) + 1) / 6.0;
        double bitrate_kbps = Math.max(info.getVideoBitrate(), 0);
        double quality = 1 + 4 * (0.4 * resolution + 0.6 * bitrate_kbps / (bitrate_kbps + 1000.0));
        double loading = 1 + 4 / (1 + Math.max(info.getInitialBufferTime(), 0) / 4.0);
        double stalling = 1 + 4 / (1 + 10 * Math.max(info.getStallingRatio(), 0));
        double overall = 0.5 * quality + 0.2 * loading + 0.3 * stalling;
        return new double[] {overall, quality, stalling, loading};
    }
}
