package com.quararex.dmplayer.shadows;

import android.content.Context;
import android.util.Log;

import cn.tordarel.siteparser.Module;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the licensed native site parser (libsiteparser). The licence check stays in
 * force: init refuses every key, so the parser is never initialised and parse answers nothing.
 */
@Implements(value = Module.class, isInAndroidSdk = false)
public class ShadowSiteParserModule {
    private static final String TAG = "siteparser";

    @Implementation
    protected void setLogLevel(int level) {
    }

    @Implementation
    protected int init(String packageName, String licence, Context ctx) {
        Log.w(TAG, "licence refused. package:" + packageName);
        return -1;
    }

    @Implementation
    protected void uninit() {
    }

    @Implementation
    protected String parse(String video_url) {
        return null;
    }
}
