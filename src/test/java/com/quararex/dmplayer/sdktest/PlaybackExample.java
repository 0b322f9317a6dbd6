/*
 * Runs one playback test end to end from the command line. It installs the simulated device media,
 * builds a StartTestInfo from system properties, picks a player by the player property and starts
 * it. For youtube it then acts as the web page: it sends the get_video_info request, then the
 * page's player events, then fetches the stream, in that order. The EventRecorder is the listener
 * the player reports to, and its await calls time each of those steps on the events the player has
 * reported.
 */
package com.quararex.dmplayer.sdktest;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.SurfaceView;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quararex.dmplayer.util.DMGlobalData;

import io.vov.vitamio.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK's start: runs one test with a chosen player on a given URL and prints every event. It
 * does the host app's part and, on this host, the device's part (see README):
 *
 *   mvn -q test -Dtest=PlaybackExample -Dplayer=android -Durl=http://127.0.0.1:8000/facebook/clip.mp4
 *
 * Options: -Dplayer=android|surface|youtube, -Durl, -Dquality, -Dplaytime_ms, -Dstream_type, and
 * for youtube -Dinfo_url (the get_video_info the page would request) and -Dstream_url (the
 * stream the page would play).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackExample {
    /**
     * Total wait for onQuit; if it runs out, StopTest is called and the player gets 10 more
     * seconds to quit.
     */
    private static final long TIME_LIMIT_MS = 120000;

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        // Set before any player exists, so the player's traceroute runs the binary that
        // DeviceMedia supplies.
        DMGlobalData.traceroute_full_path = DeviceMedia.traceroute();
        DeviceMedia.install(5000, 1280, 720);

        DMPlayerAPI.StartTestInfo info = new DMPlayerAPI.StartTestInfo();
        info.url = System.getProperty("url", "");
        info.media_quality = Integer.getInteger("quality", 0);
        info.playtime_ms = Integer.getInteger("playtime_ms", 0);
        // Defaults to 1; PlayerBaseRulesTest shows that only 1 or 2 are kept by StartTest.
        info.stream_type = Integer.getInteger("stream_type", 1);

        EventRecorder listener = new EventRecorder(true);
        String name = System.getProperty("player", "android");
        WebView webView = null;
        DMPlayerAPI player;
        if (name.equals("youtube")) {
            webView = new WebView(context);
            player = new YoutubePlayer(webView, listener, 10001, context);
        } else if (name.equals("surface")) {
            player = new SurfacePlayer(new VideoView(context), true, true, listener, 10001, context);
        } else {
            // Any player name other than youtube or surface, including a misspelt one, falls back
            // to AndroidPlayer.
            player = new AndroidPlayer(new SurfaceView(context), true, true, listener, 10001, context);
        }

        player.StartTest(info);
        if (webView != null) {
            playPage(webView, listener, info.media_quality);
        }
        if (!listener.await("onQuit", TIME_LIMIT_MS)) {
            player.StopTest();
            listener.await("onQuit", 10000);
        }
    }

    /** The page's part: the player's get_video_info request, its events, and the stream it plays. */
    private static void playPage(WebView webView, EventRecorder listener, int quality) {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Sent on its own thread so the page events below can be fed while the player is still
        // handling that request.
        new Thread(() -> client.shouldInterceptRequest(webView, System.getProperty("info_url", ""))).start();
        if (!listener.await("onDNSStart", 60000)) {
            return;
        }
        YoutubeJavascriptInterface.PlayerEvent page =
                (YoutubeJavascriptInterface.PlayerEvent) shadowOf(webView).getJavascriptInterface("PlayerEventFunc");
        page.onPlayerReady();
        String quality_name = YoutubeJavascriptInterface.PlaybackQuality.GetQualityName(quality);
        // The page always reports a concrete quality, so an unknown or auto setting becomes
        // medium.
        if (quality_name.isEmpty() || quality_name.equals(YoutubeJavascriptInterface.PlaybackQuality.Auto)) {
            quality_name = YoutubeJavascriptInterface.PlaybackQuality.Medium;
        }
        page.onPlayerPlaybackQualityChange(quality_name);
        page.onPlayerStateChange(YoutubeJavascriptInterface.PlayerState.PLAYING);
        page.onCustomPlayerPlayStart();
        DeviceMedia.fetch(System.getProperty("stream_url", ""));
        listener.await("onReproductionStart", 30000);
        // A short wait lets a player that quits on its own do so before the page reports ENDED.
        listener.await("onQuit", 3000);
        page.onPlayerStateChange(YoutubeJavascriptInterface.PlayerState.ENDED);
    }
}
