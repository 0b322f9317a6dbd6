/*
 * Turns a YouTube page link into playable stream metadata in two phases. doParse first pulls a
 * video id out of watch?v= or youtu.be/ links and fetches the form-encoded get_video_info
 * response. If that yields nothing, it downloads the page itself and reads the JSON player config
 * embedded in it. Either way the result is a comma-separated stream list kept in mStreamMap, along
 * with the title. doFillToMetaInfo later picks one video entry and one audio entry from that list
 * by quality level and copies their URL, size, rate and codec into the MetaInfo_t, so doParse must
 * run first; each doParse clears what the previous one left.
 */
package com.quararex.dmplayer.sdktest;

import android.net.Uri;

import com.datatests.common.Logger;

import org.json.JSONObject;

/**
 * 视频解析接口类 For Youtube.com
 */


public class UrlParseYoutube extends UrlParseBase {

    private static final String TAG = "UrlParseYoutube";

    /**
     * Timeout for each HTTP request; Reset restores 10 s and doParse then overwrites it with the
     * caller's value.
     */
    private int    mParseTimeoutMs = 10000;
    /**
     * Raw text of the last successful fetch: form-encoded on the id path, JSON object text on the
     * page path.
     */
    private String mVideoInfo = "";
    /**
     * Comma-separated stream entries, each a form-encoded parameter set; when empty,
     * doFillToMetaInfo returns false.
     */
    private String mStreamMap = "";

    /**
     * Records which of the two parse paths produced the current state.
     */
    private boolean mParseById = true;
    private String  mTitle = "";
    /**
     * Level 1 (240p) to 7 (2160p) chosen by FindStreamPath, or 0 when no video entry matched.
     */
    private int     mRealQuality = 0;
    private String  mVideoPath = "";
    private String  mAudioPath = "";


    /**
     * Returns every per-parse field to its initial value so an earlier or failed parse leaves
     * nothing behind.
     */
    private void Reset() {
        mParseTimeoutMs = 10 * 1000;
        mVideoInfo = "";
        mStreamMap = "";

        mParseById = true;
        mTitle = "";
        mRealQuality = 0;
        mVideoPath = "";
        mAudioPath = "";
    }


    @Override
    protected boolean doParse(String url, int quality, int timeout_ms) {
        Logger.i(TAG, "doParse");

        mHeaders.clear();
        mUrlList.clear();
        // Clearing the inherited headers and URL list plus Reset keeps a previous call's results
        // out of this one; the timeout is assigned after Reset because Reset restores the default.
        Reset();
        mParseTimeoutMs = timeout_ms;
        // Try to parse by id.
        String video_id = GetVideoId(url);
        if (video_id != null && !video_id.isEmpty()) {
            mParseById = true;
            if (doParseById(video_id, quality)) {
                return true;
            }
        }
        // Try to parse by url.
        mParseById = false;
        // Reached when no id was found or the id path failed, so the page download acts as the
        // fallback.
        return doParseByUrl(url, quality);
    }


    private boolean doParseById(String id, int quality) {
        Logger.i(TAG, "doParseById video_id:" + id);
        // Get video info.
        mVideoInfo = GetVideoInfoById(id);
        if (mVideoInfo ==null || mVideoInfo.isEmpty()) {
            Logger.w(TAG, "UrlParseYoutube: Video info is empty.");
            return false;
        }
        Logger.i(TAG, "video info: " + mVideoInfo);
        // Find status.
        String status = FindValue(mVideoInfo, "status");
        // Any status other than ok, including the empty string FindValue gives for a missing key,
        // rejects the id path.
        if (!status.equals("ok")) {
            Logger.w(TAG, "UrlParseYoutube: Video info status is not ok. status:" + status);
            return false;
        }
        // Find title.
        mTitle = FindValue(mVideoInfo, "title");
        // Uri.decode only handles %XX escapes and leaves '+' alone, so form-encoded spaces are
        // replaced first, and a plus sign sent as %2B stays.
        mTitle = mTitle.replace('+', ' ');
        mTitle = Uri.decode(mTitle);
        // Find adaptive_fmts
        String adaptive_fmts = FindValue(mVideoInfo, "adaptive_fmts");
        if (adaptive_fmts != null && !adaptive_fmts.isEmpty()) {
            // One decode turns the nested value into a plain comma-separated list; each entry's
            // own url field stays encoded and is decoded again when meta info is filled.
            mStreamMap = Uri.decode(adaptive_fmts);
            Logger.i(TAG, "adaptive_fmts:" + mStreamMap);
            return true;
        } else {
            Logger.w(TAG, "UrlParseYoutube: adaptive_fmts is empty.");
        }
        // Find url_encoded_fmt_stream_map
        String url_encoded_fmt_stream_map = FindValue(mVideoInfo, "url_encoded_fmt_stream_map");
        // The combined map is used only when adaptive_fmts is absent or empty.
        if (url_encoded_fmt_stream_map != null && !url_encoded_fmt_stream_map.isEmpty()) {
            mStreamMap = Uri.decode(url_encoded_fmt_stream_map);
            Logger.i(TAG, "url_encoded_fmt_stream_map:" + mStreamMap);
            return true;
        } else {
            Logger.w(TAG, "UrlParseYoutube: url_encoded_fmt_stream_map is empty.");
        }
        return false;
    }


    /**
     * For watch?v= links, takes the text up to the next & or the end, e.g. .../watch?v=abc123&t=10
     * gives abc123. For youtu.be/ links, stops at the first / after the id, else at ?, else at the
     * end, so youtu.be/abc123?t=5 gives abc123. Any other link gives an empty string.
     */
    private String GetVideoId(String url) {
        int index_begin = 0;
        int index_end = 0;
        if (url.indexOf("watch?v=") >= 0) {
            index_begin = url.indexOf("watch?v=");
            index_begin += "watch?v=".length();
            index_end = url.indexOf("&", index_begin);
            if (index_end < 0) {
                index_end = url.length();
            }
        } else if (url.indexOf("youtu.be/") >= 0) {
            index_begin = url.indexOf("youtu.be/");
            index_begin += "youtu.be/".length();
            if (url.indexOf("/", index_begin) >= index_begin) {
                index_end = url.indexOf("/", index_begin);
            } else if (url.indexOf("?", index_begin) >= index_begin) {
                index_end = url.indexOf("?", index_begin);
            } else {
                index_end = url.length();
            }
        } else {
            Logger.w(TAG, "UrlParseYoutube: Can not find video id.");
            return "";
        }

        return url.substring(index_begin, index_end);
    }


    private String GetVideoInfoById(String id) {
        Logger.i(TAG, "UrlParseYoutube: GetVideoInfoById() id:" + id);
        // The id is appended as given; the form-encoded reply is read with FindValue.
        String url = "https://www.youtube.com/get_video_info?video_id=" + id;
        Logger.i(TAG, "Get video info url:" + url);
        String video_info = "";
        try {
            // Any exception from the request, such as a timeout, is logged and turned into an
            // empty string, which doParseById treats as failure.
            video_info = RequestHttpGet(url, null, mParseTimeoutMs);
        } catch (Exception e) {
            Logger.w(TAG, "GetVideoInfoById failed. msg:" + e);
            return "";
        }
        return video_info;
    }


    /**
     * Returns the undecoded text between the first occurrence of name= and the next & or the end;
     * e.g. status in a=1&status=ok&b=2 gives ok. A missing key gives an empty string, never null.
     */
    private String FindValue(String src, String name) {
        int index_begin = 0;
        int index_end = 0;
        String find_name = name + "=";
        if (src.indexOf(find_name) >= 0) {
            index_begin = src.indexOf(find_name) + find_name.length();
            index_end = src.indexOf("&", index_begin);
            if (index_end < 0) {
                index_end = src.length();
            }
        } else {
            return "";
        }
        return src.substring(index_begin, index_end);
    }


    private boolean doParseByUrl(String url, int quality) {
        Logger.i(TAG, "doParseByUrl url:" + url);
        // Get video info;
        mVideoInfo = GetVideoInfoByUrl(url);
        if (mVideoInfo ==null || mVideoInfo.isEmpty()) {
            Logger.w(TAG, "UrlParseYoutube: Can not find video info.");
            return false;
        }
        Logger.i(TAG, "video info:" + mVideoInfo);
        // Find stream map.
        mStreamMap = FindStreamMap(mVideoInfo);
        if (mStreamMap == null || mStreamMap.isEmpty()) {
            Logger.w(TAG, "UrlParseYoutube: stream_map is empty.");
            return false;
        }
        Logger.i(TAG, "stream_map:" + mStreamMap);
        return true;
    }


    private String GetVideoInfoByUrl(String url) {
        Logger.i(TAG, "UrlParseYoutube: GetVideoInfoByUrl() url:" + url);
        String page = "";
        try {
            page = RequestHttpGet(url, null, mParseTimeoutMs);
        } catch (Exception e) {
            Logger.w(TAG, "GetVideoInfoByUrl failed. msg:" + e);
            return "";
        }

        String video_info = "";
        // The page holds the player config as a script assignment; the object is cut from its
        // opening brace to the first }; after it.
        String prefix_key = "ytInitialPlayerConfig = {";
        String suffix_key = "};";
        int start = page.indexOf(prefix_key);
        int end = 0;
        if (start >= 0) {
            // Stepping back one character keeps the '{' at the start of the slice.
            start += prefix_key.length() - 1;
            end = page.indexOf(suffix_key, start);
            // Moving past the '}' of "};" keeps the closing brace and drops the ';', so the slice
            // ends the object. Without the closing marker there is no config.
            end += 1;
            if (end > 0) {
                video_info = page.substring(start, end);
            }
        }
        return video_info;
    }


    /**
     * Parses the config as JSON and reads args. The title is replaced only when present, so
     * otherwise it keeps the value Reset left. Malformed JSON, a missing args object, or the
     * absence of both stream keys all yield an empty string.
     */
    private String FindStreamMap(String src) {
        String ret = "";
        try {
            JSONObject jsonRoot = new JSONObject(src);
            JSONObject args = jsonRoot.getJSONObject("args");
            if (!args.isNull("title")) {
                mTitle = args.getString("title");
            }
            if (!args.isNull("adaptive_fmts")) {
                ret = args.getString("adaptive_fmts");
            } else if (!args.isNull("url_encoded_fmt_stream_map")) {
                ret = args.getString("url_encoded_fmt_stream_map");
            } else {
                Logger.w(TAG, "UrlParseYoutube: can not find adaptive_fmts and url_encoded_fmt_stream_map.");
                return ret;
            }
        } catch (Exception e) {
            Logger.e(TAG, "UrlParseYoutube: parse data failed. msg:" + e);
            return "";
        }

        return ret;
    }

    /**
     * Maps each entry's itag to a resolution level from 1 (240p) to 7 (2160p), considering only
     * the first entry per level and the first audio entry. With quality 0 the lowest level found
     * wins; otherwise the highest level not above quality. E.g. entries at 360p, 720p and 1080p
     * with quality 4 give 720p (level 4); with quality 0 they give 360p; with quality 1 no video
     * is chosen and mVideoPath stays empty. Results go to mRealQuality, mVideoPath and mAudioPath;
     * the return value is always true.
     */
    private boolean FindStreamPath(String stream_map, int quality) {
        String[] maps = stream_map.split(",");
        boolean has_144p = false;
        boolean has_240p = false;
        boolean has_360p = false;
        boolean has_480p = false;
        boolean has_720p = false;
        boolean has_1080p = false;
        boolean has_1440p = false;
        boolean has_2160p = false;
        boolean has_audio = false;

        int    quality_level = 0;
        int    quality_curr = 0;
        String video_path_curr = "";
        String audio_path_curr = "";

        for (int i = 0; i < maps.length; i++) {
            String item = maps[i];
            String itag = FindValue(item, "itag");
            int itag_symbol = YoutubeItagMap.FindItagSymbol(itag);
            quality_level = 0;
            // Get video quality level.
            if (!has_240p && itag_symbol == YoutubeItagMap.ITAG_SYMBOL_240P) {
                quality_level = 1;
                has_240p = true;
            } else if (!has_360p && itag_symbol == YoutubeItagMap.ITAG_SYMBOL_360P) {
                quality_level = 2;
                has_360p = true;
            } else if (!has_480p && itag_symbol == YoutubeItagMap.ITAG_SYMBOL_480P) {
                quality_level = 3;
                has_480p = true;
            } else if (!has_720p && itag_symbol == YoutubeItagMap.ITAG_SYMBOL_720P) {
                quality_level = 4;
                has_720p = true;
            } else if (!has_1080p && itag_symbol == YoutubeItagMap.ITAG_SYMBOL_1080P) {
                quality_level = 5;
                has_1080p = true;
            } else if (!has_1440p && itag_symbol == YoutubeItagMap.ITAG_SYMBOL_1440P) {
                quality_level = 6;
                has_1440p = true;
            } else if (!has_2160p && itag_symbol == YoutubeItagMap.ITAG_SYMBOL_2160P) {
                quality_level = 7;
                has_2160p = true;
            } else if (!has_audio && itag_symbol == YoutubeItagMap.ITAG_SYMBOL_AUDIO) {
                audio_path_curr = item;
                has_audio = true;
                continue;
            } else {
                Logger.i(TAG, "ignore itag=" + itag + ", path:" + item);
                continue;
            }

            Logger.i(TAG, "itag=" + itag + ", path:" + item);

            // quality_curr 0 means nothing has been chosen yet, so the first accepted entry is
            // taken before lower levels replace it.
            if (quality == 0) { // auto select the lowest quality.
                if (quality_curr == 0) {
                    quality_curr = quality_level;
                    video_path_curr = item;
                } else if (quality_level < quality_curr) {
                    quality_curr = quality_level;
                    video_path_curr = item;
                }
            } else { // select the highest quality <= requested quality.
                if (quality_level <= quality && quality_level > quality_curr) {
                    quality_curr = quality_level;
                    video_path_curr = item;
                }
            }
        }
        mRealQuality = quality_curr;
        mVideoPath = video_path_curr;
        mAudioPath = audio_path_curr;
        return true;
    }


    /**
     * Needs a prior successful doParse. The title is filled even when no video entry matches, and
     * false is then returned; a missing audio entry still returns true.
     */
    @Override
    protected boolean doFillToMetaInfo(DMPlayerUrlParser.MetaInfo_t meta_info) {
        // Check stream data.
        if (mStreamMap == null || mStreamMap.isEmpty()) {
            return false;
        }
        meta_info.Title = mTitle;
        // Find stream path.
        FindStreamPath(mStreamMap, mQuality);
        // Fill meta info.
        if (mVideoPath != null && !mVideoPath.isEmpty()) {
            Logger.i(TAG, "Find video path:" + mVideoPath);
            FillMetaInfoByVideoPath(meta_info, mVideoPath);
            if (mAudioPath != null && !mAudioPath.isEmpty()) {
                Logger.i(TAG, "Find audio path:" + mAudioPath);
                FillMetaInfoByAudioPath(meta_info, mAudioPath);
            } else {
                Logger.i(TAG, "Can not find audio!");
            }
        } else {
            Logger.i(TAG, "Can not find quality:" + mQuality);
            return false;
        }
        return true;
    }


    /**
     * dur and clen come from the decoded stream URL's query, while fps, bitrate and size come from
     * the entry itself. A number that fails to parse is swallowed: fields set before it keep their
     * new values, the rest keep what meta_info held, and the URL and flags below are filled
     * regardless.
     */
    private void FillMetaInfoByVideoPath(DMPlayerUrlParser.MetaInfo_t meta_info, String stream_path) {
        String itag = FindUrlParam(stream_path, "itag");
        String url = Uri.decode(FindUrlParam(stream_path, "url"));

        try {
            meta_info.MetaData.Duration = Double.parseDouble(FindUrlParam(url, "dur"));
            meta_info.MetaData.TotalSize = Long.parseLong(FindUrlParam(url, "clen"));
            meta_info.Video.FrameRate = Double.parseDouble(FindUrlParam(stream_path, "fps"));
            // bitrate is divided by 1000, so 1500000 becomes 1500.0.
            meta_info.Video.VideoDataRate = Double.parseDouble(FindUrlParam(stream_path, "bitrate")) / 1000.0f;

            String size = FindUrlParam(stream_path, "size");
            // size has the form WxH, e.g. 1280x720 gives width 1280 and height 720; any other
            // shape leaves both untouched.
            String[] wh = size.split("x");
            if (wh.length == 2) {
                meta_info.Video.Width  = Integer.parseInt(wh[0]);
                meta_info.Video.Height = Integer.parseInt(wh[1]);
            }
        } catch (Exception e) {

        }
        // Audio.AudioDataRate is not set by this class, so the sum adds whatever meta_info already
        // held.
        meta_info.MetaData.TotalDataRate = meta_info.Video.VideoDataRate + meta_info.Audio.AudioDataRate;

        // Both flags are set even when no audio entry was found.
        meta_info.MetaData.hasAudio = true;
        meta_info.MetaData.hasVideo = true;
        meta_info.Video.CodecName = YoutubeItagMap.FindCodec(itag);
        meta_info.Quality = mRealQuality;
        meta_info.Urls.add(url);
        meta_info.UrlCount = 1;
    }


    /**
     * Only the audio codec is taken from the audio entry; its URL is not added to meta_info.
     */
    private void FillMetaInfoByAudioPath(DMPlayerUrlParser.MetaInfo_t meta_info, String stream_path) {
        String itag = FindUrlParam(stream_path, "itag");
        meta_info.Audio.CodecName = YoutubeItagMap.FindCodec(itag);
    }

}
