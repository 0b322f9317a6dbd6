/*
 * Resolves a page address into segment URLs by running an external script-driven parser module,
 * then picks one stream by quality and works out duration, size and bitrate. doParse sets up the
 * module, building a parameter string and reading the JSON reply. It then chooses a stream with
 * FindVideoPath and collects its segments in AddVideoPath. After that it releases the module and
 * computes the bitrate. The results stay in fields until doFillToMetaInfo copies them out, so the
 * fill belongs after a parse. Quality is mapped twice: first from the reply's type and quality
 * names to a QualityCode, then from that code to a level of 1 to 7. Levels 1 to 5 match the
 * caller's quality numbering.
 */
package com.quararex.dmplayer.sdktest;

import android.content.Context;

import cn.tordarel.siteparser.Module;

import com.datatests.common.AppUtil;
import com.datatests.common.HttpUtil;
import com.datatests.common.Logger;

import java.io.File;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 使用第三方解析库的地址解析类UrlParseTordarel。
 */
public class UrlParseTordarel extends UrlParseBase {
    private Context       mContext = null;
    private Module        mTordarelParser = null; //第三方解析库
    /**
     * Raw JSON reply; doFillToMetaInfo treats a non-empty value as proof that a parse happened.
     */
    private String        mParseResult = ""; //第三方解析返回的结果
    /**
     * Level picked by FindVideoPath, or 0 when no stream qualified.
     */
    private int           mRealQuality = 0;  //1-标清, 2-高清, 3-超清, 4-720p,...
    private int           mTotalBitrate = 0; //单位为bit/s
    private String        mTitle = "";
    private double        mTotalDuration = 0; //单位为秒
    private long          mTotalFileSize = 0; //单位为字节
    private double        mFirstFileDuration = 0;
    private long          mFirstFileSize = 0;

    /**
     * Static, so a non-empty value replaces the default script location for every instance.
     */
    public static String ScriptPath = ""; //script.spp路径

    public UrlParseTordarel(Context context) {
        mContext = context;
    }

    /**
     * 初始化第三方地址解析库
     */
    private boolean initTordarelParser() {
        Logger.i(TAG, "Init tordarel parser.");

        // 未指定脚本路径时，使用应用数据目录下的spp脚本，不存在则从assets拷贝过去
        String script_path = "";
        // With no script path set, the default path and getFileStreamPath both point at the same
        // file in getFilesDir(). The existence check and the path passed to init therefore agree.
        if (ScriptPath != null && !ScriptPath.isEmpty()) {
            script_path = ScriptPath;
        } else {
            String pkgName = "script.spp";
            script_path = mContext.getFilesDir() + "/" + pkgName; //data/data/package_name/files/script.spp

            File file = mContext.getFileStreamPath(pkgName);
            if (!file.exists()) {
                // The bundled asset is copied only when the file is missing; an existing copy is
                // left as it is.
                AppUtil.writeAssertToFiles(mContext, pkgName, pkgName);
            }
        }

        Logger.i(TAG, "Script path:" + script_path);
        //初始化第三方解析库module
        mTordarelParser = Module.instance();
        // A non-zero return from init means failure.
        int ret = mTordarelParser.init(script_path, mContext);
        if (ret != 0) {
            Logger.e(TAG, "init tordarel parser failed. ret:" + ret);
            return false;
        }
        return true;
    }

    /**
     * 去初始化第三方地址解析库
     */
    private void uninitTordarelParser() {
        Logger.i(TAG, "Unint tordarel parser.");
        // The null check lets this run even when no module was created.
        if (mTordarelParser != null) {
            mTordarelParser.uninit();
            mTordarelParser = null;
        }
    }

    @Override
    protected boolean doParse(String url, int quality, int timeout_ms) {
        // Once init succeeds, every exit path below releases the module, so it is held only while
        // one address is being parsed.
        Logger.i(TAG, "doParse.");
        if (!initTordarelParser()) {
            return false;
        }
        String parse_result = getParseResult(url);
        if (parse_result == null || parse_result.isEmpty()) {
            uninitTordarelParser();
            return false;
        }

        Logger.i(TAG, "tordarel parse result:" + parse_result);
        mParseResult = parse_result;
        if (!AddVideoPath(mParseResult, quality)) {
            uninitTordarelParser();
            return false;
        }

        // Released before the list check; a chosen stream with an empty segs array leaves no URLs
        // and counts as failure.
        uninitTordarelParser();

        if (mUrlList.isEmpty()) {
            return false;
        }
        // Runs only with a non-empty list, because one bitrate fallback reads mUrlList.get(0).
        GetTotalBitrate();

        return true;
    }

    private String getParseResult(String url) {
        Logger.i(TAG, "getParseResult.");

        String params = "";
        // Builds a query string for the module. The timeout is sent in seconds with integer
        // division: 10000 ms becomes 10, 1500 becomes 1 and 999 becomes 0.
        String params_prefix = "type=vod&";
        params_prefix += "timeout=" + (mTimeoutMS/1000) + "&"; //单位为秒

        // The platform is chosen by a substring of the whole address, not just the host, and falls
        // back to PC_WEB.
        if (url.contains("mgtv.com")) {
            Logger.i(TAG, "use MOBILE_H5 platform");
            params_prefix += "sel-platform=" + PlatformName.MOBILE_H5 + "&";
        } else if (url.contains("sohu.com")) {
            Logger.i(TAG, "use MOBILE_APP platform");
            params_prefix += "sel-platform=" + PlatformName.MOBILE_APP + "&";
        } else {
            Logger.i(TAG, "use PC_WEB platform");
            params_prefix += "sel-platform=" + PlatformName.PC_WEB + "&";
        }
        // first-seg mirrors just_first_file; AddVideoPath uses the same flag to stop summing
        // totals.
        if (Config.Instance().just_first_file) {
            params_prefix += "first-seg=true&";
        } else {
            params_prefix += "first-seg=false&";
        }

        try {
            // The address is percent-encoded and placed last, so its own & and = cannot split the
            // module's parameters. The catch covers an unsupported charset.
            params = params_prefix + "url=" + URLEncoder.encode(url, "utf-8");
        } catch (Exception e) {
            Logger.w(TAG, "GetPlayList failed. msg:" + e);
            return "";
        }

        Logger.i(TAG, "tordarel parse. params:" + params);
        // A null or empty reply returns null; doParse treats null and "" alike.
        String parse_result = mTordarelParser.parse(params);
        if (parse_result == null || parse_result.isEmpty()) {
            Logger.i(TAG, "tordarel parse failed!");
            return null;
        }
        return parse_result;
    }

    private boolean AddVideoPath(String result, int quality) {
        Logger.i(TAG, "AddVideoPath()");

        try {
            // The expected reply has code, message and data, where data holds title, duration and
            // streams. Each stream has type, quality and segs, and each seg has url, duration and
            // size. A missing required key throws JSONException, which the catch below turns into
            // false.
            JSONObject jsonRoot = new JSONObject(result);
            if (jsonRoot.getInt("code") != 0) {
                String msg = "Result has error. code:" + jsonRoot.getInt("code") + " message:" + jsonRoot.getString("message");
                Logger.e(TAG, msg);
                return false;
            }

            //提取数据
            JSONObject data = jsonRoot.getJSONObject("data");
            // isNull is true both for a missing key and for JSON null, so either one gives an
            // empty title.
            mTitle = data.isNull("title") ? "" : data.getString("title");

            JSONObject stream = FindVideoPath(data.getJSONArray("streams"), quality);
            if (stream == null) {
                Logger.e(TAG, "FindVideoPath failed.");
                return false;
            }

            // A positive data.duration is used as the total; otherwise the segment durations are
            // added. For example, segments of 300, 300 and 120 s add 720. In first-file mode
            // neither total is summed.
            boolean calc_total_duration = true;
            boolean calc_total_filesize = true;
            if (!data.isNull("duration")) {
                mTotalDuration = data.getDouble("duration");
                if (mTotalDuration > 0) {
                    calc_total_duration = false;
                }
            }
            if (mConfig.just_first_file) {
                calc_total_duration = false;
                calc_total_filesize = false;
            }

            JSONArray segs = stream.getJSONArray("segs");
            for (int i=0; i<segs.length(); i++) {
                JSONObject seg = segs.getJSONObject(i);
                String seg_url = seg.getString("url");
                //获取文件的时长和大小
                double seg_duration = 0;
                // A segment without duration or size counts as 0, which GetTotalBitrate treats as
                // unknown.
                long   seg_size = 0;
                if (!seg.isNull("duration")) {
                    seg_duration = seg.getDouble("duration");
                }
                if (!seg.isNull("size")) {
                    seg_size = seg.getLong("size");
                }
                // The first segment's figures are kept separately as a fallback for the bitrate.
                if (i == 0) {
                    mFirstFileDuration = seg_duration;
                    mFirstFileSize = seg_size;
                }
                if (calc_total_duration) {
                    mTotalDuration += seg_duration;
                }
                if (calc_total_filesize) {
                    mTotalFileSize += seg_size;
                }
                // Only the first segment is resolved through redirects, while the list is still
                // empty; the rest are stored as given. That lookup uses a fixed 10000 ms rather
                // than mTimeoutMS.
                if (mUrlList.isEmpty()) {
                    //获取跳转地址
                    seg_url = RequestHttpRedirectUrl(seg_url, mHeaders, 10000);
                }
                mUrlList.add(seg_url);
            }
        } catch (Exception e) {
            Logger.e(TAG, "AddVideoPath failed. msg:" + e);
            return false;
        }
        return true;
    }

    /**
     * 根据清晰度寻找视频地址段
     */
    private JSONObject FindVideoPath(JSONArray streams, int quality) {
        // The has_* flags let only the first stream of each level count; later ones of the same
        // level are skipped at "ignore2". With quality 0 the lowest level wins; otherwise the
        // highest level not above the request wins. For SD, HD and 1080P (levels 1, 2, 5) with a
        // request of 4, SD is taken, then HD, and 1080P is skipped, giving HD. When every level is
        // above the request, null is returned.
        Logger.i(TAG, "FindVideoPath. quality:" + quality);

        boolean has_normal  = false;
        boolean has_high    = false;
        boolean has_ultra   = false;
        boolean has_720p    = false;
        boolean has_1080p   = false;
        boolean has_2k      = false;
        boolean has_4k      = false;

        boolean has_tordarel_1080p    = false;
        boolean has_tordarel_original  = false;

        int quality_curr = 0;
        JSONObject stream_curr = null;
        String stream_type_curr = "";
        String stream_quality_curr = "";

        try {
            for (int i=0; i<streams.length(); i++) {
                JSONObject stream = streams.getJSONObject(i);
                String stream_quality = stream.getString("quality");
                String stream_type = stream.getString("type");

                int stream_quality_code = GetTordarelQualityCode(stream_type, stream_quality);
                if (stream_quality_code == QualityCode.UNKNOW) {
                    Logger.i(TAG, "ignore quality:" + stream_quality + " type:" + stream_type);
                    continue;
                }

                // P1080 and ORIGINAL both map to level 5. If ORIGINAL came first, has_1080p is
                // reset so a later P1080 also gets level 5, and for a request of 5 or more the >=
                // test lets it replace ORIGINAL. If P1080 came first, a later ORIGINAL is skipped
                // as a duplicate.
                if (!has_tordarel_1080p && stream_quality_code == QualityCode.P1080) {
                    has_tordarel_1080p = true;
                    if (has_tordarel_original) {
                        has_1080p = false; //让1080P覆盖Original
                    }
                }
                if (!has_tordarel_original && stream_quality_code == QualityCode.ORIGINAL) {
                    has_tordarel_original = true;
                }

                int quality_level = GetGeneralQualityId(stream_quality_code);
                if (!has_normal && quality_level == 1) {
                    has_normal = true;
                } else if (!has_high && quality_level == 2) {
                    has_high = true;
                } else if (!has_ultra && quality_level == 3) {
                    has_ultra = true;
                } else if (!has_720p && quality_level == 4) {
                    has_720p = true;
                } else if (!has_1080p && quality_level == 5) {
                    has_1080p = true;
                } else if (!has_2k && quality_level == 6) {
                    has_2k = true;
                } else if (!has_4k && quality_level == 7) {
                    has_4k = true;
                } else {
                    Logger.i(TAG, "ignore2 quality:" + stream_quality + " type:" + stream_type);
                    continue;
                }

                Logger.i(TAG, "valid quality:" + stream_quality + " type:" + stream_type);

                if (quality == 0) { //没有指定质量时，选择最低的质量
                    if (quality_curr == 0) {
                        quality_curr = quality_level;
                        stream_curr = stream;
                        stream_type_curr = stream_type;
                        stream_quality_curr = stream_quality;
                    } else if (quality_level < quality_curr) { //只找低清晰度的
                        quality_curr = quality_level;
                        stream_curr = stream;
                        stream_type_curr = stream_type;
                        stream_quality_curr = stream_quality;
                    }
                } else { //指定了质量，寻找最接近的，但不能超过指定质量
                    if (quality_level <= quality && quality_level >= quality_curr) {
                        quality_curr = quality_level;
                        stream_curr = stream;
                        stream_type_curr = stream_type;
                        stream_quality_curr = stream_quality;
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "FindVideoPath failed. msg:" + e);
            return null;
        }

        Logger.i(TAG, "find quality:" + stream_quality_curr + " type:" + stream_type_curr);
        // Set even when no stream was chosen, in which case it is 0.
        mRealQuality = quality_curr;
        return stream_curr;
    }

    /**
     * 把dolit质量转换为本地质量
     */
    int GetTordarelQualityCode(String type, String quality) {
        // Only types that fit mStreamType count: STREAM_TYPE_HPD takes FLV or MP4, and
        // STREAM_TYPE_HLS takes M3U8. SPEED and any unlisted name map to UNKNOW, so the stream is
        // ignored; names are compared case-sensitively.
        if ((mStreamType == DMPlayerUrlParser.STREAM_TYPE_HPD && (type.equals(TypeName.FLV) || type.equals(TypeName.MP4)))
                || (mStreamType == DMPlayerUrlParser.STREAM_TYPE_HLS && type.equals(TypeName.M3U8))) {
            if (quality.equals(QualityName.SPEED)) {
                return QualityCode.UNKNOW;
            } else if (quality.equals(QualityName.SD)) {
                return QualityCode.SD;
            } else if (quality.equals(QualityName.HD)) {
                return QualityCode.HD;
            } else if (quality.equals(QualityName.SUPER_HD)) {
                return QualityCode.SUPER_HD;
            } else if (quality.equals(QualityName.P720)) {
                return QualityCode.P720;
            } else if (quality.equals(QualityName.P1080)) {
                return QualityCode.P1080;
            } else if (quality.equals(QualityName.ORIGINAL)) {
                return QualityCode.ORIGINAL;
            } else if (quality.equals(QualityName.K2)) {
                return QualityCode.K2;
            } else if (quality.equals(QualityName.K4)) {
                return QualityCode.K4;
            } else {
                return QualityCode.UNKNOW;
            }
        }
        return QualityCode.UNKNOW;
    }

    /**
     * 获取唯一质量级别号。数字越大质量越高
     */
    int GetGeneralQualityId(int code) {
        // A code outside the list falls back to level 1. The two numberings differ: SD is code 2
        // but level 1.
        int quality_id = 1;
        if (code == QualityCode.SD) {
            quality_id = 1;
        } else if (code == QualityCode.HD) {
            quality_id = 2;
        } else if (code == QualityCode.SUPER_HD) {
            quality_id = 3;
        } else if (code == QualityCode.P720) {
            quality_id = 4;
        } else if (code == QualityCode.P1080) {
            quality_id = 5;
        } else if (code == QualityCode.ORIGINAL) {
            quality_id = 5;
        } else if (code == QualityCode.K2) {
            quality_id = 6;
        } else if (code == QualityCode.K4) {
            quality_id = 7;
        }
        return quality_id;
    }

    /**
     * 计算视频的总码率
     */
    private boolean GetTotalBitrate() {
        // Bitrate in bit/s is bytes × 8 / seconds. For example, 50,000,000 bytes over 400 s gives
        // 1,000,000, which doFillToMetaInfo reports as 1000.0. The sources are tried in order:
        // both totals, then the first segment's figures, then the first segment's duration with
        // its length fetched over HTTP. If none applies the bitrate is 0, and the method always
        // returns true.
        Logger.i(TAG, "GetTotalBitrate");

        double duration = 0;
        long   file_size = 0;
        if (mTotalDuration > 0 && mTotalFileSize > 0) {
            duration = mTotalDuration;
            file_size = mTotalFileSize;
        } else if (mFirstFileDuration > 0 && mFirstFileSize > 0) {
            duration = mFirstFileDuration;
            file_size = mFirstFileSize;
        } else if (mFirstFileDuration > 0 && mFirstFileSize <= 0) { //有的网站需要GET请求才能返回给我们大小
            duration = mFirstFileDuration;
            String url_tmp = mUrlList.get(0);
            // Two site types use the executeHttpGetFileLength overload that takes "GET"; the
            // others use the one without a method argument.
            if (mWebSiteType == WEB_SITE_TYPE_SOHU
                || mWebSiteType == WEB_SITE_TYPE_KU6) {
                file_size = HttpUtil.executeHttpGetFileLength(url_tmp, "GET", mHeaders, 10000);
            } else {
                file_size = HttpUtil.executeHttpGetFileLength(url_tmp, mHeaders, 10000);
            }
        }

        // The cast truncates, so 999.9 becomes 999; a duration of zero or less gives 0.
        mTotalBitrate = duration<=0 ? 0 : (int)(file_size*8/duration);

        Logger.i(TAG, "TotalDuration:" + mTotalDuration + " TotalFileSize:" + mTotalFileSize
                + " FirstFileDuration:" + mFirstFileDuration + " FirstFileSize:" + mFirstFileSize);

        Logger.i(TAG, "TotalBitrate:" + mTotalBitrate + " duration:" + duration
                + " file_size:" + file_size);

        return true;
    }

    @Override
    protected boolean doFillToMetaInfo(DMPlayerUrlParser.MetaInfo_t meta_info) {
        // Returns false without touching meta_info when no reply was stored.
        if (mParseResult == null || mParseResult.isEmpty()) {
            return false;
        }

        meta_info.MetaData.Duration = mTotalDuration;
        meta_info.MetaData.TotalSize = mTotalFileSize;
        meta_info.Title = mTitle;
        meta_info.Quality = mRealQuality;
        // Converts bit/s to kbit/s.
        meta_info.MetaData.TotalDataRate = mTotalBitrate/1000.0;
        // Always set true; the reply is not consulted.
        meta_info.MetaData.hasVideo = true;
        meta_info.MetaData.hasAudio = true;
        meta_info.UrlCount = mUrlList.size();
        // Appends to meta_info.Urls, so entries already in it are kept.
        for (int i=0; i<mUrlList.size(); i++) {
            meta_info.Urls.add(mUrlList.get(i));
        }

        return true;
    }

    private static final String TAG = "UrlParseTordarel";


    // /////////////////////内部类/////////////////////////////

    /**
     * 本地质量级别名
     */
    private class QualityCode {
        /**
         * Internal codes, separate from the 1–7 levels; SPEED is defined but
         * GetTordarelQualityCode never returns it.
         */
        public static final int UNKNOW = -1;
        public static final int SPEED  = 1;
        public static final int SD     = 2;
        public static final int HD     = 3;
        public static final int SUPER_HD = 4;
        public static final int P720   = 5;
        public static final int P1080  = 6;
        public static final int ORIGINAL = 7;
        public static final int K2      = 8;
        public static final int K4      = 9;
    }

    /**
     * dolit文件类型名
     */
    private class TypeName {
        /**
         * Compared against each stream's "type"; only FLV, MP4 and M3U8 play a part in selection.
         */
        public static final String FLV = "FLV";
        public static final String MP4 = "MP4";
        public static final String M3U8 = "M3U8";
        public static final String WEBM = "WEBM";
        public static final String MP3 = "MP3";
        public static final String RTMP = "RTMP";
        public static final String HLS = "HLS";
    }

    /**
     * dolit质量名
     */
    private class QualityName {
        /**
         * Must match the reply's "quality" exactly, for example "SUPERHD" without an underscore.
         */
        public static final String SPEED    = "SPEED";
        public static final String SD       = "SD";
        public static final String HD       = "HD";
        public static final String SUPER_HD = "SUPERHD";
        public static final String P720     = "720P";
        public static final String  P1080   = "1080P";
        public static final String ORIGINAL = "ORIGINAL";
        public static final String K2       = "2K";
        public static final String K4       = "4K";
    }

    /**
     * dolit支持的播放平台
     */
    private class PlatformName {
        /**
         * Sent as the sel-platform parameter.
         */
        public static final String PC_WEB = "PC_WEB";
        public static final String MOBILE_H5 = "MOBILE_H5";
        public static final String MOBILE_APP = "MOBILE_APP";
    }
}
