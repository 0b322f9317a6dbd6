/*
 * Checks PingHelper, TracerouteHelper and DnsLookup against the loopback host and against canned
 * output lines. Blocking runs are checked right after the call returns. Non-blocking runs are
 * stopped early and restarted, to prove that a late first run does not leak into the second
 * result. Parsing is tested by feeding lines straight to the private Parse method.
 */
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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkToolsTest {

    @Test
    public void pingOfAUrlPingsItsHost() {
        PingHelper ping = new PingHelper();

        // With the last argument true the call returns only when the run is done, so the state is
        // already STOPED; the URL is reduced to its host.
        ping.Ping(512, 2, 1, "http://127.0.0.1:8080/clip.mp4", true);

        PingHelper.PingResult result = ping.GetResult();
        assertEquals(PingHelper.State.STOPED, ping.GetState());
        assertEquals(2, result.transmitted);
        assertEquals(2, result.received);
        assertEquals(0, result.package_lost);
        // The 512-byte payload plus the 8-byte ICMP header gives 520, as in the reply lines.
        assertEquals(520, result.pkg_size);
        assertTrue(result.rtt_avg > 0 && result.rtt_min <= result.rtt_max);
    }

    @Test
    public void pingStartedAgainAfterAStopThatTimedOutKeepsItsOwnResult() throws Exception {
        PingHelper ping = new PingHelper();
        ping.Ping(512, 2, 1, "127.0.0.1", false);
        // Non-blocking start; the pause lets the first run send before it is stopped.
        Thread.sleep(200);
        // The first run waits a second for its next reply, longer than Stop waits.
        ping.Stop();

        ping.Ping(512, 3, 1, "127.0.0.1", false);

        long end = System.currentTimeMillis() + 10000;
        while (ping.GetState() != PingHelper.State.STOPED && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // Three, not two or five, shows that the first run's late replies did not reach the second
        // result.
        assertEquals(3, ping.GetResult().transmitted);
        assertEquals(3, ping.GetResult().received);
    }

    private static void parse(Object helper, String line) {
        // Invokes the private Parse as if the line came from the command's output.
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
        // Before CalculateOther runs, the averages come from the summary line.
        assertEquals(5.0f, result.rtt_avg, 0.001f);

        ReflectionHelpers.callInstanceMethod(ping, "CalculateOther");
        // Replies of 4, 2 and 9 ms without the slowest leave 4 and 2, whose average is 3.
        assertEquals(3.0f, result.rtt_avg, 0.001f);
    }

    @Test
    public void tracerouteRunsTheConfiguredBinaryToTheHost() {
        DMGlobalData.traceroute_full_path = DeviceMedia.traceroute();
        TracerouteHelper trace = new TracerouteHelper(RuntimeEnvironment.getApplication());

        // Blocking run to at most 3 hops; the supplied binary answers in one hop with three
        // delays.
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
    public void tracerouteStartedAgainAfterAStopThatTimedOutKeepsItsOwnHops() throws Exception {
        // A traceroute that answers one hop a second, up to its -m argument.
        File binary = File.createTempFile("traceroute", ".sh");
        // $2 is taken as the hop limit, so the first run prints at most two hops at one-second
        // steps.
        Files.write(binary.toPath(), ("i=1; while [ $i -le $2 ]; do echo \" $i  hop (127.0.0.$i)  1.0 ms\"; sleep 1;"
                + " i=$((i+1)); done\n").getBytes(StandardCharsets.UTF_8));
        binary.setExecutable(true);
        binary.deleteOnExit();
        DMGlobalData.traceroute_full_path = binary.getPath();
        TracerouteHelper trace = new TracerouteHelper(RuntimeEnvironment.getApplication());
        trace.Start("127.0.0.1", 2, 1, false);
        Thread.sleep(200);
        trace.Stop();

        // Only hops 1, 2 and 3 from the second run may appear, none repeated from the first.
        trace.Start("127.0.0.1", 3, 1, true);

        List<Integer> ttls = new ArrayList<Integer>();
        for (TracerouteHelper.TracerouteItem hop : trace.GetResult().mTraces) {
            ttls.add(hop.ttl);
        }
        assertEquals(Arrays.asList(1, 2, 3), ttls);
        assertEquals(TracerouteHelper.State.STOPED, trace.GetState());
    }

    @Test
    public void tracerouteParsesHopsSilentHopsAndSkipsOtherLines() {
        TracerouteHelper trace = new TracerouteHelper(RuntimeEnvironment.getApplication());
        // A "*" is a lost probe and adds no delay, and an all-star hop keeps an empty ip. A
        // two-digit hop number is still read, and the shell error line adds no hop.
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

        // The resolved name comes back fully qualified with a trailing dot; an empty host gives
        // null.
        assertEquals("localhost.", result.host);
        assertEquals("127.0.0.1", result.ip);
        assertNull(new DnsLookup().Resolve(""));
    }
}
