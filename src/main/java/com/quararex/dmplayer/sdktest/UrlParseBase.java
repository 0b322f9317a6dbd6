/*
 * Turns a video page address into a list of playable URLs plus metadata, as a base that subclasses
 * fill in by overriding doParse and doFillToMetaInfo. Parse clears the previous results, stores
 * the request settings in fields, sorts the host into a site type and then calls doParse.
 * FillToMetaInfo only reads what that parse left in the fields, so it belongs after Parse. The
 * GET, POST, redirect, query-string and Base64 helpers give subclasses a way to fetch and decode
 * data, and the HTTP helpers turn any failure into an empty string.
 */
package com.quararex.dmplayer.sdktest;

import android.util.Base64;

import com.datatests.common.HttpUtil;
import com.datatests.common.Logger;
import com.quararex.dmplayer.util.UrlHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 地址解析基类
 */
public class UrlParseBase {
    /**
     * Site codes returned by FindWebSiteType; 0 covers both an unmatched host and an address
     * UrlHelper cannot parse.
     */
    protected static final int WEB_SITE_TYPE_OTHER = 0;
    protected static final int WEB_SITE_TYPE_YOUKU = 101;
    protected static final int WEB_SITE_TYPE_IQIYI = 103;
    protected static final int WEB_SITE_TYPE_SOHU = 104;
    protected static final int WEB_SITE_TYPE_TENCENT = 105;
    protected static final int WEB_SITE_TYPE_KU6 = 107;
    protected static final int WEB_SITE_TYPE_PPTV = 108;
    protected static final int WEB_SITE_TYPE_TUDOU = 109;

    /**
     * Configuration taken from Config.Instance() when the object is built; subclasses read flags
     * such as just_first_file from it.
     */
    protected Config mConfig = Config.Instance();

    protected int                mWebSiteType = WEB_SITE_TYPE_OTHER;
    /**
     * Result URLs written by doParse; the base doParse stores the input address unchanged as its
     * only entry.
     */
    protected ArrayList<String>  mUrlList     = new ArrayList<String>();
    /**
     * Headers handed to the HTTP helpers; GetHeaders returns this same map, so a later Parse call
     * clears what an earlier caller holds.
     */
    protected Map<String,String> mHeaders    = new HashMap<String,String>();

    protected String mUrl     = "";
    protected int    mQuality = 0; //1-标清, 2-高清, 3-超清, 4-720P, 5-1080P
    protected int    mTimeoutMS = 10000;
    protected int    mStreamType = DMPlayerUrlParser.STREAM_TYPE_HPD; //1-mp4/flv, 2-hls

    /**
     * 解析。
     * @param url 视频地址
     * @param quality 清晰度
     * @param timeout_ms 超时时间，单位为毫秒
     * @param stream_type 1-mp4/flv, 2-hls
     * @return true代表成功
     */
    public boolean Parse(String url, int quality, int timeout_ms, int stream_type) {
        // The same object can be reused, so the results of the previous Parse are dropped before
        // the new one starts.
        mUrlList.clear();
        mHeaders.clear();
        mUrl = url;
        mQuality = quality;
        mTimeoutMS = timeout_ms;
        mStreamType = stream_type;

        // Set before doParse because subclasses and RequestHttpRedirectUrl read mWebSiteType while
        // parsing.
        mWebSiteType = FindWebSiteType(url);
        // The stream type is not passed on; subclasses read it from mStreamType.
        return doParse(mUrl, mQuality, mTimeoutMS);
    }

    /**
     * 把元数据填充到MetaInfo.
     * @param meta_info 元数据
     * @return true代表成功
     */
    public boolean FillToMetaInfo(DMPlayerUrlParser.MetaInfo_t meta_info) {
        return doFillToMetaInfo(meta_info);
    }

    /**
     * 派生类实现。执行真正的地址解析工作。
     */
    protected boolean doParse(String url, int quality, int timeout_ms) {
        // Treats the address as already playable, so a base instance yields a one-element list and
        // always succeeds.
        mUrlList.add(url);
        return true;
    }

    /**
     * 派生类实现。把元数据填充到MetaInfo.
     */
    protected boolean doFillToMetaInfo(DMPlayerUrlParser.MetaInfo_t meta_info) {
        return true;
    }

    /**
     * 根据地址寻找网站类型
     */
    protected int FindWebSiteType(String url) {
        // If UrlHelper cannot parse the address, the code for other sites is returned.
        int WebSiteType = WEB_SITE_TYPE_OTHER;

        UrlHelper url_util = UrlHelper.Parse(url);
        if (!url_util.isSuccess()) {
            return WebSiteType;
        }

        String host = url_util.getHost();
        // Matching is a substring test on the host, and the first matching branch wins, so a host
        // that contains two keywords gets the earlier one.
        if (host.indexOf("youku") >= 0) {
            WebSiteType = WEB_SITE_TYPE_YOUKU;
        } else if (host.indexOf("iqiyi") >= 0) {
            WebSiteType = WEB_SITE_TYPE_IQIYI;
        } else if (host.indexOf("sohu") >= 0) {
            WebSiteType = WEB_SITE_TYPE_SOHU;
        } else if (host.indexOf(".qq.") >= 0) {
            // The dots are part of the pattern: "v.qq.com" matches, but a host that begins with
            // the keyword, such as "qq.com", does not.
            WebSiteType = WEB_SITE_TYPE_TENCENT;
        } else if (host.indexOf("ku6") >= 0) {
            WebSiteType = WEB_SITE_TYPE_KU6;
        } else if (host.indexOf("pptv") >= 0) {
            WebSiteType = WEB_SITE_TYPE_PPTV;
        } else if (host.indexOf("tudou") >= 0) {
            WebSiteType = WEB_SITE_TYPE_TUDOU;
        }
        return WebSiteType;
    }

    public Map<String,String> GetHeaders() {
        return mHeaders;
    }

    /**
     * 请求
     */
    protected String RequestHttpGet(String content_url, Map<String,String> headers, int timeout_ms) {
        // Only a 2xx reply returns its body. An exception flag, any other reply code or a thrown
        // exception all return "", so callers cannot tell an empty body from a failure.
        HttpUtil.HttpResult http_result = null;
        try {
            http_result = HttpUtil.executeHttpGet(content_url, headers, timeout_ms);
            if (http_result.has_exception) {
                Logger.e(TAG, "RequestHttpGet has exception.");
                return "";
            } else if (http_result.reply_code >= 200 && http_result.reply_code < 300) {
                return http_result.reply;
            } else {
                Logger.w(TAG, "RequestHttpGet reply code:" + http_result.reply_code);
                return "";
            }
        } catch (Exception e) {
            Logger.w(TAG, "RequestHttpGet failed. msg:" + e);
            return "";
        }
    }

    /**
     * Same contract as RequestHttpGet, with msg sent as the request body.
     */
    protected String RequestHttpPost(String content_url, String msg, Map<String,String> headers, int timeout_ms) {
        HttpUtil.HttpResult http_result = null;
        try {
            http_result = HttpUtil.executeHttpPost(content_url, msg, headers, timeout_ms);
            if (http_result.has_exception) {
                Logger.e(TAG, "RequestHttpPost has exception.");
                return "";
            } else if (http_result.reply_code >= 200 && http_result.reply_code < 300) {
                return http_result.reply;
            } else {
                Logger.w(TAG, "RequestHttpPost reply code:" + http_result.reply_code);
                return "";
            }
        } catch (Exception e) {
            Logger.w(TAG, "RequestHttpPost failed. msg:" + e);
            return "";
        }
    }

    /**
     * The first site type uses executeHttpRequestRedirectUrl and every other type uses
     * executeHttpRequestLastRedirectUrl. An empty result falls back to the input address, so
     * callers always get an address back.
     */
    protected String RequestHttpRedirectUrl(String content_url, Map<String,String> headers, int timeout_ms) {
        String redirect_url = "";
        if (mWebSiteType == WEB_SITE_TYPE_YOUKU) {
            redirect_url = HttpUtil.executeHttpRequestRedirectUrl(content_url, "GET", headers, timeout_ms);
        } else {
            redirect_url = HttpUtil.executeHttpRequestLastRedirectUrl(content_url, "GET", headers, timeout_ms);
        }
        if (redirect_url.isEmpty()) {
            redirect_url = content_url;
        }

        return redirect_url;
    }

    protected String FindUrlParam(String url, String key) {
        String value = "";
        if (url.startsWith("http://") || url.startsWith("https://")) {
            int idx = url.indexOf("?");
            if (idx >= 0) {
                url = url.substring(idx+1);
            }
        }

        String[] params = url.split("&");
        for(int i=0; i<params.length; i++) {
            String[] keyvalue = params[i].split("=", 2);
            if (keyvalue.length >= 2) {
                if (key.equals(keyvalue[0])) {
                    value = keyvalue[1];
                    break;
                }
            }
        }
        if (value == null) {
            value = "";
        }
        return value;
    }

    /**
     * Null input gives "". The string is turned into bytes with the platform default charset, and
     * flags are android.util.Base64 flags.
     */
    protected String Base64Encode(String data, int flags) {
        byte[] tmp = null;
        String result = "";
        if (data != null) {
            tmp = Base64.encode(data.getBytes(), flags);
            result = new String(tmp);
        }
        return result;
    }

    /**
     * android.util.Base64.decode throws IllegalArgumentException on bad input, and nothing catches
     * it here.
     */
    protected String Base64Decode(String data, int flags) {
        byte[] tmp = null;
        String result = "";
        if (data != null) {
            tmp = Base64.decode(data, flags);
            result = new String(tmp);
        }
        return result;
    }

    private static final String TAG = "UrlParseBase";
}
