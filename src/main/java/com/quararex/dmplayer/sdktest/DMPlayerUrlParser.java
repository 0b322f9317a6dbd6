/*
 * Picks a site-specific URL parser from the address, runs it, and exposes the result as a
 * MetaInfo_t tree holding the title, quality, play URLs, stream metadata and audio/video codec
 * details. Parse first creates a fresh MetaInfo_t and chooses a parser in CreateUrlParse. It then
 * calls the parser's Parse, followed by FillToMetaInfo to populate that object. The parser and the
 * result are kept in fields, so GetMetaInfo and GetHeaders read the outcome of the latest Parse
 * call and need one to have run first.
 */
package com.quararex.dmplayer.sdktest;

import android.content.Context;

import com.datatests.common.Logger;

import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

public class DMPlayerUrlParser {

	public static final int QUALITY_LEVEL_UNKNOW = -1; 	// 无效, 必须有
	public static final int QUALITY_LEVEL_MIN = 0;	   	// 最低清晰度
	public static final int QUALITY_LEVEL_NORMAL = 1;  	// 标准清晰度
	public static final int QUALITY_LEVEL_HIGH = 2;	   	// 高清
	public static final int QUALITY_LEVEL_SUPER = 3;	// 超清
	public static final int QUALITY_LEVEL_720P = 4; 	// 720
	public static final int QUALITY_LEVEL_1080P = 5; 	// 1080
	public static final int QUALITY_LEVEL_2K = 6;		// 2K
	public static final int QUALITY_LEVEL_4K = 7;		// 4K
	public static final int QUALITY_LEVEL_MAX = 15;		// 最高清晰度
	public static final int QUALITY_LEVEL_AUTO = 19;	// 自动, 必须有

	public static final int STREAM_TYPE_HPD = 1;		// HPD协议测试流(分段直播流)
	public static final int STREAM_TYPE_HLS = 2;		// HLS协议测试流(分段直播流)

	//定义URL地址分析参数
	public class MetaData_t{
		public long TotalSize;		// bytes
		public double Duration;		// seconds
		public double TotalDataRate;
		public boolean hasAudio;
		public boolean hasVideo;
	}

	public class Audio_t{
		public int CodecId;			// 音频编码ID
		public String CodecName;	// 音频编码类型
		public boolean Stereo;
		public int Channels;		// 音频声道数
		public double AudioSampleRate;
		public double AudioSampleSize;
		public double AudioDataRate;

		public Audio_t(){
			CodecName = "";	
		}
	}

	public class Video_t{

		public int CodecId;			// 视频编码ID
		public String CodecName;	// 视频编码类型
		public double Width;		// 视频宽	
		public double Height;		// 视频高
		public double FrameRate;	// 视频帧率
		public double VideoDataRate;// 视频数据速率
		
		public Video_t(){
			CodecName = "";	
		}
	}

	/**
	 * The constructor makes every nested object and the Urls list non-null, so a result can be
	 * read without null checks even when it is still empty. As non-static inner classes, these
	 * types need an enclosing DMPlayerUrlParser instance.
	 */
	public class MetaInfo_t{
		public String Title;
		public int Quality;			// 视频清晰度, this::video_quality_t
		public int UrlCount;		// URL对应的清晰度的数量, 不为0时表示存在对应不同清晰度的多个Url
		public ArrayList<String> Urls;	// 实际的播放地址列表
		public MetaData_t MetaData;

		public Audio_t Audio;
		public Video_t Video;

		public MetaInfo_t(){
			Title = "";
			MetaData = new MetaData_t();
			Audio = new Audio_t();
			Video = new Video_t();
			Urls = new ArrayList<String>();
		}

	}

	private Context mContext = null;
	private UrlParseBase mUrlParse = null;
	private MetaInfo_t mMetaInfo = null;

	private String TAG = "DMPlayerUrlParser";

	public DMPlayerUrlParser(Context context){
		mContext = context;
	}

	public boolean Parse(String url, int quality, int timeout_ms){
		return Parse(url, quality, timeout_ms, STREAM_TYPE_HPD);
	}

	// 解析URL地址
	public boolean Parse(String url, int quality, int timeout_ms, int streamType){
		// The result is replaced before anything can fail, so after a failed parse GetMetaInfo
		// returns a new empty object rather than the previous result.
		mMetaInfo = new MetaInfo_t();
		mUrlParse = CreateUrlParse(url);
		if(mUrlParse == null)
			return false;

		// 质量值按1000取余
		quality = quality % 1000;
		// The quality passed on has been reduced modulo 1000: 1004 becomes 4 (QUALITY_LEVEL_720P),
		// 19 stays QUALITY_LEVEL_AUTO, and -1 stays -1 because Java's remainder keeps the sign.
		boolean parse_result = mUrlParse.Parse(url, quality, timeout_ms, streamType);
		if(!parse_result)
			return false;

		return mUrlParse.FillToMetaInfo(mMetaInfo);
	}

	public MetaInfo_t GetMetaInfo() {
		return mMetaInfo;
	}

	/**
	 * Refills the stored result for another quality only when the active parser's class name is
	 * exactly UrlParseYoutubeInfo, so a subclass does not match. Otherwise it returns the last
	 * result unchanged.
	 */
	public MetaInfo_t GetMetaInfo(int quality) {
		if (mUrlParse.getClass().getName().equals(UrlParseYoutubeInfo.class.getName())){
			UrlParseYoutubeInfo parse = (UrlParseYoutubeInfo)mUrlParse;
			parse.FillToMetaInfo(mMetaInfo, quality);
		}
		return mMetaInfo;
	}

	/**
	 * Delegates to the parser from the last Parse call. mUrlParse is null before any Parse and
	 * after one given a malformed URL.
	 */
	public Map<String, String> GetHeaders() {
		return mUrlParse.GetHeaders();
	}

	private UrlParseBase CreateUrlParse(String url){
		UrlParseBase url_parse = null;
		URL url_t = null;
		try {
			url_t = new URL(url);
		} catch (Exception e) {
			Logger.w(TAG, "CreateUrlParse failed. msg:" + e.toString());
			return null;
		}

		String host = url_t.getHost();
		// This test runs before the host test because a get_video_info address also has youtube in
		// its host and would otherwise get UrlParseYoutube. The facebook/instagram/pyoneplay test
		// matches anywhere in the full URL, and anything else falls through to UrlParseTordarel.
		if(url.contains("www.youtube.com/get_video_info")){
			Logger.i(TAG, "new UrlParseYoutubeInfo for youtube.");
			url_parse = new UrlParseYoutubeInfo(); // youtube 区分清晰度

		}else if(host.contains("youtube")){
			Logger.i(TAG, "new UrlParseYoutube for youtube.");
			url_parse = new UrlParseYoutube();

		}else if(url.contains("facebook")||url.contains("instagram")||url.contains("pyoneplay")){
			Logger.i(TAG, "new UrlParseOverseas for overseas.");
			url_parse = new UrlParseOverseas(mContext); // facebook instagram 国外视频网站

		}else{
			Logger.i(TAG, "new UrlParseTordarel for others.");
			url_parse = new UrlParseTordarel(mContext); // 其他网站
		}

		return url_parse;
	}
		
}
