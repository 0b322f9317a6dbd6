/*
 * Handles count up from 1 and are shared by every instance, while the stopped set belongs to one
 * instance. A stopped handle makes later process calls fail until stop(false) or uinit clears it,
 * but a fetch already under way runs on. The item's url field holds the requested URL, not any
 * redirect target, URL-encoded as UTF-8.
 */
package com.quararex.dmplayer.shadows;

import com.quararex.dmplayer.sdktest.OverseasVideoParseJni;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the native overseas URL parser (libUrlParseOverseas, liboverseasvideoparsejni).
 * process fetches the URL and answers one video_info item for it, with every key the platform
 * readers of UrlParseOverseas read: url, size, type and title come from the response, quality_code
 * is 1 and the rest are empty or 0. A failed fetch answers {"result":"failed"}.
 */
@Implements(value = OverseasVideoParseJni.class, isInAndroidSdk = false)
public class ShadowOverseasVideoParseJni {
    private static final AtomicInteger sNextHandle = new AtomicInteger(1);
    private final Set<Integer> mStopped = new HashSet<Integer>();

    @Implementation
    protected int url_parse_overseas_init(String str_language) {
        return sNextHandle.getAndIncrement();
    }

    @Implementation
    protected synchronized void url_parse_overseas_uinit(int handle) {
        mStopped.remove(handle);
    }

    @Implementation
    protected synchronized void url_parse_overseas_stop(int handle, boolean stop) {
        if (stop) {
            mStopped.add(handle);
        } else {
            mStopped.remove(handle);
        }
    }

    @Implementation
    protected String url_parse_overseas_process(int handle, String url, String user_agent, int format, int timeout_s) {
        synchronized (this) {
            if (mStopped.contains(handle)) {
                return "{\"result\":\"failed\"}";
            }
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(timeout_s * 1000);
            conn.setReadTimeout(timeout_s * 1000);
            if (user_agent != null && !user_agent.isEmpty()) {
                conn.setRequestProperty("User-Agent", user_agent);
            }
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                return "{\"result\":\"failed\"}";
            }
            String path = conn.getURL().getPath();
            String type = conn.getContentType();

            JSONObject item = new JSONObject();
            item.put("url", URLEncoder.encode(url, "UTF-8"));
            item.put("size", Math.max(conn.getContentLengthLong(), 0));
            item.put("type", type == null ? "" : type);
            item.put("title", path.substring(path.lastIndexOf('/') + 1));
            item.put("quality_code", 1);
            for (String key : new String[] {"quality", "quality_label", "stream_type", "resolution", "FBQualityClass", "FBQualityLabel"}) {
                item.put(key, "");
            }
            for (String key : new String[] {"duration", "bitrate", "bandwidth", "itag", "tmp_quality"}) {
                item.put(key, 0);
            }
            return new JSONObject().put("result", "success").put("video_info", new JSONArray().put(item)).toString();
        } catch (Exception e) {
            return "{\"result\":\"failed\"}";
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
