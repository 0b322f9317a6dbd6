package com.quararex.dmplayer.sdktest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.SurfaceView;

import com.quararex.dmplayer.util.DMGlobalData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private static final byte[] STREAM = new byte[450000];

    private TestServer server;
    private Application context;
    private EventRecorder events;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        context = RuntimeEnvironment.getApplication();
        events = new EventRecorder(false);
        DMGlobalData.traceroute_full_path = DeviceMedia.traceroute();
        DeviceMedia.install(2500, 1280, 720);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private static void assertMos(float mos) {
        assertTrue("MOS " + mos, mos >= 1 && mos <= 5);
    }

    private static void assertKpiScores(DMPlayerAPI.KpiInfo kpi) {
        assertMos(kpi.Mobile_vMos);
        assertMos(kpi.Quality_Score);
        assertMos(kpi.Stalling_Score);
        assertMos(kpi.Loading_Score);
    }

    @Test
    public void androidPlayerRunsAPlaybackTestToItsKpiReport() {
        server.serve("/facebook/clip.mp4", "video/mp4", STREAM);
        AndroidPlayer player = new AndroidPlayer(new SurfaceView(context), true, true, events, 10001, context);
        DMPlayerAPI.StartTestInfo info = new DMPlayerAPI.StartTestInfo();
        info.url = server.url("/facebook/clip.mp4");

        player.StartTest(info);

        assertTrue(events.toString(), events.await("onQuit", 30000));
        assertEquals(Arrays.asList("onInited", "onUrlParseStart", "onUrlParseSuccess", "onDNSStart", "onDNSSuccess",
                "onConnectStart", "onConnectSuccess", "onSendGet", "onFirstDataArrived", "onReproductionStart"),
                events.names.subList(0, 10));
        assertTrue(events.toString(), events.names.containsAll(Arrays.asList("onQosArrived", "onRecvFinish", "onKPISReport", "onPlayFinish")));
        DMPlayerAPI.KpiInfo kpi = events.info("onKPISReport");
        assertKpiScores(kpi);
        assertEquals("127.0.0.1", kpi.video_server_ip);
        assertEquals("127.0.0.1", kpi.firstReachHopIp);
        assertEquals(720, kpi.video_height);
        assertEquals(STREAM.length, kpi.video_size);
        assertTrue(kpi.InitBuffRecvBytes >= 300000);
    }
}
