package com.huawei.steadyspeed;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the steady-speed library's client (not served by any registry). It keeps the
 * logged "rxBytes,timeMs" samples of the initial buffer and answers their peak receive rate.
 */
public class SteadySpeedClient {
    private final List<long[]> mSamples = new ArrayList<long[]>();

    public void initTrafficArrayByLog(ArrayList<String> samples, DataInfo dataInfo) {
        mSamples.clear();
        mSamples.add(new long[] {dataInfo.getFirstBufRxBytesFromCreate(), dataInfo.getStartCreatetime()});
        for (String sample : samples) {
            String[] fields = sample.split(",");
            mSamples.add(new long[] {Long.parseLong(fields[0]), Long.parseLong(fields[1])});
        }
    }

    /**
     * Peak rate in kbps between two consecutive samples, taken until the received bytes reach
     * bufferKB thousand bytes; 0 when the samples cannot tell.
     */
    public int getInitBufPeekThr(int bufferKB) {
        long peak_kbps = 0;
        for (int i = 1; i < mSamples.size(); i++) {
            long[] pre = mSamples.get(i - 1);
            long[] cur = mSamples.get(i);
            long delay_ms = cur[1] - pre[1];
            if (delay_ms > 0) {
                // bytes * 8 / ms is bits per ms, which is kbps
                peak_kbps = Math.max(peak_kbps, (cur[0] - pre[0]) * 8 / delay_ms);
            }
            if (cur[0] >= bufferKB * 1000L) {
                break;
            }
        }
        return (int) peak_kbps;
    }
}
