/*
 * Runs a YouTube playback test inside an Android WebView and turns what the page reports into test
 * events, per-segment reports and a final KPI report with vMOS scores. StartTest loads a bundled
 * HTML page with the video id and quality in its query string. The WebViewClient watches every
 * request: the first get_video_info request triggers metadata parsing, server lookup, pings and
 * RequestStartTest, and before init it can serve player scripts from bundled assets.
 * JavaScript-interface callbacks from the page drive init, rebuffering, quality changes, errors
 * and the end of playback, while handler messages carry commands and outputs. Cumulative
 * measurement snapshots are diffed at each quality change and at KPI time into segments, and Reset
 * must clear all of this state before each test.
 */
package com.quararex.dmplayer.sdktest;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.TrafficStats;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.datatests.common.IpSearcher;
import com.datatests.common.IpUtil;
import com.datatests.common.Logger;
import com.huawei.mlab.VideoFullInfo;
import com.huawei.mlab.vMOS;
import com.huawei.mlab.vMOSDefine;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

////////////////////////////////////////////////////////////////////////////////////////////////////
// class YoutubePlayer
////////////////////////////////////////////////////////////////////////////////////////////////////
public class YoutubePlayer extends PlayerBase
{
    /**
     * Also used as the asset folder and HTML file name in StartTest and GetCachePlayerResponse, so
     * renaming it changes which assets are loaded.
     */
    private static final String TAG = "YoutubePlayer";

    private WebView mWebView;
    private WebSettings mWebSettings;

    /**
     * Issues player commands into the loaded page through the WebView, such as loading, stopping
     * and asking for the duration.
     */
    private YoutubeJavascriptInterface.PlayerFunction mPlayerFunc;
    private DMPlayerUrlParser mUrlParser;
    /**
     * Null until a get_video_info request has been parsed; replaced on each quality change with
     * the metadata for the new quality.
     */
    private DMPlayerUrlParser.MetaInfo_t mMetaInfo;

    /**
     * One-shot flags, set true by Reset, so that the first CUED, PLAYING and ENDED events of a
     * test are handled differently from later ones.
     */
    private boolean mFirstCued;
    private boolean mFirstPlaying;
    private boolean mFirstEnded;
    private boolean mGetVideoInfo;
    /**
     * Set when the page reports its custom play start; rebuffering begin and end are only recorded
     * once this is true.
     */
    private boolean mCustomPlayStart;
    private int mCurrQuality;
    private YoutubeJavascriptInterface.PlayerVideoSize mCurrVideoSize;
    /**
     * Snapshot taken at the last segment boundary; null until the first quality change in auto
     * mode, so the first segment is measured from test start.
     */
    private PresentInfo mLastPresentInfo;
    /**
     * Per-quality totals keyed by quality code, so returning to a quality adds to its existing
     * entry; a synchronized Hashtable.
     */
    private Map<Integer, DistributionInfo> mDistributionInfoArray;
    /**
     * One VideoFullInfo per closed segment, later scored together for the whole-test vMOS; a
     * synchronized Vector.
     */
    private List<VideoFullInfo> mVideoFullInfoArray;
    /**
     * Counts of quality changes to a higher or lower quality code during reproduction; their sum
     * is reported as bitrate_change_count.
     */
    private int mBitrateUpAmounts;
    private int mBitrateDownAmounts;
    /**
     * Device-wide received-byte counter taken at Reset, the baseline for receive_bytes in an init
     * failure report.
     */
    private long mInitStartTotalRxBytes;
    /**
     * Newline-separated list of URLs loaded before init, attached to the init failure report.
     */
    private String mInitLoadResource;
    private DMPlayerAPI.StartTestInfo mInfo;

    /**
     * Snapshot of the cumulative measurement counters plus the current quality, size and bitrate;
     * segments are the difference between two snapshots.
     */
    private class PresentInfo {
        public int PreBufferingTimeMs;
        public int ReBufferingTimeMs;
        public int ReBufferingCount;
        public int PlayDurationMs;
        public int RecvTotalBytes;
        public int quality;
        public int video_width;
        public int video_height;
        public int video_fps;
        public int total_bitrate;
        public int rtt;
        public PresentInfo() {
            PreBufferingTimeMs = 0;
            ReBufferingTimeMs = 0;
            ReBufferingCount = 0;
            PlayDurationMs = 0;
            RecvTotalBytes = 0;
            quality = 0;
            video_width = 0;
            video_height = 0;
            video_fps = 0;
            total_bitrate = 0;
            rtt = 0;
        }
    }

    /**
     * Accumulated prebuffering, rebuffering and play time for one quality code, used for the
     * bitrate distribution string.
     */
    private class DistributionInfo {
        public int quality;
        public int PreBufferingTimeMs;
        public int ReBufferingTimeMs;
        public int PlayDurationMs;
        public DistributionInfo() {
            quality = 0;
            PreBufferingTimeMs = 0;
            ReBufferingTimeMs = 0;
            PlayDurationMs = 0;
        }
    }

    /**
     * Field initializers such as mWebViewClient and mPlayerEvent have already run when this body
     * starts, so InitWebView can install them.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public YoutubePlayer(WebView webView, DMPlayerAPI.EventListener eventListener, int uid, Context context)
    {
        super(context, eventListener, uid);
        mWebView = webView;
        mWebSettings = mWebView.getSettings();
        mPlayerFunc = new YoutubeJavascriptInterface.PlayerFunction(mWebView);
        mUrlParser = new DMPlayerUrlParser(context);
        mDistributionInfoArray = new Hashtable<>();
        mVideoFullInfoArray = new Vector<>();

        // InitWebView must come before Reset, and the collections and mPlayerFunc must exist
        // first, because Reset clears the collections and asks mPlayerFunc for a default size.
        InitWebView();
        Reset();
    }

    /**
     * Prepares the WebView for unattended playback: JavaScript on, autoplay allowed, the page
     * bridge installed and all clients and listeners attached.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void InitWebView()
    {
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setDefaultTextEncodingName("utf-8");
        // A fixed desktop browser user agent, so the page is served as it would be to that desktop
        // browser.
        mWebSettings.setUserAgentString("mozilla/5.0 (windows nt 6.1) applewebkit/537.36 (khtml, like gecko) chrome/31.0.1650.63 safari/537.36");

        // setMediaPlaybackRequiresUserGesture only exists from API 17, so older devices skip it;
        // without it the page could not start playback by itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Logger.i(TAG, "setMediaPlaybackRequiresUserGesture");
            mWebSettings.setMediaPlaybackRequiresUserGesture(false);
        }

        mWebSettings.setUseWideViewPort(true);
        mWebSettings.setLoadWithOverviewMode(true);

        // Exposes mPlayerEvent to the page's JavaScript under the name defined by
        // PlayerEvent.JSName; the page calls its @JavascriptInterface methods.
        mWebView.addJavascriptInterface(mPlayerEvent, YoutubeJavascriptInterface.PlayerEvent.JSName);
        // Clearing the cache and history makes each player start without cached page resources, so
        // loading work is measured afresh.
        mWebView.clearCache(true);
        mWebView.clearHistory();
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.setWebChromeClient(mWebChromeClient);
        mWebView.setOnTouchListener(mOnTouchListener);
    }

    /**
     * Returns all per-test state to its start values; called from the constructor and again at
     * each StartTest, so no counts or segments leak between tests.
     */
    private void Reset()
    {
        mMetaInfo = null;
        mFirstCued = true;
        mFirstPlaying = true;
        mFirstEnded = true;
        mGetVideoInfo = false;
        mCustomPlayStart = false;
        mCurrQuality = -1; // unknown quality
        // A null quality asks the size table for its default size, used until the page reports a
        // real quality.
        mCurrVideoSize = mPlayerFunc.GetVideoSizeByQuality(null);
        mLastPresentInfo = null;
        mDistributionInfoArray.clear();
        mVideoFullInfoArray.clear();
        mBitrateUpAmounts = 0;
        mBitrateDownAmounts = 0;
        // TrafficStats.getTotalRxBytes counts bytes received by the whole device, not just this
        // WebView.
        mInitStartTotalRxBytes = TrafficStats.getTotalRxBytes();
        mInitLoadResource = "";
    }

    /**
     * Starts a test by loading the bundled player page for the video and arming the init timeout;
     * the rest of the flow is driven by WebView and page callbacks.
     */
    @Override
    public void StartTest(DMPlayerAPI.StartTestInfo info)
    {
        super.StartTest(info);
        Logger.i(TAG, "StartTest");

        // Reset runs before mInfo is stored, so GetCachePlayerResponse sees the new test's
        // media_quality when picking a base script.
        Reset();

        String video_id = GetVideoId(info.url);
        String quality_str = GetQualityStr(info.media_quality);
        mInfo = info;
        String local_file_url = "file:///android_asset/" + TAG + "/" + TAG + ".html" + "?videoID=" + video_id + "&quality=" + quality_str;
        mWebView.loadUrl(local_file_url);

        // If init is not reached within init_timeout_ms, mInitTimer reports an init failure and
        // stops the test.
        mInitTimer.Start(mConfig.init_timeout_ms);
    }

    @Override
    public void StopTest()
    {
        Logger.i(TAG, "StopTest");
        super.StopTest();
    }

    /**
     * Maps the integer quality 0 to 7 onto PlaybackQuality names in ascending order, for example 4
     * gives HD720; QUALITY_LEVEL_AUTO gives Auto and any other value gives the literal "default".
     */
    private String GetQualityStr(int quality_int)
    {
        String quality_str = "";

        if (quality_int == 0) {
            quality_str = YoutubeJavascriptInterface.PlaybackQuality.Tiny;
        } else if (quality_int == 1) {
            quality_str = YoutubeJavascriptInterface.PlaybackQuality.Small;
        } else if (quality_int == 2) {
            quality_str = YoutubeJavascriptInterface.PlaybackQuality.Medium;
        } else if (quality_int == 3) {
            quality_str = YoutubeJavascriptInterface.PlaybackQuality.Large;
        } else if (quality_int == 4) {
            quality_str = YoutubeJavascriptInterface.PlaybackQuality.HD720;
        } else if (quality_int == 5) {
            quality_str = YoutubeJavascriptInterface.PlaybackQuality.HD1080;
        } else if (quality_int == 6) {
            quality_str = YoutubeJavascriptInterface.PlaybackQuality.HD1440;
        } else if (quality_int == 7) {
            quality_str = YoutubeJavascriptInterface.PlaybackQuality.HD2160;
        } else if (quality_int == DMPlayerUrlParser.QUALITY_LEVEL_AUTO) {
            quality_str = YoutubeJavascriptInterface.PlaybackQuality.Auto;
        } else {
            quality_str = "default";
        }

        return quality_str;
    }

    /**
     * Extracts the video id from either a watch?v= URL or a youtu.be/ short URL; any other form
     * yields an empty string.
     */
    private String GetVideoId(String url)
    {
        int index_begin = 0;
        int index_end = 0;

        if (url.indexOf("watch?v=") >= 0) {
            index_begin = url.indexOf("watch?v=");
            // Skips the 8 characters of "watch?v=", so for .../watch?v=abc123&t=5 the id runs from
            // here to the "&" and is abc123; with no "&" it runs to the end.
            index_begin += 8;
            index_end = url.indexOf("&", index_begin);
            if (index_end < 0) {
                index_end = url.length();
            }
        } else if (url.indexOf("youtu.be/") >= 0) {
            index_begin = url.indexOf("youtu.be/");
            // Skips the 9 characters of "youtu.be/"; for youtu.be/xyz?t=1 the id ends at "?" and
            // is xyz.
            index_begin += 9;
            // A "/" after the id is checked before "?", so whichever of the two is found first in
            // that order ends the id.
            if (url.indexOf("/", index_begin) >= index_begin) {
                index_end = url.indexOf("/", index_begin);
            } else if (url.indexOf("?", index_begin) >= index_begin) {
                index_end = url.indexOf("?", index_begin);
            } else {
                index_end = url.length();
            }
        } else {
            // An empty id still gets passed into the page URL by StartTest; nothing here stops the
            // test.
            Logger.w(TAG, "UrlParseYoutube: Can not find video id.");
            return "";
        }

        return url.substring(index_begin, index_end);
    }


    private WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false keeps every navigation inside this WebView instead of handing it to
            // another app.
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Logger.i(TAG, "onPageStarted. url:" + url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Logger.i(TAG, "onPageFinished. url:" + url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
            // Every loaded resource counts as activity for the init timer, so the init timeout is
            // pushed back while the page keeps loading.
            mInitTimer.ResetStartTime();
            // URLs are only collected before init, so the list describes what was loading when an
            // init failure happened.
            if (!mPlayerContext.mStateInited) {
                Logger.i(TAG, "onLoadResource. url:" + url);
                if (mInitLoadResource != null && !mInitLoadResource.isEmpty()) {
                    mInitLoadResource += "\n";
                }
                mInitLoadResource += url;
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Logger.i(TAG, "onReceivedError. errorCode:" + errorCode + " desc:" + description + " url:" + failingUrl);
            // A page load error fails the test with the WebView error code as the reason, then
            // asks for a stop.
            ProcessReasonalFailed(errorCode, description);
            RequestStopTest();
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Calling super keeps the default WebViewClient handling for SSL errors, which cancels
            // the load.
            super.onReceivedSslError(view, handler, error);
            Logger.i(TAG, "onReceivedSslError");
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // This callback runs on a WebView background thread for each request, and each request
            // also counts as init activity.
            mInitTimer.ResetStartTime();
            // Only the first get_video_info request of a test is processed; mGetVideoInfo is set
            // after the work and cleared again by Reset.
            if (url.contains("www.youtube.com/get_video_info")) {
                if (mGetVideoInfo == false ) {
                    Logger.i(TAG, "request:" + url);
                    // Parsing is bracketed by the parse-start and parse-success events, and
                    // RequestMetaInfo blocks this request until parsing returns.
                    ProcessUrlParseStart(false);
                    RequestMetaInfo(url);
                    ProcessUrlParseSuccess(false);

                    // Pings go to the host of the first parsed stream URL when there is one,
                    // otherwise to the configured test URL.
                    String ping_url = mConfig.url;
                    if (mMetaInfo != null) {
                        mMeasurement.InitVSNR(mMetaInfo.MetaData.TotalDataRate);
                        if (mMetaInfo.UrlCount > 0) {
                            ping_url = mMetaInfo.Urls.get(0);
                        }
                    }
                    mUrlDest = GetUrlDestination(ping_url);
                    mUrlDestIp = IpUtil.GetIpByName(mUrlDest);
                    Logger.i(TAG, "url_dest:" + mUrlDest + " url_dest_ip:" + mUrlDestIp);

                    // The server IP and region reported in the KPIs come from this lookup of the
                    // ping host.
                    mServerIp = mUrlDestIp;
                    mServerRegion = IpSearcher.Search(mServerIp).desc;
                    mMeasurement.PingAll(mServerIp);
                    // mUrlDest must be set before this call, because the START_TEST handler uses
                    // it as the host for the DNS start event.
                    RequestStartTest();
                    mGetVideoInfo = true;
                }
            }

            WebResourceResponse response = null;

            // Local substitutes are only used before init and when use_cache_player is on;
            // afterwards every request goes to the network.
            if (!mPlayerContext.mStateInited && mConfig.use_cache_player) {
                response = GetCachePlayerResponse(url);
            }

            if (response != null) {
                return response;
            } else {
                return super.shouldInterceptRequest(view, url);
            }
        }

        // Returns a bundled asset in place of known player scripts, styles and tracking requests,
        // or null to let the request go to the network.
        private WebResourceResponse GetCachePlayerResponse(String url)
        {
            if (url == null || url.isEmpty()) {
                return null;
            }

            WebResourceResponse response = null;
            String player_dir = TAG + "/js/";

            try {
                if (url.contains("www.youtube.com/player_api")) {
                    response = new WebResourceResponse("text/javascript", "UTF-8", mContext.getAssets().open(player_dir + "player_api"));
                    Logger.i(TAG, "GetCachePlayerResponse. file:" + player_dir + "player_api" + " url:" + url);
                } else if ((url.contains("/yts/jsbin/") && url.contains("www-widgetapi.js"))) {
                    response = new WebResourceResponse("text/javascript", "UTF-8", mContext.getAssets().open(player_dir + "www-widgetapi.js"));
                    Logger.i(TAG, "GetCachePlayerResponse. file:" + player_dir + "www-widgetapi.js" + " url:" + url);
                } else if ((url.contains("/yts/jsbin/") && url.contains("www-embed-player.js"))) {
                    response = new WebResourceResponse("text/javascript", "UTF-8", mContext.getAssets().open(player_dir + "www-embed-player.js"));
                    Logger.i(TAG, "GetCachePlayerResponse. file:" + player_dir + "www-embed-player.js" + " url:" + url);
                } else if (url.contains("/yts/cssbin/www-embed-player") && url.contains(".css")) {
                    // Any www-embed-player stylesheet is answered with the same bundled CSS file,
                    // whatever its name in the request.
                    response = new WebResourceResponse("text/css", "UTF-8", mContext.getAssets().open(player_dir + "www-embed-player-2x-vflF7aES2.css"));
                    Logger.i(TAG, "GetCachePlayerResponse. file:" + player_dir + "www-embed-player-2x-vflF7aES2.css" + " url:" + url);
                } else if (url.contains("https://fonts.gstatic.com/")) {
                    response = new WebResourceResponse("font/ttf", "UTF-8", mContext.getAssets().open(player_dir + "blank"));
                    Logger.i(TAG, "GetCachePlayerResponse. file:" + player_dir + "blank" + " url:" + url);
                } else if ( url.contains("https://s.youtube.com/api/stats/")
                        ||  url.contains("https://www.google.com/js/bg")
                        ||  url.contains("https://static.doubleclick.net/instream")) {
                    response = new WebResourceResponse("text/html", "UTF-8", mContext.getAssets().open(player_dir + "blank"));
                    Logger.i(TAG, "GetCachePlayerResponse. file:" + player_dir + "blank" + " url:" + url);
                } else if (url.contains("/yts/jsbin/") && url.contains("base.js") ) {
                    if (mInfo.media_quality == 5) {
                        response = new WebResourceResponse("text/javascript", "UTF-8", mContext.getAssets().open(player_dir + "base-hd1080"));
                        Logger.i(TAG, "GetCachePlayerResponse. file:" + player_dir + "base-hd1080" + " url:" + url);
                    } else if (mInfo.media_quality == 6) {
                        response = new WebResourceResponse("text/javascript", "UTF-8", mContext.getAssets().open(player_dir + "base-hd1440_BAK"));
                        Logger.i(TAG, "GetCachePlayerResponse. file:" + player_dir + "base-hd1440_BAK" + " url:" + url);
                    } else if (mInfo.media_quality == 4) {
                        response = new WebResourceResponse("text/javascript", "UTF-8", mContext.getAssets().open(player_dir + "base-hd720"));
                        Logger.i(TAG, "GetCachePlayerResponse. file:" + player_dir + "base-hd720" + " url:" + url);
                    } else if (mInfo.media_quality == 3){
                        response = new WebResourceResponse("text/javascript", "UTF-8", mContext.getAssets().open(player_dir + "base-large"));
                        Logger.i(TAG, "GetCachePlayerResponse. file:" + player_dir + "base-large" + " url:" + url);
                    } else if (mInfo.media_quality == 2){
                        response = new WebResourceResponse("text/javascript", "UTF-8", mContext.getAssets().open(player_dir + "base-medium"));
                        Logger.i(TAG, "GetCachePlayerResponse. file:" + player_dir + "base-medium" + " url:" + url);
                    } else if (mInfo.media_quality == 1){
                        response = new WebResourceResponse("text/javascript", "UTF-8", mContext.getAssets().open(player_dir + "base-small"));
                        Logger.i(TAG, "GetCachePlayerResponse. file:" + player_dir + "base-small" + " url:" + url);
                    } else {
                        // Other qualities, including 0, 7 and auto, have no bundled base script
                        // and load it from the network.
                        response = null;
                        Logger.i(TAG, "use default base.");
                    }
                }
            } catch (Exception ex) {
                Logger.i(TAG, "GetCachePlayerResponse failed:" + ex);
            }

            return response;
        }
    };

    private WebChromeClient mWebChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // Page load progress also counts as init activity for the timer.
            mInitTimer.ResetStartTime();
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            if (consoleMessage.lineNumber() == 1) {
                return super.onConsoleMessage(consoleMessage);
            }

            Logger.i(TAG, "Web Console. " + consoleMessage.lineNumber() + ":" + consoleMessage.message());
            return super.onConsoleMessage(consoleMessage);
        }
    };

    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener(){
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Consumes every touch so the user cannot interact with the embedded player during a
            // test.
            return true;
        }
    };

    /**
     * Receives player events from the page's JavaScript; these calls arrive on the WebView's
     * JavaScript bridge thread, not the UI thread.
     */
    private YoutubeJavascriptInterface.PlayerEvent mPlayerEvent = new YoutubeJavascriptInterface.PlayerEvent() {
        @Override
        @JavascriptInterface
        public void onPlayerReady() {
            Logger.i(TAG, "onPlayerReady.");
            // A second ready event after init is ignored, so init is reported and playback
            // requested once per test.
            if (mPlayerContext.mStateInited) {
                return;
            }

            mInitTimer.Stop();
            ProcessInited();
            // Loading the video is posted to the handler as YOUTUBE_PLAY_VIDEO instead of being
            // done here. JavascriptInterface callbacks do not run on the UI thread, and the player
            // call goes through the WebView.
            mProcessHandler.obtainMessage(DMPlayerDefine.YOUTUBE_PLAY_VIDEO).sendToTarget();
        }

        @Override
        @JavascriptInterface
        public void onPlayerStateChange(int state) {
            Logger.i(TAG, "onPlayerStateChange. state:" + state);
            // PLAYING and BUFFERING after reproduction start and the custom play start mark the
            // end and start of rebuffering; ENDED finishes the test.
            if (state == YoutubeJavascriptInterface.PlayerState.UNSTARTED) {
                Logger.i(TAG, "PlayerState.UNSTARTED");
            } else if (state == YoutubeJavascriptInterface.PlayerState.CUED) {
                Logger.i(TAG, "PlayerState.CUED");
                if (mFirstCued) {
                    mFirstCued = false;
                }
            } else if (state == YoutubeJavascriptInterface.PlayerState.PLAYING) {
                Logger.i(TAG, "PlayerState.PLAYING");
                // The first PLAYING event of a test never ends a rebuffering period, since none
                // has begun yet.
                if (mFirstPlaying) {
                    mFirstPlaying = false;
                }
                else if (mPlayerContext.mStateReproductionStart && mCustomPlayStart) {
                    ProcessReBufferingEnd();
                }
            } else if (state == YoutubeJavascriptInterface.PlayerState.PAUSED) {
                Logger.i(TAG, "PlayerState.PAUSED");
            } else if (state == YoutubeJavascriptInterface.PlayerState.BUFFERING) {
                Logger.i(TAG, "PlayerState.BUFFERING");
                if (mPlayerContext.mStateReproductionStart && mCustomPlayStart) {
                    ProcessReBufferingBegin();
                }
            } else if (state == YoutubeJavascriptInterface.PlayerState.ENDED) {
                Logger.i(TAG, "PlayerState.ENDED");
                // Only the first ENDED reports receive finish, play finish and the stop request,
                // so a repeated ENDED does not report twice.
                if (mFirstEnded) {
                    mFirstEnded = false;
                    ProcessReceiveFinish(new DMPlayerAPI.RecvFinishInfo());
                    ProcessPlayFinish();
                    RequestStopTest();
                }
            }
        }

        @Override
        @JavascriptInterface
        public void onPlayerPlaybackQualityChange(String quality) {
            Logger.i(TAG, "onPlayerPlaybackQualityChange. quality:" + quality);
            // Quality codes order the qualities, so comparing codes tells whether the change went
            // up or down.
            int quality_code = YoutubeJavascriptInterface.PlaybackQuality.GetQualityCode(quality);
            // Changes are only counted during reproduction and when a previous quality is known;
            // the first report just records the starting quality.
            if (mPlayerContext.mStateReproductionStart && mCurrQuality != -1 && quality_code != mCurrQuality) {
                // In auto mode each quality change closes a segment: the new snapshot is diffed
                // against the last one, added to the distribution, then becomes the new boundary.
                if (mConfig.media_quality == DMPlayerUrlParser.QUALITY_LEVEL_AUTO) {
                    PresentInfo present_info = GetPresentInfo();
                    PerformSegment(present_info, mLastPresentInfo);
                    AddDistributionInfo(present_info, mLastPresentInfo);
                    mLastPresentInfo = present_info;
                }
                // Going from code 3 to code 4 adds one to mBitrateUpAmounts; equal codes cannot
                // reach here because of the check above.
                if (quality_code > mCurrQuality) {
                    mBitrateUpAmounts += 1;
                } else if (quality_code < mCurrQuality) {
                    mBitrateDownAmounts += 1;
                }
            }
            mCurrQuality = quality_code;
            mCurrVideoSize = mPlayerFunc.GetVideoSizeByQuality(quality);

            // Switches to the parsed metadata for the new quality so later bitrate, size and codec
            // values match what is playing.
            mMetaInfo = mUrlParser.GetMetaInfo(mCurrQuality);
            if (mMetaInfo.MetaData.TotalDataRate > 0) {
                // With TotalDataRate in kbit/s, as the ×1000 to total_bitrate elsewhere implies,
                // 1000 kbit/s and a 2000 ms prebuffer give 1000 × 2000 / 8 = 250000 bytes.
                mBufferSize = (long) (mMetaInfo.MetaData.TotalDataRate * mConfig.prebuffer_time_ms / 8.0);
            }

            SetYoutubeMediaQuality(mCurrQuality);
            Logger.i(TAG, "warring! youtube quality changed! cur quality:" + mCurrQuality);
            Logger.i(TAG, "New TotalDataRate:" + mMetaInfo.MetaData.TotalDataRate + " New BufferSize:" + mBufferSize);
        }

        @Override
        @JavascriptInterface
        public void onPlayerError(int error) {
            Logger.i(TAG, "onPlayerError. error:" + error);
            String err_msg = YoutubeJavascriptInterface.PlayerError.GetErrorDesc(error);
            Logger.i(TAG, "error_msg:" + err_msg);
            // An error before reproduction start is an init-stage failure; after it the error is
            // reported as a receive drop, and the test stops either way.
            if (!mPlayerContext.mStateReproductionStart) {
                ProcessReasonalFailed(DMPlayerDefine.DROP_REASON_UNKNOWN, err_msg);
            } else {
                ProcessReceiveDrop(DMPlayerDefine.DROP_RCU_UNKNOWN, err_msg);
            }
            RequestStopTest();
        }

        @Override
        @JavascriptInterface
        public void onCustomPlayerPlayStart() {
            Logger.i(TAG, "onCustomPlayerPlayStart");
            mCustomPlayStart = true;
        }
    };

    /**
     * Parses the video info for the configured quality and sizes the prebuffer from the parsed
     * data rate; a zero data rate leaves mBufferSize unchanged.
     */
    private void RequestMetaInfo(String url) {
        mUrlParser.Parse(url, mConfig.media_quality, 20000);
        mMetaInfo = mUrlParser.GetMetaInfo();
        if (mMetaInfo.MetaData.TotalDataRate > 0) {
            mBufferSize = (long) (mMetaInfo.MetaData.TotalDataRate * mConfig.prebuffer_time_ms / 8.0);
        }
        Logger.i(TAG, "TotalDataRate:" + mMetaInfo.MetaData.TotalDataRate + " Duration:" + mMetaInfo.MetaData.Duration + " BufferSize:" + mBufferSize);
    }

    /**
     * Fires when init takes too long; the WebView callbacks above keep resetting its start time
     * while loading continues.
     */
    private TaskTimerUtil mInitTimer = new TaskTimerUtil() {
        @Override
        public void doTask() {
            Logger.i(TAG, "Init timeout.");
            ProcessReasonalFailed(DMPlayerDefine.DROP_REASON_UNKNOWN, "Init timeout.");
            RequestStopTest();
        }
    };

    /**
     * Turns the change between two snapshots into a segment report with its own vMOS scores; a
     * null previous snapshot means the segment starts at test start.
     */
    private void PerformSegment(PresentInfo curr_present_info, PresentInfo pre_present_info)
    {
        DMPlayerAPI.SegInfo info = new DMPlayerAPI.SegInfo();

        info.video_width = curr_present_info.video_width;
        info.video_height = curr_present_info.video_height;
        info.video_fps = curr_present_info.video_fps;
        info.seg_bitrate = curr_present_info.total_bitrate;
        info.seg_quality = curr_present_info.quality;

        int SegPreBufferingTimeMs = 0;
        int SegReBufferingTimeMs = 0;
        int SegReBufferingCount = 0;
        int SegDurationMs = 0;
        int SegTotalBytes =0;

        // The counters are cumulative, so a segment is the difference: previous PlayDurationMs
        // 10000 and ReBufferingTimeMs 1000, current 25000 and 3000, give 15000 ms with 2000 ms
        // rebuffering.
        if (pre_present_info == null) {
            SegPreBufferingTimeMs = curr_present_info.PreBufferingTimeMs;
            SegReBufferingTimeMs = curr_present_info.ReBufferingTimeMs;
            SegReBufferingCount = curr_present_info.ReBufferingCount;
            SegDurationMs = curr_present_info.PlayDurationMs;
            SegTotalBytes = curr_present_info.RecvTotalBytes;
        } else {
            SegPreBufferingTimeMs = curr_present_info.PreBufferingTimeMs - pre_present_info.PreBufferingTimeMs;
            SegReBufferingTimeMs = curr_present_info.ReBufferingTimeMs - pre_present_info.ReBufferingTimeMs;
            SegReBufferingCount = curr_present_info.ReBufferingCount - pre_present_info.ReBufferingCount;
            SegDurationMs = curr_present_info.PlayDurationMs - pre_present_info.PlayDurationMs;
            SegTotalBytes = curr_present_info.RecvTotalBytes - pre_present_info.RecvTotalBytes;
        }

        info.seg_duration_ms = SegDurationMs;
        info.seg_bytes = SegTotalBytes;
        // Play time excludes rebuffering; with the numbers above it is 15000 − 2000 = 13000 ms.
        info.play_duration_ms = SegDurationMs - SegReBufferingTimeMs;
        info.seg_prebuff_time_ms = SegPreBufferingTimeMs;
        info.seg_rebuff_time_ms = SegReBufferingTimeMs;
        info.seg_rebuff_count = SegReBufferingCount;

        double[] ret_mos;
        VideoFullInfo video_full_info = GetVideoFullInfo(curr_present_info, pre_present_info);
        // Each segment's input is kept so ProcessKpiReport can score all segments together.
        mVideoFullInfoArray.add(video_full_info);
        VideoFullInfo[] video_full_info_array = new VideoFullInfo[1];
        video_full_info_array[0] = video_full_info;
        vMOS mos = new vMOS();
        // Scored on a one-element array, so these four values describe this segment alone; indexes
        // 0 to 3 are the overall, quality, stalling and loading scores.
        ret_mos = mos.mCalcVMOSValue_Full(video_full_info_array,video_full_info_array.length);
        info.Mobile_vMos = (float) ret_mos[0];
        info.Quality_Score = (float) ret_mos[1];
        info.Stalling_Score = (float) ret_mos[2];
        info.Loading_Score = (float) ret_mos[3];

        Logger.i(TAG, "Seg report-> \n"
                    + "         seg_duration_ms:" + info.seg_duration_ms + " seg_bytes:" + info.seg_bytes + " video_width:" + info.video_width + " video_height:" + info.video_height + " \n"
                    + "        " + " video_fps:" + info.video_fps + " seg_bitrate:" + info.seg_bitrate + " seg_quality:" + info.seg_quality + " play_duration_ms:" + info.play_duration_ms + " \n"
                    + "        " + " seg_prebuff_time_ms:" + info.seg_prebuff_time_ms + " seg_rebuff_time_ms:" + info.seg_rebuff_time_ms + " seg_rebuff_count:" + info.seg_rebuff_count);
        Logger.i(TAG, "Seg vmos-> \n"
                    + "         Mobile_vMos:" + info.Mobile_vMos + " Quality_Score:" + info.Quality_Score + " Stalling_Score:" + info.Stalling_Score + " Loading_Score:" + info.Loading_Score);

        // Segments are scored and logged in every mode, but only reported in auto mode.
        if (mConfig.media_quality == DMPlayerUrlParser.QUALITY_LEVEL_AUTO) {
            ProcessSegReport(info);
        }
    }

    /**
     * Builds an init failure report with traffic, delay and loaded URLs and hands it to the
     * handler.
     */
    @Override
    protected void ProcessInitFailed(int reason, String desc)
    {
        Logger.i(TAG, "ProcessInitFailed()");
        // Only the first failure of a test is reported; later calls return at once.
        if (mPlayerContext.mStateFailed) {
            return;
        }

        mPlayerContext.mStateFailed = true;

        DMPlayerAPI.YoutubeInitFailedInfo info = new DMPlayerAPI.YoutubeInitFailedInfo();

        info.reason = reason;
        info.desc = desc;
        // Received bytes are the device-wide counter minus the Reset baseline, cast to int.
        info.receive_bytes = (int) (TrafficStats.getTotalRxBytes() - mInitStartTotalRxBytes);
        // Init delay is measured from the business-begin timestamp to now.
        info.init_delay_ms = (int) (System.currentTimeMillis() - mPlayerContext.mTimeStampBusinessBegin);
        info.load_urls = mInitLoadResource;

        Logger.i(TAG, "ProcessInitFailed info-> \n"
                    + " reason:" + info.reason + " desc:" + info.desc + " \n"
                    + " receive_bytes:" + info.receive_bytes + " init_delay_ms:" + info.init_delay_ms + " \n"
                    + " load_resource:" + " \n" + info.load_urls);

        // Delivered through the handler as HTTPVS_INIT_FAILED, where the output switch passes it to
        // onInitFailed.
        mProcessHandler.obtainMessage(DMPlayerDefine.HTTPVS_INIT_FAILED, info).sendToTarget();
    }

    /**
     * Fills the configured URL and website type 0 into the GET command info before the base class
     * sends it.
     */
    @Override
    protected void ProcessSendGetCmd(DMPlayerAPI.send_get_info info)
    {
        info.url = mConfig.url;
        info.website_type = 0;
        super.ProcessSendGetCmd(info);
    }

    /**
     * Completes the KPI report: closes the final segment, fills reproduction details and server
     * data, and scores the whole test.
     */
    @Override
    protected void ProcessKpiReport(DMPlayerAPI.KpiInfo info)
    {
        PresentInfo present_info = GetPresentInfo();
        // The last segment runs from the last quality change, or from test start, to now;
        // mLastPresentInfo is not moved here.
        PerformSegment(present_info, mLastPresentInfo);
        AddDistributionInfo(present_info, mLastPresentInfo);

        mMeasurement.GetKPIsInfo(info);
        GetReproductionInfo(info);

        info.video_server_ip = mServerIp;
        info.video_server_loc = mServerRegion;
        Rect screen_size = getScreenRectSize();
        info.ScreenWidth = screen_size.width();
        info.ScreenHeight = screen_size.height();
        info.InitBuffMaxRate = mInitBuffMaxRate;
        info.WholePhaseMaxRate = mMeasurement.GetMaxRecvSpeed();

        if (mMetaInfo != null) {
            info.video_size = mMetaInfo.MetaData.TotalSize;
        }

        double[] ret_mos;
        // Scores every stored segment together, so the whole-test vMOS reflects all quality
        // periods and not just the last.
        VideoFullInfo[] video_full_info_array = mVideoFullInfoArray.toArray(new VideoFullInfo[mVideoFullInfoArray.size()]);
        vMOS mos = new vMOS();
        ret_mos = mos.mCalcVMOSValue_Full(video_full_info_array,video_full_info_array.length);
        info.Mobile_vMos = (float) ret_mos[0];
        info.Quality_Score = (float) ret_mos[1];
        info.Stalling_Score = (float) ret_mos[2];
        info.Loading_Score = (float) ret_mos[3];

        // The change count includes both directions, so 2 up and 1 down give 3.
        info.bitrate_change_count = mBitrateUpAmounts + mBitrateDownAmounts;
        info.bitrate_distribution = CumulativeInfoToString();

        PrintKpiInfo(info);
        PrintCumulativeInfo();
        super.ProcessKpiReport(info);
    }

    /**
     * Fills URL, quality and video details; quality is reported as auto in auto mode, otherwise as
     * the quality that was actually playing.
     */
    private void GetReproductionInfo(DMPlayerAPI.KpiInfo info)
    {
        info.url = mConfig.url;

        if (mConfig.media_quality == DMPlayerUrlParser.QUALITY_LEVEL_AUTO) {
            info.media_quality = DMPlayerUrlParser.QUALITY_LEVEL_AUTO;
        } else {
            info.media_quality = mCurrQuality;
        }

        // Metadata is used only when it describes the current quality; otherwise only width and
        // height come from the quality size table.
        if (mMetaInfo != null && mMetaInfo.Quality == mCurrQuality) {
            Logger.i(TAG, "GetReproductionInfo. use meta info.");
            // Duration is held in seconds, so 212.5 becomes 212500 ms.
            info.duration_ms = (int) (mMetaInfo.MetaData.Duration * 1000.0);
            info.video_codec = mMetaInfo.Video.CodecName;
            info.audio_codec = mMetaInfo.Audio.CodecName;
            info.video_width = (int) mMetaInfo.Video.Width;
            info.video_height = (int) mMetaInfo.Video.Height;
            info.video_fps = (int) mMetaInfo.Video.FrameRate;
            // TotalDataRate × 1000, so 1500 becomes a total_bitrate of 1500000.
            info.total_bitrate = (int) (mMetaInfo.MetaData.TotalDataRate * 1000.0);
            info.video_title = mMetaInfo.Title;
        } else {
            Logger.i(TAG, "GetReproductionInfo. use general info.");
            info.video_width = mCurrVideoSize.Width;
            info.video_height = mCurrVideoSize.Height;
        }
    }

    /**
     * Takes a snapshot of the cumulative measurement counters together with the current quality
     * and size.
     */
    private PresentInfo GetPresentInfo()
    {
        PresentInfo info = new PresentInfo();
        info.PreBufferingTimeMs = mMeasurement.GetPreBufferingTimeMs();
        info.ReBufferingTimeMs = mMeasurement.GetReBufferingTimeMs();
        info.ReBufferingCount = mMeasurement.GetReBufferingCount();
        info.PlayDurationMs = mMeasurement.GetMediaPlayTimeMs();
        info.RecvTotalBytes = (int) mMeasurement.GetRecvTotalBytes();
        info.quality = mCurrQuality;
        info.video_width = mCurrVideoSize.Width;
        info.video_height = mCurrVideoSize.Height;
        info.rtt = mMeasurement.GetRTT();

        // Without metadata, fps and total_bitrate stay 0, which GetVideoFullInfo replaces with its
        // default bitrate.
        if (mMetaInfo != null) {
            info.video_fps = (int) mMetaInfo.Video.FrameRate;
            info.total_bitrate = (int) (mMetaInfo.MetaData.TotalDataRate * 1000.0);
        }

        return info;
    }


    /**
     * Builds the vMOS input for one segment from the difference between two snapshots, in seconds
     * and kbit/s as the setters below are given.
     */
    private VideoFullInfo GetVideoFullInfo(PresentInfo cur_present_info, PresentInfo pre_present_info)
    {
        VideoFullInfo video_full_info = new VideoFullInfo();

        int PreBufferingTimeMs = 0;
        int ReBufferingTimeMs = 0;
        int PlayDurationMs = 0;
        int rtt = cur_present_info.rtt;
        int VideoHeight = cur_present_info.video_height;
        int VideoBitrateBps = cur_present_info.total_bitrate;

        // The same delta rule as PerformSegment: a null previous snapshot means the values are
        // taken since test start.
        if (pre_present_info == null) {
            PreBufferingTimeMs = cur_present_info.PreBufferingTimeMs;
            ReBufferingTimeMs = cur_present_info.ReBufferingTimeMs;
            PlayDurationMs = cur_present_info.PlayDurationMs;
        } else {
            PreBufferingTimeMs = cur_present_info.PreBufferingTimeMs - pre_present_info.PreBufferingTimeMs;
            ReBufferingTimeMs = cur_present_info.ReBufferingTimeMs - pre_present_info.ReBufferingTimeMs;
            PlayDurationMs = cur_present_info.PlayDurationMs - pre_present_info.PlayDurationMs;
        }

        // Play duration excludes rebuffering, so 15000 ms with 2000 ms rebuffering becomes 13000
        // ms.
        PlayDurationMs = PlayDurationMs - ReBufferingTimeMs;

        // A segment with no known bitrate is scored at 200000 bps, that is 200 kbit/s.
        if (VideoBitrateBps <= 0) {
            VideoBitrateBps = 200000;
            Logger.i(TAG, "Don't have bitrate. use default(bps):" + VideoBitrateBps);
        }

        Logger.i(TAG, "VideoFullInfo input -> \n"
                    + "         PreBufferingTimeMs:" + PreBufferingTimeMs + " ReBufferingTimeMs:" + ReBufferingTimeMs + " PlayDurationMs:" + PlayDurationMs + " rtt:" + rtt + " VideoHeight:" + VideoHeight + " VideoBitrateBps:" + VideoBitrateBps);

        // A later segment with no prebuffering adds nothing; the first segment, or one that did
        // prebuffer, adds eight RTTs, so 1200 ms with rtt 50 becomes 1600 ms.
        if (pre_present_info != null && PreBufferingTimeMs <= 0) {
            PreBufferingTimeMs += 0;
        } else {
            PreBufferingTimeMs += 8 * rtt;
        }

        double StallingRatio = 0.0;
        // A segment with no play time has a stalling ratio of 0; otherwise 2000 ms rebuffering
        // over 13000 ms play gives about 0.154.
        if (PlayDurationMs <= 0) {
            StallingRatio = 0.0;
        } else {
            StallingRatio = (double) ReBufferingTimeMs / (double) PlayDurationMs;
        }

        video_full_info.setInitialBufferTime(PreBufferingTimeMs / 1000.0);
        video_full_info.setStallingRatio(StallingRatio);
        video_full_info.setVideoPlayDuration(PlayDurationMs / 1000.0);
        video_full_info.setVideoCode(vMOSDefine.VCODEC_H264);
        video_full_info.setVideoBitrate(VideoBitrateBps / 1000.0);

        // Heights outside every range, such as 240 or 1500, keep the 360P default; only exactly
        // 1440 and 2160 map to 2K and 4K.
        int video_resolution = vMOSDefine.VRESOLUTION_360P;
        if (VideoHeight >= 288 && VideoHeight <= 432) { // 360P
            video_resolution = vMOSDefine.VRESOLUTION_360P;
        } else if (VideoHeight >= 433 && VideoHeight <= 532) { // 480P
            video_resolution = vMOSDefine.VRESOLUTION_480P;
        } else if (VideoHeight >= 533 && VideoHeight <= 720) { // 720P
            video_resolution = vMOSDefine.VRESOLUTION_720P;
        } else if (VideoHeight >= 721 && VideoHeight <= 1439) { // 1080P
            video_resolution = vMOSDefine.VRESOLUTION_1080P;
        } else if (VideoHeight == 1440) { // 2K
            video_resolution = vMOSDefine.VRESOLUTION_2K;
        } else if (VideoHeight == 2160) { // 4K
            video_resolution = vMOSDefine.VRESOLUTION_4K;
        }
        video_full_info.setVideoResolution(video_resolution);

        // A height of exactly 720 already counts as high profile.
        if (VideoHeight < 720) {
            video_full_info.setVideoCodeProfile(vMOSDefine.PROFILE_MAIN);
        } else {
            video_full_info.setVideoCodeProfile(vMOSDefine.PROFILE_HIGH);
        }

        Logger.i(TAG, "VideoFullInfo output -> \n"
                    + "         InitialBufferTime(s)(+8*rtt):" + video_full_info.getInitialBufferTime() + " StallingRatio:" + video_full_info.getStallingRatio()
                    + " VideoPlayDuration(s):" + video_full_info.getVideoPlayDuration() + " VideoCode:" + video_full_info.getVideoCode() + " \n"
                    + "        " + " VideoBitrate(kbps):" + video_full_info.getVideoBitrate() + " VideoResolution:" + video_full_info.getVideoResolution() + " VideoCodeProfile:" + video_full_info.getVideoCodeProfile());

        return video_full_info;
    }

    /**
     * Adds a segment's times to the entry for its quality, creating that entry the first time the
     * quality is seen.
     */
    private void AddDistributionInfo(PresentInfo cur_present_info, PresentInfo pre_present_info)
    {
        DistributionInfo dis_info = mDistributionInfoArray.get(cur_present_info.quality);
        if (dis_info == null) {
            dis_info = new DistributionInfo();
            dis_info.quality =  cur_present_info.quality;
        }

        // With no previous snapshot the entry is set to the cumulative values since test start
        // instead of being added to.
        if (pre_present_info == null) {
            dis_info.PreBufferingTimeMs = cur_present_info.PreBufferingTimeMs;
            dis_info.ReBufferingTimeMs = cur_present_info.ReBufferingTimeMs;
            dis_info.PlayDurationMs = cur_present_info.PlayDurationMs;
        } else {
            dis_info.ReBufferingTimeMs += cur_present_info.ReBufferingTimeMs - pre_present_info.ReBufferingTimeMs;
            dis_info.PlayDurationMs += cur_present_info.PlayDurationMs - pre_present_info.PlayDurationMs;
        }

        // Putting the entry back is needed for newly created entries and harmless for existing
        // ones.
        mDistributionInfoArray.put(dis_info.quality, dis_info);
    }

    /**
     * Formats each quality as nickname, seconds and share of total play time, for example
     * "X,30.00s,75.00%;Y,10.00s,25.00%" for 30000 and 10000 ms.
     */
    private String CumulativeInfoToString()
    {
        String ret = "";

        int total_duration_ms = 0;
        for (DistributionInfo info : mDistributionInfoArray.values()) {
            total_duration_ms += info.PlayDurationMs;
        }
        // The total is summed first so each entry's percentage is its share of all recorded play
        // time.
        double total_duration = total_duration_ms / 1000.0;

        // Entries follow Hashtable iteration order, not quality order.
        for (DistributionInfo info : mDistributionInfoArray.values()) {
            int quality = info.quality;
            double duration = info.PlayDurationMs / 1000.0;
            double ratio = duration / total_duration * 100.0;
            ret += YoutubeJavascriptInterface.PlaybackQuality.GetQualityNickname(quality) + ",";
            ret += String.format("%.2f", duration) + "s,";
            ret += String.format("%.2f", ratio) + "%;";
        }
        // Drops the trailing ";" of the last entry.
        ret = ret.substring(0, ret.length() - 1);

        return ret;
    }

    /**
     * Logs each quality's accumulated totals for the KPI report.
     */
    private void PrintCumulativeInfo()
    {
        Logger.i(TAG, "PrintQualityCumulativeInfo()");

        for (Integer key : mDistributionInfoArray.keySet()) {
            DistributionInfo info = mDistributionInfoArray.get(key);
            Logger.i(TAG, " quality:" + info.quality + " PreBufferingTimeMs:" + info.PreBufferingTimeMs + " ReBufferingTimeMs:" + info.ReBufferingTimeMs + " PlayDurationMs:" +info.PlayDurationMs);
        }
    }

    /**
     * Handles a message in two passes, first commands and then outputs; it returns false only for
     * HTTPVS_INIT_FAILED.
     */
    @Override
    protected boolean ProcessHandleMessage(Message msg)
    {
        // Command
        switch (msg.what) {
            case DMPlayerDefine.START_TEST:
                Logger.i(TAG, "START_TEST");
                // The DNS start event uses mUrlDest, which shouldInterceptRequest set just before
                // it requested the start.
                DMPlayerAPI.dnsstart_info start_info = new DMPlayerAPI.dnsstart_info();
                start_info.host = mUrlDest;
                ProcessDNSStart(start_info, true);
                mMeasurement.InitRecv();
                StartOperateThread();
                break;
            case DMPlayerDefine.STOP_TEST:
                Logger.i(TAG, "STOP_TEST");
                // Stops page loading and the video before blanking the view, then stops the
                // operate thread and quits the test.
                mWebView.stopLoading();
                mPlayerFunc.StopVideo();
                mWebView.clearView();
                StopOperateThread();
                ProcessQuit();
                break;
            case DMPlayerDefine.YOUTUBE_PLAY_VIDEO:
                Logger.i(TAG, "YOUTUBE_PLAY_VIDEO");
                // Loads the configured URL at position 0 with the configured quality name, after
                // onPlayerReady posted this message.
                String quality = YoutubeJavascriptInterface.PlaybackQuality.GetQualityName(mConfig.media_quality);
                mPlayerFunc.LoadVideoByUrl(mConfig.url, 0, 0, quality);
                break;
        }

        // Output
        switch(msg.what) {
            case DMPlayerDefine.HTTPVS_INIT_FAILED:
                Logger.i(TAG, "HTTPVS_INIT_FAILED");
                mEventListener.onInitFailed((DMPlayerAPI.YoutubeInitFailedInfo) msg.obj);
                // After passing the init failure report to the listener, this returns false
                // instead of the true returned for other messages.
                return false;
            case DMPlayerDefine.HTTPVS_KPIS_REPORT:
                Logger.i(TAG, "HTTPVS_KPIS_REPORT");
                DMPlayerAPI.KpiInfo info = (DMPlayerAPI.KpiInfo) msg.obj;
                // When no metadata supplied a duration, the page player's duration in seconds is
                // used, so 212.5 becomes 212500 ms.
                if (info.duration_ms <= 0) {
                    info.duration_ms =(int) (mPlayerFunc.GetDuration() * 1000.0);
                }
                break;
        }

        return true;
    }
}
