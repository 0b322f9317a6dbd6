/*
 * Turns a video page URL into one playable stream URL plus title, duration, size, quality and
 * bitrate, using a native parser reached through OverseasVideoParseJni. doParse opens a native
 * handle and runs the blocking process call. It then picks one entry from the JSON "video_info"
 * array by quality code and passes it to a per-site reader, chosen by a substring of the URL,
 * which stores the values in fields. doFillToMetaInfo copies those fields into the caller's
 * MetaInfo_t, so it must run after doParse. The handle and JNI object are shared with
 * stopUrlParseOverseas; stopping and releasing both synchronize on the instance.
 */
package com.quararex.dmplayer.sdktest;

import android.content.Context;
import android.text.TextUtils;

import com.datatests.common.DeviceUtil;
import com.datatests.common.Logger;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UrlParseOverseas extends UrlParseBase{
	private static String TAG = UrlParseOverseas.class.getSimpleName();

	private Context mContext = null;

	/**
	 * -9999 means no live native handle. Init returns it on failure, and doParse sets it back
	 * after releasing, which is the value stopUrlParseOverseas checks.
	 */
	private int mUrlParseOverseasHandle = -9999;
	private OverseasVideoParseJni mOverseasVideoParseJni = null;
	private String mHostName = "";
	private String mParseResult = "";
	
	/**
	 * Written only by the per-site readers and read only by doFillToMetaInfo.
	 */
	private int mRealQuality = 0;
	private int mTotalBitrate = 0;
	private String mTitle = "";
	private double mTotalDuration = 0;
	private long mTotalFileSize = 0;
	
	private boolean has_normal = false;
	private boolean has_high = false;
	private boolean has_super = false;
	private boolean has_720p = false;
	private boolean has_1080p = false;
	private boolean has_2k = false;
	private boolean has_4k = false;
	
	/**
	 * The caller's requested quality code, with 0 for automatic. It is kept as a field because
	 * parseVideoStreamInfo reads it.
	 */
	private int mCallerTransQuality;
	
	/**
	 * Selection compares these codes as numbers, so their order from 1 to 7 is the quality ranking
	 * used.
	 */
	private class QualityCode{
		public static final int UNKNOW = -1;
		public static final int NORMAL = 1;
		public static final int HIGH = 2;
		public static final int SUPER = 3;
		public static final int P720 = 4;
		public static final int P1080 = 5;
		public static final int K2 = 6;
		public static final int K4 = 7;
	}

	/**
	 * The JNI object made here serves the first parse; doParse makes a new one for each later
	 * parse.
	 */
	public UrlParseOverseas(Context context) {
		mContext = context;
		mOverseasVideoParseJni = new OverseasVideoParseJni();
	}

	/**
	 * Only reaches native code while doParse holds a live handle, which means it is called from
	 * another thread during parsing. It waits while doParse releases the handle.
	 */
	public synchronized void stopUrlParseOverseas(boolean stopFlag) {
		if (mOverseasVideoParseJni != null) {
			if (mUrlParseOverseasHandle != -9999) {
				Logger.i(TAG, "stop parse overseas.");
				mOverseasVideoParseJni
						.url_parse_overseas_stop(mUrlParseOverseasHandle,
								stopFlag);
			}
		}
	}
	
	@Override
	protected boolean doParse(String url,int quality,int timeout_ms){
		boolean ret = false;
		mCallerTransQuality = quality;
		// An earlier parse on this instance released the JNI object.
		if (mOverseasVideoParseJni == null) {
			mOverseasVideoParseJni = new OverseasVideoParseJni();
		}
		// The native init receives this log file path under the SD card directory.
		String log_out_path = DeviceUtil.getSdCardPath() + File.separator
				+ "ipc2" + File.separator
				+ "UrlParseOverseas.txt";
		mUrlParseOverseasHandle = mOverseasVideoParseJni
				.url_parse_overseas_init(log_out_path);
		if (mUrlParseOverseasHandle != -9999) {
			Logger.i(TAG, "url parse overseas init success, handle = "
					+ mUrlParseOverseasHandle);
			// Blocks until the native side answers. The same timeout value is passed for both
			// timeout arguments.
			String callback_str = mOverseasVideoParseJni
					.url_parse_overseas_process(
							mUrlParseOverseasHandle, url, "",
							timeout_ms, timeout_ms);
					if (callback_str != null && !callback_str.equals("")) {
						Logger.i(TAG, "get url overseas parse result success. result = "
								+ callback_str);
						ret = true;
						mParseResult = callback_str;
						// ret is already true here. It becomes false if no item is chosen, the
						// answer's result is not "success", or the JSON is malformed. mParseResult
						// is replaced by the chosen item's JSON.
						JSONObject result_json = parseVideoStreamInfo(mParseResult, url);
						if(result_json != null){
							mParseResult = result_json.toString();
							try {
								// Substrings are checked in this order, and only the first match
								// runs. A URL containing none of them keeps ret true without
								// reading the item.
								if(url.contains("facebook")){
									parseFacebookVideoStream(result_json);
								}else if(url.contains("youtube")){
									parseYoutubeVideoStream(result_json);
								}else if(url.contains("instagram")){
									parseInstagramVideoStream(result_json);
								}else if(url.contains("pyoneplay")){
									parsePyoneplayVideoStream(result_json);
								}
							} catch (Exception e) {
								ret = false;
										}
								}else{
									ret = false;
								}

			} else {
				Logger.i(TAG, "get url overseas parse result failed.");
				ret = false;
			}


		// The native handle is released even when parsing failed. Afterwards both the handle and
		// the JNI object are cleared, so stopUrlParseOverseas does nothing until the next parse.
		synchronized (this) {
			mOverseasVideoParseJni.url_parse_overseas_uinit(mUrlParseOverseasHandle);
			mOverseasVideoParseJni = null;
			mUrlParseOverseasHandle = -9999;
		}
		} else {
			Logger.i(TAG, "url parse overseas init failed.");
			ret = false;
		}

		return ret;
	}
	
	/**
	 * Returns the chosen "video_info" item, or null. It is null when the input is empty, result is
	 * not "success", no item fits the requested quality, or the JSON is malformed or missing a
	 * key.
	 */
	private JSONObject parseVideoStreamInfo(String result_str , String url) {
        if(!TextUtils.isEmpty(result_str)){
            JSONObject streamTransOut = null;
			JSONObject each_item = null;
			int curr_quality_code = 0;
			int moreFitQuality = 0;
			int video_info_size = 0;
            try {
                JSONObject jsonRoot = new JSONObject(result_str);
                // getString throws when "result" is absent; the catch below then returns null.
                String result_s = jsonRoot.getString("result");
                if(!TextUtils.isEmpty(result_s)){
                    if(result_s.equals("success")){
						Logger.i(TAG,"overseas video parse result key word success.");
                        JSONArray video_info_json_array = jsonRoot.getJSONArray("video_info");
						video_info_size = video_info_json_array.length();
						has_normal = has_high = has_super = has_720p = has_1080p = has_2k = has_4k = false;
						Logger.i(TAG,"video info size = " + video_info_size);
						for(int i= 0; i< video_info_size; i++){
							each_item = video_info_json_array.getJSONObject(i);
							curr_quality_code = each_item.getInt("quality_code");
							// The has_ flags let only the first item of each quality code count. A
							// later item with the same code, or a code outside 1 to 7 such as
							// UNKNOW, falls to the final else and is skipped. The flags are fields,
							// cleared before each answer is read.
							if(!has_normal && curr_quality_code == QualityCode.NORMAL){
								has_normal = true;
							}else if(!has_high && curr_quality_code == QualityCode.HIGH){
								has_high = true;
							}else if(!has_super && curr_quality_code == QualityCode.SUPER){
								has_super = true;
							}else if(!has_720p && curr_quality_code == QualityCode.P720){
								has_720p = true;
							}else if(!has_1080p && curr_quality_code == QualityCode.P1080){
								has_1080p = true;
							}else if(!has_2k && curr_quality_code == QualityCode.K2){
								has_2k = true;
							}else if(!has_4k && curr_quality_code == QualityCode.K4){
								has_4k = true;
							}else{
								Logger.i(TAG,"ignore unknow quality:" + curr_quality_code);
								continue;
							}
							// 0 means auto select: take the lowest available quality
							if(mCallerTransQuality == 0){
								if(moreFitQuality == 0){
									moreFitQuality = curr_quality_code;
									streamTransOut = each_item;
								}else{
									// Automatic example: with codes 4, 2, 5 in that order, 4 is
									// taken first, then 2 replaces it, and 5 is ignored, so 2 is
									// chosen.
									if(curr_quality_code < moreFitQuality){
										moreFitQuality = curr_quality_code;
										streamTransOut = each_item;
									}
								}
							}else{
								// Requested-quality example: with 5 requested and codes 2, 4, 7,
								// first 2 is taken, then 4 replaces it, and 7 is skipped for being
								// above 5, so 4 is chosen. With 1 requested and only codes 3 and
								// 4, nothing is chosen.
								if(curr_quality_code <= mCallerTransQuality){
	                            	if(curr_quality_code > moreFitQuality){
	                            		moreFitQuality = curr_quality_code;
	                            		streamTransOut = each_item;
	                            	}
	                            }
							}
						}
						// A value of 0 here means no item was chosen, and streamTransOut is still
						// null.
						Logger.i(TAG,"the most fit quality is: " + moreFitQuality);
					}else if(result_s.equals("failed")){
						Logger.i(TAG, "overseas video parse result key word failed.");
					}
				}
			} catch (JSONException e) {
				streamTransOut = null;
                e.printStackTrace();
			}
            return streamTransOut;
        }
        return null;
	}
	
	/**
	 * Reads every key before touching any field, so a missing key throws before any field changes.
	 * The URL is percent-decoded as UTF-8, and if decoding fails the raw string is kept.
	 */
	private void parseFacebookVideoStream(JSONObject item) throws JSONException {
		String title = item.getString("title");
		String FBQualityClass = item.getString("FBQualityClass");
		String FBQualityLabel = item.getString("FBQualityLabel");
		int tmp_quality = item.getInt("tmp_quality");
		String quality = item.getString("quality");
		int quality_code = item.getInt("quality_code");
		String url = item.getString("url");
		try {
			url = URLDecoder.decode(url, "UTF-8");    
		} catch (UnsupportedEncodingException e) {
            e.printStackTrace();     
		}
		// size is read as an int and then widened into the long field.
		int size = item.getInt("size");
        int duration = item.getInt("duration");
        String type = item.getString("type");
        Logger.i(TAG,"facebook tltle=" + title + ", FBQualityClass=" + FBQualityClass + ", FBQualityLabel=" + FBQualityLabel + ", tmp_quality=" 
                        + tmp_quality +", quality=" + quality + ", quality_code=" + quality_code + ", size=" + size + ", duration=" + duration 
                        + ", type=" + type + ",\n" + "url=" + url);
		mTotalDuration = duration;
		mTotalFileSize = size;
		mTitle = title;
		mRealQuality = quality_code;
		// Appends to the list inherited from the base class. doFillToMetaInfo later copies every
		// entry in it.
		mUrlList.add(url);
	}

	private void parseYoutubeVideoStream(JSONObject item) throws JSONException {
		int itag = item.getInt("itag");
		String title = item.getString("title");
		String type = item.getString("type");
		int duration = item.getInt("duration");
		String stream_type = item.getString("stream_type");
		int size  = item.getInt("size");
		int bitrate  = item.getInt("bitrate");
		// Unlike the other fields, the bitrate is stored before the remaining keys are read. A
		// missing key after this point therefore leaves mTotalBitrate updated.
		mTotalBitrate = bitrate;
		String quality  = item.getString("quality");
		String quality_label  = item.getString("quality_label");
		int quality_code  = item.getInt("quality_code");
		String url = item.getString("url");
		try {
			url = URLDecoder.decode(url, "UTF-8");    
		} catch (UnsupportedEncodingException e) {
            e.printStackTrace();     
		}
		Logger.i(TAG,"youtube itag=" + itag + ", title=" + title + ", type=" 
                        + type +", duration=" + duration + ", stream_type=" + stream_type + ", size=" + size + ", bitrate=" 
                        + bitrate + ", quality=" + quality + ", quality_label=" + quality_label + ", quality_code=" 
                        + quality_code + ",\n" + "url=" + url);
		mTotalDuration = duration;
		mTotalFileSize = size;
		mTitle = title;
		mRealQuality = quality_code;
		mUrlList.add(url);
	}
	
	/**
	 * No bitrate key is read, so mTotalBitrate keeps its earlier value, which is 0 on a new
	 * instance.
	 */
	private void parseInstagramVideoStream(JSONObject item) throws JSONException {
		int size = item.getInt("size");
		int duration  = item.getInt("duration");
		String title = item.getString("title");
		String type = item.getString("type");
		String quality  = item.getString("quality");
		int quality_code  = item.getInt("quality_code");
		String url  = item.getString("url");
		try {
			url = URLDecoder.decode(url, "UTF-8");    
		} catch (UnsupportedEncodingException e) {
            e.printStackTrace();     
		}
		Logger.i(TAG,"instagram title=" + title + ", size=" + size + ", duration=" 
                        + duration +", type=" + type + ", quality=" + quality + ", quality_code=" 
                        + quality_code + ",\n" + "url=" + url);
		mTotalDuration = duration;
		mTotalFileSize = size;
		mTitle = title;
		mRealQuality = quality_code;
		mUrlList.add(url);
	}
	
	private void parsePyoneplayVideoStream(JSONObject item) throws JSONException {
		String title = item.getString("title");
		int bandwidth = item.getInt("bandwidth");
		// As with the other bitrate reader, bandwidth is stored before the remaining keys are
		// read.
		mTotalBitrate = bandwidth;
		String resolution  = item.getString("resolution");
		String url  = item.getString("url");
		int duration  = item.getInt("duration");
		int size = item.getInt("size");
		String quality  = item.getString("quality");
		int quality_code  = item.getInt("quality_code");
		String type = item.getString("type");
		try {
			url = URLDecoder.decode(url, "UTF-8");    
		} catch (UnsupportedEncodingException e) {
            e.printStackTrace();     
		}
		Logger.i(TAG,"pyoneplay title=" + title + ", size=" + size + ", duration=" 
                        + duration +", type=" + type + ", quality=" + quality + ", quality_code=" 
                        + quality_code + ", bandwidth=" + bandwidth + ", resolution=" + resolution + ",\n" + "url=" + url);
		mTotalDuration = duration;
		mTotalFileSize = size;
		mTitle = title;
		mRealQuality = quality_code;
		mUrlList.add(url);
	}
	
	@Override
	protected boolean doFillToMetaInfo(DMPlayerUrlParser.MetaInfo_t meta_info){
		// mParseResult is empty until a native answer arrives. After any nonempty answer the
		// fields are copied, whether or not a reader ran.
		if (mParseResult != null && !mParseResult.isEmpty()) {
			 meta_info.MetaData.Duration = mTotalDuration;
			 meta_info.MetaData.TotalSize = mTotalFileSize;
			 meta_info.Title = mTitle;
			 meta_info.Quality = mRealQuality;
			 // Divided by 1000.0, so a bitrate of 2500000 becomes 2500.0.
			 meta_info.MetaData.TotalDataRate = mTotalBitrate /1000.0;
			 // Both flags are set without checking the stream type.
			 meta_info.MetaData.hasVideo = true;
			 meta_info.MetaData.hasAudio = true;
			 meta_info.UrlCount = 1;
			 for(int i = 0; i  < mUrlList.size(); i++){
				 meta_info.Urls.add(mUrlList.get(i));
			 }
			return true;
		}
		return false;
	}
}
