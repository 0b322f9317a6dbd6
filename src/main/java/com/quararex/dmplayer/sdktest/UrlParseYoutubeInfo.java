/*
 * Fetches a form-encoded video info response directly from the given URL and fills MetaInfo_t from
 * its adaptive stream list. doParse downloads the text with a fixed browser User-Agent.
 * ParseVideoInfo then stores the title and the decoded adaptive_fmts list in fields.
 * doFillToMetaInfo picks one video entry by quality level plus the first audio entry and copies
 * their details out. The public FillToMetaInfo overload lets a caller switch quality after parsing
 * without downloading again.
 */
package com.quararex.dmplayer.sdktest;

import android.net.Uri;

import com.datatests.common.Logger;

import java.util.HashMap;
import java.util.Map;

public class UrlParseYoutubeInfo extends UrlParseBase {

    private static final String TAG = "UrlParseYoutubeInfo";

    /**
     * Downloaded response text; non-empty means doParse succeeded.
     */
    private String mVideoInfo = "";
    private String mTitle = "";
    /**
     * Decoded comma-separated adaptive entries; when empty, doFillToMetaInfo returns false.
     */
    private String mAdaptiveFmts = "";
    private String mVideoAdaptivePath = "";
    private String mAudioAdaptivePath = "";
    /**
     * Level 1 (240p) to 7 (2160p) of the chosen video entry, or 0 if none.
     */
    private int mRealQuality = 0;

    private void Reset() {
        mVideoInfo = "";
        mTitle = "";
        mAdaptiveFmts = "";
        mVideoAdaptivePath = "";
        mAudioAdaptivePath = "";
        mRealQuality = 0;
    }

    /*
     * 将解析到的数据填充到 MetaInfo 对象
     */
    public boolean FillToMetaInfo(DMPlayerUrlParser.MetaInfo_t meta_info, int quality) {
        // The same quality returns true without touching meta_info. Otherwise the chosen paths are
        // cleared and the inherited mQuality is updated before the base class refills.
        if (quality == mQuality) {
            return true;
        }
        Logger.i(TAG, "Refill meta info by quality:" + quality);
        mVideoAdaptivePath = "";
        mAudioAdaptivePath = "";
        mQuality = quality;
        return super.FillToMetaInfo(meta_info);
    }

    @Override
    protected boolean doParse(String url, int quality, int timeout_ms) {
        Logger.i(TAG, "doParse");

        mHeaders.clear();
        mUrlList.clear();
        // Clearing the inherited headers and URLs plus Reset stops a previous parse from leaking
        // in; timeout_ms is used only for this download and is not stored.
        Reset();
        // Get video info.
        mVideoInfo = GetVideoInfo(url, timeout_ms);
        if (mVideoInfo ==null || mVideoInfo.isEmpty()) {
            Logger.w(TAG, "UrlParseYoutubeInfo: Get video info is empty.");
            return false;
        }
        // Parse video info.

        ParseVideoInfo(mVideoInfo);
        // Success here only means text was received; a response without adaptive_fmts shows up
        // later, when doFillToMetaInfo returns false.
        return true;
    }


    private String GetVideoInfo(String url, int timeout_ms) {
        String video_info = "";
        try {
            Map<String, String> headers = new HashMap<>();
            // A fixed desktop browser User-Agent is sent with the request.
            headers.put("User-Agent", "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 5.1; Trident/4.0; .NET CLR 2.0.50727; .NET CLR 3.0.04506.648; .NET CLR 3.5.21022)");
            video_info = RequestHttpGet(url, headers, timeout_ms);
        } catch (Exception e) {
            Logger.w(TAG, "GetVideoInfo failed. msg:" + e);
            return "";
        }
        return video_info;
    }


    /**
     * Reads mVideoInfo rather than its argument, which holds the same text when called from
     * doParse; a missing title or adaptive_fmts leaves that field empty.
     */
    private boolean ParseVideoInfo(String video_info) {
        if (video_info == null || video_info.isEmpty()) {
            return false;
        }
        // Get title.
        String title = FindUrlParam(mVideoInfo, "title");
        if (title != null && !title.isEmpty()) {
            // Uri.decode leaves '+' unchanged, so it is turned into a space first, and a plus sign
            // sent as %2B stays.
            title = title.replace("+", " ");
            title = Uri.decode(title);
            mTitle = title;
        }
        // Get adaptive_fmts
        String adaptive_fmts = FindUrlParam(mVideoInfo, "adaptive_fmts");
        if (adaptive_fmts != null && !adaptive_fmts.isEmpty()) {
            // One decode turns the nested value into the plain comma-separated list that
            // FindAdaptivePathByQuality splits.
            mAdaptiveFmts = Uri.decode(adaptive_fmts);
        }
        return true;
    }

    @Override
    protected boolean doFillToMetaInfo(DMPlayerUrlParser.MetaInfo_t meta_info) {
        // Check stream data.
        if (mVideoInfo == null || mVideoInfo.isEmpty()) {
            return false;
        }
        // Fill Title
        meta_info.Title = mTitle;
        // Find adaptive path.
        if (mAdaptiveFmts != null && !mAdaptiveFmts.isEmpty()) {
            FindAdaptivePathByQuality(mAdaptiveFmts, mQuality);
        } else {
            return false;
        }
        // Fill meta info.
        if (mVideoAdaptivePath != null && !mVideoAdaptivePath.isEmpty()) {
            FillMetaInfoByVideoAdaptivePath(meta_info, mVideoAdaptivePath);
            Logger.i(TAG, "Find video adaptive path:" + mVideoAdaptivePath);
            if (mAudioAdaptivePath != null && !mAudioAdaptivePath.isEmpty()) {
                FillMetaInfoByAudioAdaptivePath(meta_info, mAudioAdaptivePath);
                Logger.i(TAG, "Find audio adaptive path:" + mAudioAdaptivePath);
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
     * Entries without an itag are skipped; only the first entry per level, from 1 (240p) to 7
     * (2160p), and the first audio entry count. Zero or negative quality picks the lowest level;
     * otherwise the highest level not above it wins, e.g. levels 2, 4 and 5 with quality 3 give
     * level 2.
     */
    private void FindAdaptivePathByQuality(String adaptive_fmts, int quality) {
        String[] fmts = adaptive_fmts.split(",");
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

        for (int i = 0; i < fmts.length; i++) {
            String item = fmts[i];
            String itag = FindUrlParam(item, "itag");
            quality_level = 0;
            if (itag == null || itag.isEmpty()) {
                continue;
            }
            int itag_symbol = YoutubeItagMap.FindItagSymbol(itag);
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
                continue;
            }

            if (quality <= 0) { // auto select the lowest quality.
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
        mVideoAdaptivePath = video_path_curr;
        mAudioAdaptivePath = audio_path_curr;
    }


    /**
     * fps, bitrate, size and clen come from the entry, dur from the decoded stream URL. Parsing is
     * unguarded here, so a value that is not a number throws out of this method after the earlier
     * fields were already written.
     */
    private void FillMetaInfoByVideoAdaptivePath(DMPlayerUrlParser.MetaInfo_t meta_info, String adaptive_path) {
        String itag = FindUrlParam(adaptive_path, "itag");
        String url = Uri.decode(FindUrlParam(adaptive_path, "url"));
        meta_info.Video.FrameRate = Double.parseDouble(FindUrlParam(adaptive_path, "fps"));
        meta_info.Video.VideoDataRate = Double.parseDouble(FindUrlParam(adaptive_path, "bitrate")) / 1000.0f;
        meta_info.Video.CodecName = YoutubeItagMap.FindCodec(itag);

        String size = FindUrlParam(adaptive_path, "size");
        String[] wh = size.split("x");
        if (wh.length == 2) {
            meta_info.Video.Width  = Integer.parseInt(wh[0]);
            meta_info.Video.Height = Integer.parseInt(wh[1]);
        }

        meta_info.MetaData.Duration = Double.parseDouble(FindUrlParam(url, "dur"));
        // AudioDataRate is not set by this class, so the sum uses whatever meta_info already held.
        meta_info.MetaData.TotalDataRate = meta_info.Video.VideoDataRate + meta_info.Audio.AudioDataRate;
        meta_info.MetaData.TotalSize = Long.parseLong(FindUrlParam(adaptive_path, "clen"));

        meta_info.MetaData.hasAudio = true;
        meta_info.MetaData.hasVideo = true;
        meta_info.Quality = mRealQuality;
        meta_info.Urls.add(url);
        meta_info.UrlCount = 1;
    }


    private void FillMetaInfoByAudioAdaptivePath(DMPlayerUrlParser.MetaInfo_t meta_info, String adaptive_path) {
        String itag = FindUrlParam(adaptive_path, "itag");
        meta_info.Audio.CodecName = YoutubeItagMap.FindCodec(itag);
    }

}
