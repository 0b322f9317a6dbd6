package com.quararex.dmplayer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import com.quararex.dmplayer.sdktest.DeviceMedia;

@RunWith(RobolectricTestRunner.class)
public class NetworkToolsTest {

    @Test
    public void pingOfAUrlPingsItsHost() {
        PingHelper ping = new PingHelper();

        ping.Ping(512, 2, 1, "http://127.0.0.1:8080/clip.mp4", true);

        PingHelper.PingResult result = ping.GetResult();
        assertEquals(PingHelper.State.STOPED, ping.GetState());
        assertEquals(2, result.transmitted);
        assertEquals(2, result.received);
        assertEquals(0, result.package_lost);
        assertEquals(520, result.pkg_size);
        assertTrue(result.rtt_avg > 0 && result.rtt_min <= result.rtt_max);
    }

    private static void parse(Object helper, String line) {
        ReflectionHelpers.callInstanceMethod(helper, "Parse", ClassParameter.from(String.class, line));
    }

    @Test
    public void pingParsesStatisticsAndAveragesRepliesWithoutTheSlowest() {
        PingHelper ping = new PingHelper();
        for (String line : new String[] {
                "PING 127.0.0.1 (127.0.0.1) 512(540) bytes of data.",
                "520 bytes from 127.0.0.1: icmp_seq=1 ttl=64 time=4.00 ms",
                "520 bytes from 127.0.0.1: icmp_seq=2 ttl=64 time=2.00 ms",
                "520 bytes from 127.0.0.1: icmp_seq=4 ttl=64 time=9.00 ms",
                "--- 127.0.0.1 ping statistics ---",
                "4 packets transmitted, 3 received, 25% packet loss, time 3004ms",
                "rtt min/avg/max/mdev = 2.000/5.000/9.000/2.944 ms"}) {
            parse(ping, line);
        }
        PingHelper.PingResult result = ping.GetResult();
        assertEquals(4, result.transmitted);
        assertEquals(3, result.received);
        assertEquals(25, result.package_lost);
        assertEquals(3004, result.total_time);
        assertEquals(2.0f, result.rtt_min, 0.001f);
        assertEquals(9.0f, result.rtt_max, 0.001f);
        assertEquals(5.0f, result.rtt_avg, 0.001f);

        ReflectionHelpers.callInstanceMethod(ping, "CalculateOther");
        assertEquals(3.0f, result.rtt_avg, 0.001f);
    }

    @Test
    public void tracerouteRunsTheConfiguredBinaryToTheHost() {
        DMGlobalData.traceroute_full_path = DeviceMedia.traceroute();
        TracerouteHelper trace = new TracerouteHelper(RuntimeEnvironment.getApplication());

        trace.Start("http://127.0.0.1/clip.mp4", 3, 1, true);

        TracerouteHelper.TracerouteResult result = trace.GetResult();
        assertEquals("127.0.0.1", result.target);
        assertEquals(3, result.hops_max);
        assertEquals(1, result.mTraces.size());
        assertEquals(1, result.mTraces.get(0).ttl);
        assertEquals("127.0.0.1", result.mTraces.get(0).ip);
        assertEquals(3, result.mTraces.get(0).delay_ms.size());
    }

    @Test
    public void tracerouteParsesHopsSilentHopsAndSkipsOtherLines() {
        TracerouteHelper trace = new TracerouteHelper(RuntimeEnvironment.getApplication());
        for (String line : new String[] {
                "traceroute to 127.0.0.9 (127.0.0.9), 16 hops max, 60 byte packets",
                " 1  gateway (127.0.0.2)  0.512 ms  0.430 ms *",
                " 2  * * *",
                "10  host (127.0.0.9)  1.5 ms  2.5 ms  3.5 ms",
                "sh: 1: /opt/missing: not found"}) {
            parse(trace, line);
        }
        TracerouteHelper.TracerouteResult result = trace.GetResult();
        assertEquals("127.0.0.9", result.target);
        assertEquals(16, result.hops_max);
        assertEquals(60, result.packet_size);
        assertEquals(3, result.mTraces.size());
        assertEquals("127.0.0.2", result.mTraces.get(0).ip);
        assertEquals(2, result.mTraces.get(0).delay_ms.size());
        assertEquals("", result.mTraces.get(1).ip);
        assertTrue(result.mTraces.get(1).delay_ms.isEmpty());
        assertEquals(10, result.mTraces.get(2).ttl);
        assertEquals(3.5f, result.mTraces.get(2).delay_ms.get(2), 0.001f);
    }

    @Test
    public void dnsLookupResolvesLocalhostAndRefusesAnEmptyHost() {
        DnsLookup.LookupResult result = new DnsLookup().Resolve("localhost");

        assertEquals("localhost.", result.host);
        assertEquals("127.0.0.1", result.ip);
        assertNull(new DnsLookup().Resolve(""));
    }
}
