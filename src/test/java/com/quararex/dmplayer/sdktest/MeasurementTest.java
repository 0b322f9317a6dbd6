/*
 * Tests DMPlayerMeasurement against a PlayerContext whose state flags and timestamps are set by
 * hand as offsets from now, so each expected time is a difference of those offsets. Stages still
 * running are measured up to the current time, which is why those checks are lower bounds, while
 * finished stages give exact values. The VSNR formulas are checked at their limits, and
 * TaskTimerUtil is checked to fire once.
 */
package com.quararex.dmplayer.sdktest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class MeasurementTest {
    /**
     * JUnit builds a new instance for each test, so context and measurement start fresh every
     * time.
     */
    private final PlayerContext context = new PlayerContext();
    private final DMPlayerMeasurement measurement =
            new DMPlayerMeasurement(RuntimeEnvironment.getApplication(), context, 10001);
    private final long now = System.currentTimeMillis();

    @Test
    public void stageTimesRunUntilTheStageEnds() {
        context.mStateUrlParseStart = true;
        context.mTimeStampUrlParseStart = now - 500;
        assertTrue(measurement.GetParsingTimeMs() >= 500);
        context.mStateUrlParseSuccess = true;
        context.mTimeStampUrlParseSuccess = now - 300;
        // Start was 500 ms ago and success 300 ms ago: 500 - 300 = 200.
        assertEquals(200, measurement.GetParsingTimeMs());

        context.mStateConnectStart = true;
        context.mTimeStampConnectStart = now - 1000;
        assertTrue(measurement.GetPreBufferingTimeMs() >= 1000);
        context.mStateReproductionStart = true;
        context.mTimeStampReproductionStart = now - 400;
        // From connect start to reproduction start: 1000 - 400 = 600.
        assertEquals(600, measurement.GetPreBufferingTimeMs());
        assertTrue(measurement.GetMediaPlayTimeMs() >= 400);

        context.mStatePlayFinish = true;
        context.mTimeStampPlayFinish = now - 100;
        // Reproduction 400 ms ago and play finish 100 ms ago give 300.
        assertEquals(300, measurement.GetMediaPlayTimeMs());
        context.mStateReceiveStoped = true;
        context.mStateFailed = true;
        context.mTimeStampReceiveStoped = now - 200;
        // With receiving stopped and the test failed, the stop time 200 ms ago ends play instead:
        // 400 - 200 = 200.
        assertEquals(200, measurement.GetMediaPlayTimeMs());
    }

    @Test
    public void rebufferingAddsUpItsSpansAndKeepsTheLongest() {
        context.mStateReproductionStart = true;
        for (int span : new int[] {300, 500}) {
            measurement.ReBufferingBegin();
            // The timestamps are overwritten after ReBufferingBegin so that each span has an exact
            // length, 300 ms and then 500 ms.
            context.mTimeStampReBufferingBeginLast = now - span;
            context.mTimeStampReBufferingEndLast = now;
            measurement.ReBufferingEnd();
        }
        assertEquals(2, measurement.GetReBufferingCount());
        assertEquals(800, measurement.GetReBufferingTimeMs());
        assertEquals(500, measurement.GetMaxSingleReBufferingTimeMs());

        context.mStateReBuffering = true;
        context.mTimeStampReBufferingBeginLast = now - 1000;
        // A span still running, begun 1000 ms ago, is added to the 800 already finished, giving at
        // least 1800.
        assertTrue(measurement.GetReBufferingTimeMs() >= 1800);

        // A second test on the same measurement starts from nothing.
        measurement.Reset();
        assertEquals(0, measurement.GetMaxSingleReBufferingTimeMs());
    }

    @Test
    public void receivedTrafficGivesBytesAndSpeed() throws Exception {
        measurement.Reset();
        try (TestServer server = new TestServer()) {
            server.serve("/data", "application/octet-stream", new byte[200000]);
            // The pause lets more than a millisecond pass between the last sample and the traffic.
            Thread.sleep(20);
            // join waits until every byte has been read, and the server is closed when the block
            // ends.
            DeviceMedia.fetch(server.url("/data")).join();
        }
        // At least the 200000 body bytes; headers can add more.
        assertTrue(measurement.GetRecvTotalBytes() >= 200000);
        int speed = measurement.GetCurRecvSpeed();
        assertTrue(speed > 0);
        // With only one sample taken, the maximum equals the current speed.
        assertEquals(speed, measurement.GetMaxRecvSpeed());
        // Bytes that arrive within the millisecond of the last sample give no speed yet.
        for (int i = 0; i < 100; i++) {
            measurement.Reset();
            // Zeroing LastTotalRxBytes makes all received bytes count as new, and the loop asserts
            // nothing, so it passes as long as no call throws.
            ReflectionHelpers.setField(measurement, "LastTotalRxBytes", 0L);
            measurement.GetCurRecvSpeed();
        }

        DMPlayerAPI.KpiInfo kpi = new DMPlayerAPI.KpiInfo();
        measurement.GetKPIsInfo(kpi);
        // No ping has run: both RTT figures fall back to 150.
        assertEquals(150, kpi.RTT);
        assertEquals(150, kpi.firstReachHopIpRTT);
    }

    @Test
    public void mosStaysZeroUntilInitVsnrAndFallsWhileBuffering() {
        context.mStateTestStart = true;
        // Before InitVSNR both MOS figures stay 0, even though the test has started.
        assertEquals(0.0, measurement.GetDynaMos(), 0);
        assertEquals(0.0, measurement.GetStaticMos(), 0);

        measurement.InitVSNR(1000);
        double base = VSNR.GetBaseMos(5, 1000);
        context.mStateConnectStart = true;
        // Connect started 10 s ago with no reproduction start, so those 10 s count as initial
        // buffering, for an expected drop of about 0.5 from the base.
        context.mTimeStampConnectStart = now - 10000;
        double mos = measurement.GetDynaMos();
        assertTrue(mos < base - 0.49 && mos > base - 0.6);
    }

    @Test
    public void vsnrFormulasAtTheirBounds() {
        // A bitrate of 0 gives 0, and a very large one reaches the maximum of 5.
        assertEquals(0.0, VSNR.GetBaseMos(5, 0), 0);
        assertEquals(5.0, VSNR.GetBaseMos(5, 1e9), 0.001);
        double base = VSNR.GetBaseMos(5, 1000);
        assertEquals(base, VSNR.GetStaticMos(base, 0, 0, 0, 0, 0), 1e-9);
        // The initial-buffering penalty stops at the base MOS, of which a third is taken.
        assertEquals(base * 2 / 3, VSNR.GetStaticMos(base, 1e6, 0, 0, 10, 0), 1e-9);
        // With its last argument at 1.0, the static MOS is 1.0.
        assertEquals(1.0, VSNR.GetStaticMos(base, 0, 0, 0, 10, 1.0), 0);
        // Very long initial buffering drives the dynamic MOS down to 0.
        assertEquals(0.0, VSNR.GetDynaMosInitBuffering(base, 1e6), 0);
        assertEquals(0.0, VSNR.GetDynaMosReBuffering(base, 4, 5), 0);
        // The same call with 2.5 instead of 5 as the last argument gives 1.0.
        assertEquals(1.0, VSNR.GetDynaMosReBuffering(base, 4, 2.5), 1e-9);
        assertEquals(base, VSNR.GetDynaMosPlaying(base, 1, 5, 0), 0);
        // With the last argument at 1.0, the playing MOS drops from the base to 0.
        assertEquals(0.0, VSNR.GetDynaMosPlaying(base, 1, 5, 1.0), 0);
    }

    @Test
    public void taskTimerFiresOnceAfterItsTimeoutUnlessStopped() throws Exception {
        AtomicInteger fired = new AtomicInteger();
        TaskTimerUtil timer = new TaskTimerUtil() {
            @Override
            public void doTask() {
                // An AtomicInteger because doTask can run on a thread other than the test thread.
                fired.incrementAndGet();
            }
        };
        timer.Start(150);
        Thread.sleep(500);
        // A single firing within 500 ms for a 150 ms timeout shows that the timer does not repeat.
        assertEquals(1, fired.get());

        timer.Start(300);
        // Stopped before its 300 ms ran out, the task never fires, so the count stays at 1.
        timer.Stop();
        Thread.sleep(500);
        assertEquals(1, fired.get());
    }
}
