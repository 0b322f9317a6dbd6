package com.quararex.dmplayer.shadows;

import android.net.TrafficStats;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTrafficStats;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Stand-in for the device's traffic counters: Robolectric answers -1 for the uid counters. Both the
 * uid and the total calls read this machine's interface byte counts from /proc/net/dev, summed
 * over all interfaces, so a real transfer on this machine moves them.
 */
@Implements(TrafficStats.class)
public class ShadowDeviceTrafficStats extends ShadowTrafficStats {
    private static final int RX_BYTES = 0;
    private static final int TX_BYTES = 8;

    @Implementation
    protected static long getUidRxBytes(int uid) {
        // The uid is ignored here, unlike Android, which counts only that uid's traffic, so this
        // gives the same sum over all interfaces as getTotalRxBytes.
        return readInterfaceBytes(RX_BYTES);
    }

    @Implementation
    protected static long getUidTxBytes(int uid) {
        return readInterfaceBytes(TX_BYTES);
    }

    @Implementation
    protected static long getTotalRxBytes() {
        return readInterfaceBytes(RX_BYTES);
    }

    @Implementation
    protected static long getTotalTxBytes() {
        return readInterfaceBytes(TX_BYTES);
    }

    /**
     * Each interface line reads "name: rx_bytes rx_packets ... tx_bytes ...".
     */
    private static long readInterfaceBytes(int column) {
        try {
            List<String> lines = Files.readAllLines(Paths.get("/proc/net/dev"));
            long total = 0;
            for (String line : lines) {
                int colon = line.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                String[] fields = line.substring(colon + 1).trim().split("\\s+");
                total += Long.parseLong(fields[column]);
            }
            return total;
        } catch (Exception e) {
            return TrafficStats.UNSUPPORTED;
        }
    }
}
