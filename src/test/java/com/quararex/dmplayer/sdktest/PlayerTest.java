/*
 * Runs the three players against a local TestServer and the simulated device media. It checks the
 * order of the events they report and the KPI values in the final report. setUp starts a fresh
 * server and recorder and installs device media before any player is built; tearDown closes the
 * server. The YouTube case plays the web page's part itself, through the WebViewClient and the
 * JavaScript bridge that the player registers.
 */
package com.quararex.dmplayer.sdktest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.SurfaceView;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quararex.dmplayer.util.DMGlobalData;

import io.vov.vitamio.widget.VideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * 450000 zero bytes; the KPI video_size must equal this length, and at least 300000 of them
     * must arrive in the initial buffer.
     */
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
        // The last two arguments are the video size, which the KPI reports back as video_width and
        // video_height; androidPlayerPlaysAStreamWithNoVideoSize installs again with 0 by 0.
        DeviceMedia.install(2500, 1280, 720);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private static void assertMos(float mos) {
        // Every score is expected on the 1 to 5 scale.
        assertTrue("MOS " + mos, mos >= 1 && mos <= 5);
    }

    private static void assertKpiScores(DMPlayerAPI.KpiInfo kpi) {
        assertMos(kpi.Mobile_vMos);
        assertMos(kpi.Quality_Score);
        assertMos(kpi.Stalling_Score);
        assertMos(kpi.Loading_Score);
    }

    /** Serves the stream at the path and starts a system-player test on it. */
    private AndroidPlayer startAndroidPlayer(String path) {
        // Served under a /facebook/ path, which reaches reproduction, unlike /video/1 in
        // defaultRouteUrlEndsInUrlParseFailed.
        server.serve(path, "video/mp4", STREAM);
        AndroidPlayer player = new AndroidPlayer(new SurfaceView(context), true, true, events, 10001, context);
        DMPlayerAPI.StartTestInfo info = new DMPlayerAPI.StartTestInfo();
        info.url = server.url(path);
        player.StartTest(info);
        return player;
    }

    @Test
    public void androidPlayerRunsAPlaybackTestToItsKpiReport() {
        AndroidPlayer player = startAndroidPlayer("/facebook/clip.mp4");

        assertTrue(events.toString(), events.await("onReproductionStart", 30000));
        // The player starts at half volume, and showVoice(false) mutes it to zero.
        assertEquals(0.5f, shadowOf(DeviceMedia.lastPlayer).getLeftVolume(), 0);
        player.showVoice(false);
        assertEquals(0.0f, shadowOf(DeviceMedia.lastPlayer).getLeftVolume(), 0);
        assertTrue(events.toString(), events.await("onQuit", 10000));
        // Only the first ten events have a fixed order; later QoS and finish events depend on
        // timing, so they are checked with containsAll.
        assertEquals(Arrays.asList("onInited", "onUrlParseStart", "onUrlParseSuccess", "onDNSStart", "onDNSSuccess",
                "onConnectStart", "onConnectSuccess", "onSendGet", "onFirstDataArrived", "onReproductionStart"),
                events.names.subList(0, 10));
        assertTrue(events.toString(), events.names.containsAll(Arrays.asList("onQosArrived", "onRecvFinish", "onKPISReport", "onPlayFinish")));
        DMPlayerAPI.KpiInfo kpi = events.info("onKPISReport");
        assertKpiScores(kpi);
        // The server address and the first hop are both the loopback address because the stream is
        // served locally.
        assertEquals("127.0.0.1", kpi.video_server_ip);
        assertFalse(kpi.video_server_loc.isEmpty());
        assertEquals("127.0.0.1", kpi.firstReachHopIp);
        assertEquals(720, kpi.video_height);
        assertEquals(STREAM.length, kpi.video_size);
        assertTrue(kpi.InitBuffRecvBytes >= 300000);
    }

    @Test
    public void androidPlayerPlaysAStreamWithNoVideoSize() {
        DeviceMedia.install(2500, 0, 0);
        startAndroidPlayer("/facebook/voice.mp4");

        assertTrue(events.toString(), events.await("onQuit", 30000));
        assertTrue(events.toString(), events.names.containsAll(Arrays.asList("onReproductionStart", "onRecvFinish", "onPlayFinish")));
    }

    @Test
    public void defaultRouteUrlEndsInUrlParseFailed() {
        // A null view and an unserved path: parsing fails with reason 1172, and the player quits
        // without any DNS or connect stage.
        AndroidPlayer player = new AndroidPlayer(null, false, false, events, 10001, context);
        DMPlayerAPI.StartTestInfo info = new DMPlayerAPI.StartTestInfo();
        info.url = server.url("/video/1");

        player.StartTest(info);

        assertTrue(events.toString(), events.await("onQuit", 10000));
        assertEquals(Arrays.asList("onInited", "onUrlParseStart", "onUrlParseFailed", "onQuit"), events.names);
        assertEquals(1172, ((DMPlayerAPI.FailedInfo) events.info("onUrlParseFailed")).reason);
    }

    @Test
    public void surfacePlayerReportsPlayQosWithTheVideoPosition() {
        server.serve("/instagram/clip.mp4", "video/mp4", STREAM);
        SurfacePlayer player = new SurfacePlayer(new VideoView(context), true, true, events, 10001, context);
        DMPlayerAPI.StartTestInfo info = new DMPlayerAPI.StartTestInfo();
        info.url = server.url("/instagram/clip.mp4");

        player.StartTest(info);

        assertTrue(events.toString(), events.await("onQuit", 30000));
        assertTrue(events.toString(), events.names.containsAll(Arrays.asList("onReproductionStart", "onQosArrived", "onRecvFinish", "onPlayFinish")));
        DMPlayerAPI.PlayQosInfo qos = events.info("onPlayQosArrived");
        // The play QoS must carry a position past zero, showing that the VideoView advanced.
        assertTrue("position " + qos.media_pos_ms, qos.media_pos_ms > 0);
        DMPlayerAPI.KpiInfo kpi = events.info("onKPISReport");
        assertKpiScores(kpi);
        assertEquals(1280, kpi.video_width);
        // The title is the last path segment of the URL.
        assertEquals("clip.mp4", kpi.video_title);
    }

    @Test
    public void youtubePlayerRunsThePageEventsToItsKpiReport() throws Exception {
        String stream = server.url("/stream.mp4");
        server.serve("/stream.mp4", "video/mp4", STREAM);
        // The info response names the served stream, so the player can reach /stream.mp4 on the
        // same server.
        server.serve("/www.youtube.com/get_video_info", "text/plain", DMPlayerUrlParserTest.videoInfo(stream));
        WebView webView = new WebView(context);
        YoutubePlayer player = new YoutubePlayer(webView, events, 10001, context);
        DMPlayerAPI.StartTestInfo info = new DMPlayerAPI.StartTestInfo();
        info.url = "https://www.youtube.com/watch?v=abc";
        // Quality 19 reaches the page as quality=auto, as the loaded URL checked below shows.
        info.media_quality = 19;

        player.StartTest(info);

        String page = shadowOf(webView).getLastLoadedUrl();
        assertEquals("file:///android_asset/YoutubePlayer/YoutubePlayer.html?videoID=abc&quality=auto", page);
        try (InputStream in = context.getAssets().open("YoutubePlayer/YoutubePlayer.html")) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            for (String call : new String[] {"onPlayerReady(", "onPlayerStateChange(", "onCustomPlayerPlayStart(",
                    "onPlayerPlaybackQualityChange(", "onPlayerError(", "https://www.youtube.com/player_api"}) {
                assertTrue(call, html.contains(call));
            }
        }
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Watch-time stats requests get an empty response, while the player_api script gets null,
        // so the WebView loads it itself.
        assertEquals(0, client.shouldInterceptRequest(webView, "https://s.youtube.com/api/stats/watchtime").getData().available());
        assertNull(client.shouldInterceptRequest(webView, "https://www.youtube.com/player_api"));

        // Its own thread lets the test await onDNSStart and drive the bridge while that request is
        // in progress.
        new Thread(() -> client.shouldInterceptRequest(webView, server.url("/www.youtube.com/get_video_info?video_id=abc"))).start();
        assertTrue(events.toString(), events.await("onDNSStart", 20000));
        YoutubeJavascriptInterface.PlayerEvent bridge =
                (YoutubeJavascriptInterface.PlayerEvent) shadowOf(webView).getJavascriptInterface("PlayerEventFunc");
        bridge.onPlayerReady();
        bridge.onPlayerPlaybackQualityChange("medium");
        // State codes follow the YouTube IFrame API: 1 is playing, 3 buffering and 0 ended; the
        // 3-then-1 pair below gives onReBufferingStart and onReBufferingEnd.
        bridge.onPlayerStateChange(1);
        bridge.onCustomPlayerPlayStart();
        DeviceMedia.fetch(stream);
        assertTrue(events.toString(), events.await("onReproductionStart", 10000));
        bridge.onPlayerStateChange(3);
        bridge.onPlayerStateChange(1);
        // Medium to large is the single bitrate change; the distribution names 360P and 480P, and
        // the final height is 480.
        bridge.onPlayerPlaybackQualityChange("large");
        bridge.onPlayerStateChange(0);

        assertTrue(events.toString(), events.await("onQuit", 10000));
        assertTrue(events.toString(), events.names.containsAll(Arrays.asList("onInited", "onReBufferingStart", "onReBufferingEnd",
                "onSegReport", "onRecvFinish", "onPlayFinish")));
        assertNotNull(events.info("onSegReport"));
        DMPlayerAPI.KpiInfo kpi = events.info("onKPISReport");
        assertKpiScores(kpi);
        assertEquals(1, kpi.bitrate_change_count);
        assertTrue(kpi.bitrate_distribution, kpi.bitrate_distribution.contains("360P") && kpi.bitrate_distribution.contains("480P"));
        assertEquals(480, kpi.video_height);
        assertEquals(12500, kpi.duration_ms);
    }
}
