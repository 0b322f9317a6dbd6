package com.quararex.dmplayer.sdktest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DMPlayerUrlParserTest {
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
        return "itag=" + itag + "&url=" + Uri.encode(streamUrl + "?dur=12.5&itag=" + itag)
                + "&fps=30&bitrate=" + bitrate + "&size=" + size + "&clen=" + (bitrate * 12);
    }

    static String videoInfo(String streamUrl) {
        String fmts = fmt("133", streamUrl, 250000, "426x240") + ","
                + fmt("134", streamUrl, 400000, "640x360") + ","
                + fmt("135", streamUrl, 800000, "854x480") + ","
                + fmt("140", streamUrl, 128000, "");
        return "status=ok&title=Local+clip&adaptive_fmts=" + Uri.encode(fmts);
    }

    @Test
    public void getVideoInfoUrlParsesToTheStreamOfTheAskedQuality() {
        String stream = server.url("/stream.mp4");
        server.serve("/www.youtube.com/get_video_info", "text/plain", videoInfo(stream));
        DMPlayerUrlParser parser = new DMPlayerUrlParser(RuntimeEnvironment.getApplication());

        assertTrue(parser.Parse(server.url("/www.youtube.com/get_video_info?video_id=abc"), 1002, 5000));

        DMPlayerUrlParser.MetaInfo_t info = parser.GetMetaInfo();
        assertEquals("Local clip", info.Title);
        assertEquals(2, info.Quality);
        assertEquals(1, info.UrlCount);
        assertEquals(stream + "?dur=12.5&itag=134", info.Urls.get(0));
        assertEquals(400.0, info.MetaData.TotalDataRate, 0.001);
        assertEquals(12.5, info.MetaData.Duration, 0.001);
        assertEquals(360.0, info.Video.Height, 0.001);
        assertEquals("AAC", info.Audio.CodecName);
    }
}
