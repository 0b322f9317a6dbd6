/*
 * Robolectric tests of URL parsing in which a local TestServer stands in for every remote site,
 * serving canned get_video_info answers, watch pages, media files and redirects. Each parser is
 * checked through MetaInfo_t, whose title, quality, URLs, sizes and rates trace back to the
 * numbers built into these answers. Private steps that Parse cannot reach are driven with
 * ReflectionHelpers by field and method name, so renaming those members breaks the tests.
 */
package com.quararex.dmplayer.sdktest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class DMPlayerUrlParserTest {
    /**
     * Created before each test and closed after it, so no served path carries over into the next
     * test.
     */
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** One adaptive_fmts entry as get_video_info lists it; the stream URL is encoded inside. */
    static String fmt(String itag, String streamUrl, int bitrate, String size) {
        return "itag=" + itag + "&url=" + Uri.encode(streamUrl + "?dur=12.5&clen=" + (bitrate * 12) + "&itag=" + itag)
                + "&fps=30&bitrate=" + bitrate + "&size=" + size + "&clen=" + (bitrate * 12);
    }

    static String videoInfo(String streamUrl) {
        // Three video sizes of 240, 360 and 480 lines plus one audio entry with an empty size, and
        // the list is encoded again because it is itself a field value.
        String fmts = fmt("133", streamUrl, 250000, "426x240") + ","
                + fmt("134", streamUrl, 400000, "640x360") + ","
                + fmt("135", streamUrl, 800000, "854x480") + ","
                + fmt("140", streamUrl, 128000, "");
        return "status=ok&title=Local+clip&adaptive_fmts=" + Uri.encode(fmts);
    }

    /** A parser that has parsed a get_video_info URL for the quality. */
    private DMPlayerUrlParser parseVideoInfo(int quality) {
        server.serve("/www.youtube.com/get_video_info", "text/plain", videoInfo(server.url("/stream.mp4")));
        DMPlayerUrlParser parser = new DMPlayerUrlParser(RuntimeEnvironment.getApplication());
        assertTrue(parser.Parse(server.url("/www.youtube.com/get_video_info?video_id=abc"), quality, 5000));
        return parser;
    }

    @Test
    public void getVideoInfoUrlParsesToTheStreamOfTheAskedQuality() {
        // The test expects 1002 to select quality 2, the 640x360 entry, where bitrate 400000 gives
        // rate 400, the size gives height 360, and the URL and duration come from that entry.
        DMPlayerUrlParser.MetaInfo_t info = parseVideoInfo(1002).GetMetaInfo();

        assertEquals("Local clip", info.Title);
        assertEquals(2, info.Quality);
        assertEquals(1, info.UrlCount);
        assertEquals(server.url("/stream.mp4") + "?dur=12.5&clen=4800000&itag=134", info.Urls.get(0));
        assertEquals(400.0, info.MetaData.TotalDataRate, 0.001);
        assertEquals(12.5, info.MetaData.Duration, 0.001);
        assertEquals(360.0, info.Video.Height, 0.001);
        assertEquals("AAC", info.Audio.CodecName);
    }

    @Test
    public void getVideoInfoRefillsForAnotherQualityWithoutFetchingAgain() {
        DMPlayerUrlParser parser = parseVideoInfo(0);
        // Auto (0) picks the lowest entry, itag 133, which is reported as quality 1.
        assertEquals(1, parser.GetMetaInfo().Quality);
        // Closing the server first shows that GetMetaInfo(3) works from the answer already held,
        // without a new request.
        server.close();

        DMPlayerUrlParser.MetaInfo_t info = parser.GetMetaInfo(3);

        assertEquals(3, info.Quality);
        assertEquals(480.0, info.Video.Height, 0.001);
        // Quality 3 is the 854x480 entry, where bitrate 800000 gives rate 800 and clen 800000*12
        // gives TotalSize 9600000.
        assertEquals(800.0, info.MetaData.TotalDataRate, 0.001);
        assertEquals(9600000, info.MetaData.TotalSize);
    }

    @Test
    public void youtubeWatchPageParsesItsPlayerConfigForTheAskedQuality() throws Exception {
        String stream = server.url("/stream.mp4");
        String fmts = fmt("134", stream, 400000, "640x360") + "," + fmt("135", stream, 800000, "854x480") + ","
                + fmt("140", stream, 128000, "");
        // The config holds title and adaptive_fmts under args, and here adaptive_fmts is left raw
        // rather than percent-encoded as it is in get_video_info.
        JSONObject config = new JSONObject().put("args", new JSONObject().put("title", "Page clip").put("adaptive_fmts", fmts));
        // The config is embedded in the page as a script variable that ends with a semicolon.
        server.serve("/watch", "text/html", "<script>var ytInitialPlayerConfig = " + config + ";</script>");
        String page = server.url("www.youtube.com", "/watch?v=abc");
        DMPlayerUrlParser parser = new DMPlayerUrlParser(RuntimeEnvironment.getApplication());

        // Auto (0) takes the lowest quality, any other the highest not above it.
        assertTrue(parser.Parse(page, 0, 5000));
        // This page has no 240-line entry, so the lowest one is 360 lines, quality 2.
        assertEquals(2, parser.GetMetaInfo().Quality);
        assertTrue(parser.Parse(page, 5, 5000));
        DMPlayerUrlParser.MetaInfo_t info = parser.GetMetaInfo();
        // 5 lies above every entry, so the highest, 480 lines and quality 3, is taken.
        assertEquals(3, info.Quality);
        assertEquals("Page clip", info.Title);
        assertEquals(stream + "?dur=12.5&clen=9600000&itag=135", info.Urls.get(0));
        assertEquals(854.0, info.Video.Width, 0.001);
        assertEquals("AAC", info.Audio.CodecName);
        // Quality 1 lies below every listed entry, so Parse fails.
        assertFalse(parser.Parse(page, 1, 5000));

        // The JSON object never closes before </script>, and Parse is expected to fail rather than
        // read a partial config.
        server.serve("/unclosed", "text/html", "<script>var ytInitialPlayerConfig = {\"args\":{}</script>");
        assertFalse(parser.Parse(server.url("www.youtube.com", "/unclosed"), 0, 5000));
    }

    @Test
    public void overseasUrlParsesToThatUrlForEachPlatform() {
        // Each path names a platform in its first segment, and the last path nests a second name
        // in the middle; all four are expected to parse the same way.
        for (String path : new String[] {"/facebook/a.mp4", "/instagram/b.mp4", "/pyoneplay/c.mp4", "/instagram/youtube/d.mp4"}) {
            // 1234 zero bytes, a length that is expected back as TotalSize.
            server.serve(path, "video/mp4", new byte[1234]);
            DMPlayerUrlParser parser = new DMPlayerUrlParser(RuntimeEnvironment.getApplication());

            assertTrue(path, parser.Parse(server.url(path), 0, 5000));

            DMPlayerUrlParser.MetaInfo_t info = parser.GetMetaInfo();
            assertEquals(server.url(path), info.Urls.get(0));
            // The title is the last path segment, for example a.mp4.
            assertEquals(path.substring(path.lastIndexOf('/') + 1), info.Title);
            assertEquals(1234, info.MetaData.TotalSize);
            assertEquals(1, info.Quality);
        }
        // A path the server does not serve makes Parse return false.
        assertFalse(new DMPlayerUrlParser(RuntimeEnvironment.getApplication()).Parse(server.url("/facebook/missing.mp4"), 0, 5000));

        // The same parser parses again.
        UrlParseOverseas overseas = new UrlParseOverseas(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 2; i++) {
            assertTrue(overseas.Parse(server.url("/facebook/a.mp4"), 0, 5000, 1));
        }
    }

    /** The video item UrlParseOverseas chooses from a native answer listing the given quality codes. */
    private static Integer overseasChoice(int quality, int... codes) throws Exception {
        JSONArray items = new JSONArray();
        for (int code : codes) {
            items.put(new JSONObject().put("quality_code", code));
        }
        // A minimal native answer: success plus one video_info item per code, in the order given.
        String answer = new JSONObject().put("result", "success").put("video_info", items).toString();
        UrlParseOverseas parser = new UrlParseOverseas(RuntimeEnvironment.getApplication());
        // Setting mCallerTransQuality directly puts the asked quality in place without a full
        // Parse.
        ReflectionHelpers.setField(parser, "mCallerTransQuality", quality);
        JSONObject item = ReflectionHelpers.callInstanceMethod(parser, "parseVideoStreamInfo",
                ClassParameter.from(String.class, answer), ClassParameter.from(String.class, "u"));
        return item == null ? null : item.getInt("quality_code");
    }

    @Test
    public void overseasChoosesTheLowestForAutoElseTheHighestNotAbove() throws Exception {
        // Order in the answer does not matter: auto picks 2 from 4, 2 and 5.
        assertEquals(Integer.valueOf(2), overseasChoice(0, 4, 2, 5));
        assertEquals(Integer.valueOf(4), overseasChoice(4, 2, 4, 5));
        // 3 falls between listed codes, so the highest code below it, 2, wins.
        assertEquals(Integer.valueOf(2), overseasChoice(3, 2, 4, 5));
        assertNull(overseasChoice(1, 2, 4, 5));
        // No item is expected from the codes -1 and 9, even for auto.
        assertNull(overseasChoice(0, -1, 9));
    }

    /**
     * One stream of an answer as UrlParseTordarel reads it: a quality name, a container type and
     * segments of 10 s each.
     */
    private static JSONObject stream(String quality, String type, String... segUrls) throws Exception {
        JSONArray segs = new JSONArray();
        for (String url : segUrls) {
            segs.put(new JSONObject().put("url", url).put("duration", 10));
        }
        return new JSONObject().put("quality", quality).put("type", type).put("segs", segs);
    }

    @Test
    public void tordarelResultTakesTheAskedStreamAndFollowsItsFirstSegment() throws Exception {
        // The licensed parser refuses to start here, so the handling of its answer is driven directly.
        assertFalse(new DMPlayerUrlParser(RuntimeEnvironment.getApplication()).Parse(server.url("/video/1"), 0, 5000));
        // 25000 bytes sit behind two redirects, /r1 to /r2 to /seg1.flv, so following them takes
        // two hops.
        server.serve("/seg1.flv", "video/x-flv", new byte[25000]);
        server.redirect("/r2", server.url("/seg1.flv"));
        server.redirect("/r1", server.url("/r2"));
        JSONArray streams = new JSONArray()
                .put(stream("SD", "MP4", server.url("/sd")))
                .put(stream("ORIGINAL", "MP4", server.url("/original")))
                .put(stream("1080P", "FLV", server.url("/r1"), server.url("/seg2.flv")))
                .put(stream("2K", "M3U8", server.url("/m3u8")));
        String answer = new JSONObject().put("code", 0).put("message", "")
                .put("data", new JSONObject().put("title", "Other clip").put("streams", streams)).toString();
        UrlParseTordarel parser = new UrlParseTordarel(RuntimeEnvironment.getApplication());

        // Asking for quality 6 picks the 1080P FLV stream, which is reported as quality 5 below.
        assertTrue(ReflectionHelpers.<Boolean>callInstanceMethod(parser, "AddVideoPath",
                ClassParameter.from(String.class, answer), ClassParameter.from(int.class, 6)));
        // Run before filling, because the expected TotalDataRate depends on the first segment,
        // which is reached through its redirects.
        ReflectionHelpers.callInstanceMethod(parser, "GetTotalBitrate");
        // FillToMetaInfo reads the answer from mParseResult, which is set here by hand.
        ReflectionHelpers.setField(parser, "mParseResult", answer);
        // MetaInfo_t is an inner class, so it needs an enclosing DMPlayerUrlParser instance.
        DMPlayerUrlParser.MetaInfo_t info = new DMPlayerUrlParser(RuntimeEnvironment.getApplication()).new MetaInfo_t();
        assertTrue(parser.FillToMetaInfo(info));

        assertEquals(5, info.Quality);
        assertEquals("Other clip", info.Title);
        assertEquals(2, info.UrlCount);
        // The first segment URL is replaced by its final redirect target, while the second, never
        // served, is kept as listed.
        assertEquals(server.url("/seg1.flv"), info.Urls.get(0));
        assertEquals(server.url("/seg2.flv"), info.Urls.get(1));
        // 25000 bytes of the first 10 s segment, from its content length: 20 kbit/s.
        assertEquals(20.0, info.MetaData.TotalDataRate, 0.001);

        String failed = new JSONObject().put("code", 3).put("message", "no video").toString();
        // A non-zero code makes AddVideoPath return false.
        assertFalse(ReflectionHelpers.<Boolean>callInstanceMethod(new UrlParseTordarel(RuntimeEnvironment.getApplication()),
                "AddVideoPath", ClassParameter.from(String.class, failed), ClassParameter.from(int.class, 0)));
    }
}
