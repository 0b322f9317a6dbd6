/*
 * Holds fixed lookup tables for YouTube itag numbers, all built once by the static initializer
 * when the class loads. Itag strings are grouped by resolution into lists, which AllItags keys by
 * the ITAG_SYMBOL_ codes. ItagCodecs maps an itag to a codec name, and MediaOptionsMap maps it to
 * a MediaOptions record of container, video and audio properties. FindItagSymbol, FindCodec and
 * FindMediaOptions each search one of these maps by itag string, and an itag may appear in one
 * table but not another.
 */
package com.quararex.dmplayer.sdktest;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class YoutubeItagMap
{
	//自定义一个类，用于描述所有的媒体参数
	static public class MediaOptions
	{
		//YOUTUBE清晰度编号
		public String itag_value = "";
		//默认容器格式(后缀名字符串)
		public String default_container = "";
		//是否内含视频
		public boolean has_video = false;
		//视频分辨率等级
		public String video_resolution = "";
		//视频编码
		public String video_encoding = "";
		//视频所属Profile(取决于编码类型)
		public String video_profile = "";
		//视频最小码流
		public double video_bitrate_min = 0.0;
		//视频最大码流
		public double video_bitrate_max = 0.0;
		//是否内含音频
		public boolean has_audio = false;
		//音频编码
		public String audio_encoding = "";
		//音频码流
		public double audio_bitrate = 0.0;
		
		/**
		 * Assigns each argument to its field with no checks; the table passes empty strings and
		 * 0.0 for a stream that is absent.
		 */
		public MediaOptions(String itag, String container, boolean has_video, String video_reso, String video_enc, String video_profile,
				double video_bit_min, double video_bit_max, boolean has_audio, String audio_enc, double audio_bit)
		{
			this.itag_value = itag;
			this.default_container = container;
			this.has_video = has_video;
			this.video_resolution = video_reso;
			this.video_encoding = video_enc;
			this.video_profile = video_profile;
			this.video_bitrate_min = video_bit_min;
			this.video_bitrate_max = video_bit_max;
			this.has_audio = has_audio;
			this.audio_encoding = audio_enc;
			this.audio_bitrate = audio_bit;
		}
	}
	
	//清晰度定义
	//0无效 
	//1-144P
	//2-240P
	//3-360P
	//4-480P
	//5-720P
	//6-1080P
	//7-1440P
	//8-2160P
	//21-纯音频
	public static final int ITAG_SYMBOL_OTHER = 0;
	/**
	 * Codes 1 to 8 rise with resolution, so comparing them orders formats by height; 21 marks
	 * audio-only and lies outside that range, and FindItagSymbol returns 0 for an itag found in no
	 * list.
	 */
	public static final int ITAG_SYMBOL_144P = 1;
	public static final int ITAG_SYMBOL_240P = 2;
	public static final int ITAG_SYMBOL_360P = 3;
	public static final int ITAG_SYMBOL_480P = 4;
	public static final int ITAG_SYMBOL_720P = 5;
	public static final int ITAG_SYMBOL_1080P = 6;
	public static final int ITAG_SYMBOL_1440P = 7;
	public static final int ITAG_SYMBOL_2160P = 8;
	public static final int ITAG_SYMBOL_AUDIO = 21;
	//所有1-8清晰度使用的itag编号列表（视频清晰度编号都跟随高度）
	public static List<String> Itag144P = null;//144P
	public static List<String> Itag240P = null;//240P
	public static List<String> Itag360P = null;//360P
	public static List<String> Itag480P = null;//480P
	public static List<String> Itag720P = null;//720P
	public static List<String> Itag1080P = null;//1080P
	public static List<String> Itag1440P = null;//1440P
	public static List<String> Itag2160P = null;//2160P
	public static List<String> ItagAudio = null;//Only AudioItagS
	//所有清晰度使用的列表的map集合
	public static Map<Integer, List<String>> AllItags = null;
	//对应编号的编码描述集合
	public static Map<String, String> ItagCodecs = null;
	//对应编号的媒体属性描述
	public static Map<String, MediaOptions> MediaOptionsMap = null; 

	/**
	 * Runs once at class load, before any Find method can run; the three inner blocks fill
	 * AllItags, ItagCodecs and MediaOptionsMap in turn. The fields are not final, so the Find
	 * methods read whatever the fields hold when they are called.
	 */
	static
	{
		{
			// Itags are kept as strings and matched with equals, so callers must pass text such as
			// "17"; " 17" would not match.
			String [] itag_144p = {"17", "160", "278"};
			// Arrays.asList returns a fixed-size view, so add or remove on these lists throws
			// UnsupportedOperationException, while set writes through.
			Itag144P = Arrays.asList(itag_144p);
			String [] itag_240p = {"5", "36", "83", "133", "242", "92", "132"};
			Itag240P = Arrays.asList(itag_240p);
			// "34" and "101" are in this list but have no MediaOptionsMap entry, so FindItagSymbol
			// gives 3 for them while FindMediaOptions gives null.
			String [] itag_360p = {"18", "34", "43", "82", "100", "101", "134", "243", "93"};
			Itag360P = Arrays.asList(itag_360p);
			String [] itag_480p = {"35", "44", "135", "244", "94"};
			Itag480P = Arrays.asList(itag_480p);
			String [] itag_720p = {"22", "45", "84", "102", "136", "247", "298", "302", "95", "120"};
			Itag720P = Arrays.asList(itag_720p);
			String [] itag_1080p = {"37", "46", "85", "137", "248", "299", "303", "96"};
			Itag1080P = Arrays.asList(itag_1080p);
			String [] itag_1440p = {"264", "271", "308"};
			Itag1440P = Arrays.asList(itag_1440p);
			String [] itag_2160p = {"138", "266", "272", "313", "315"};
			Itag2160P = Arrays.asList(itag_2160p);
			// Audio-only itags are filed under code 21 rather than under a resolution level.
			String [] itag_audio = {"140", "141", "171", "249", "250", "251"};
			ItagAudio = Arrays.asList(itag_audio);
			// HashMap iteration has no fixed order. No itag appears in two lists, so
			// FindItagSymbol's answer does not depend on that order; putting an itag in a second
			// list would make the result depend on which list the scan reaches first.
			AllItags = new HashMap<Integer, List<String>>();
			AllItags.put(ITAG_SYMBOL_144P, Itag144P);
			AllItags.put(ITAG_SYMBOL_240P, Itag240P);
			AllItags.put(ITAG_SYMBOL_360P, Itag360P);
			AllItags.put(ITAG_SYMBOL_480P, Itag480P);
			AllItags.put(ITAG_SYMBOL_720P, Itag720P);
			AllItags.put(ITAG_SYMBOL_1080P, Itag1080P);
			AllItags.put(ITAG_SYMBOL_1440P, Itag1440P);
			AllItags.put(ITAG_SYMBOL_2160P, Itag2160P);
			AllItags.put(ITAG_SYMBOL_AUDIO, ItagAudio);
		}
		{
			// This map covers more itags than the resolution lists: "6", "13" and "38" have a
			// codec here, but FindItagSymbol returns 0 for them.
			ItagCodecs = new HashMap<String, String>();
			ItagCodecs.put("5", "Sorenson H.263");
			ItagCodecs.put("6", "Sorenson H.263");
			ItagCodecs.put("13", "MPEG-4 Visual");
			ItagCodecs.put("17", "MPEG-4 Visual");
			ItagCodecs.put("18", "H.264");
			ItagCodecs.put("22", "H.264");
			ItagCodecs.put("34", "H.264");
			ItagCodecs.put("35", "H.264");
			ItagCodecs.put("36", "MPEG-4 Visual");
			ItagCodecs.put("37", "H.264");
			ItagCodecs.put("38", "H.264");
			ItagCodecs.put("43", "VP8");
			ItagCodecs.put("44", "VP8");
			ItagCodecs.put("45", "VP8");
			ItagCodecs.put("46", "VP8");
			ItagCodecs.put("82", "H.264");
			ItagCodecs.put("83", "H.264");
			ItagCodecs.put("84", "H.264");
			ItagCodecs.put("85", "H.264");
			ItagCodecs.put("100", "VP8");
			ItagCodecs.put("101", "VP8");
			ItagCodecs.put("102", "VP8");
			ItagCodecs.put("133", "H.264");
			ItagCodecs.put("134", "H.264");
			ItagCodecs.put("135", "H.264");
			ItagCodecs.put("136", "H.264");
			ItagCodecs.put("137", "H.264");
			ItagCodecs.put("138", "H.264");
			ItagCodecs.put("160", "H.264");
			ItagCodecs.put("242", "VP9");
			ItagCodecs.put("243", "VP9");
			ItagCodecs.put("244", "VP9");
			ItagCodecs.put("247", "VP9");
			ItagCodecs.put("248", "VP9");
			ItagCodecs.put("264", "H.264");
			ItagCodecs.put("266", "H.264");
			ItagCodecs.put("271", "VP9");
			ItagCodecs.put("272", "VP9");
			ItagCodecs.put("278", "VP9");
			ItagCodecs.put("298", "H.264");
			ItagCodecs.put("299", "H.264");
			ItagCodecs.put("302", "VP9");
			ItagCodecs.put("303", "VP9");
			ItagCodecs.put("308", "VP9");
			ItagCodecs.put("313", "VP9");
			ItagCodecs.put("315", "VP9");
			ItagCodecs.put("92", "H.264");
			ItagCodecs.put("93", "H.264");
			ItagCodecs.put("94", "H.264");
			ItagCodecs.put("95", "H.264");
			ItagCodecs.put("96", "H.264");
			ItagCodecs.put("120", "H.264");
			// A known itag can map to "N/A", which FindCodec returns as is; an unknown itag gives
			// "" instead, so the two cases stay distinct.
			ItagCodecs.put("127", "N/A");
			ItagCodecs.put("128", "N/A");
			ItagCodecs.put("132", "H.264");
			ItagCodecs.put("151", "H.264");
			// Audio codec names share this map with video ones; whether an itag is audio-only
			// shows in has_video of its MediaOptionsMap entry.
			ItagCodecs.put("140", "AAC");
			ItagCodecs.put("141", "AAC");
			ItagCodecs.put("171", "Vorbis");
			ItagCodecs.put("249", "Opus");
			ItagCodecs.put("250", "Opus");
			ItagCodecs.put("251", "Opus");
		}
		{	//默认的媒体参数
			MediaOptionsMap = new HashMap<String, MediaOptions>();
			//视频与音频都有
			MediaOptionsMap.put("17", new MediaOptions("17", "3GP", true, "144p", "MPEG-4 Visual", "Simple", 0.05, 0.05, true, "AAC", 24.0));
			MediaOptionsMap.put("36", new MediaOptions("36", "3GP", true, "240p", "MPEG-4 Visual", "Simple", 0.175, 0.175, true, "AAC", 32.0));
			MediaOptionsMap.put("5", new MediaOptions("5", "FLV", true, "240p", "Sorenson H.263", "N/A", 0.25, 0.25, true, "MP3", 64.0));
			MediaOptionsMap.put("18", new MediaOptions("18", "MP4", true, "360p", "H.264", "Baseline", 0.5, 0.5, true, "AAC", 96.0));
			MediaOptionsMap.put("22", new MediaOptions("22", "MP4", true, "720p", "H.264", "High", 2.0, 3.0, true, "AAC", 192.0));
			MediaOptionsMap.put("43", new MediaOptions("43", "WebM", true, "360p", "VP8", "N/A", 0.5, 0.5, true, "Vorbis", 128.0));
			MediaOptionsMap.put("82", new MediaOptions("82", "MP4", true, "360p", "H.264", "3D", 0.5, 0.5, true, "AAC", 96.0));
			MediaOptionsMap.put("83", new MediaOptions("83", "MP4", true, "240p", "H.264", "3D", 0.5, 0.5, true, "AAC", 96.0));
			MediaOptionsMap.put("84", new MediaOptions("84", "MP4", true, "720p", "H.264", "3D", 2.0, 3.0, true, "AAC", 192.0));
			MediaOptionsMap.put("85", new MediaOptions("85", "MP4", true, "1080p", "H.264", "3D", 3.0, 4.0, true, "AAC", 192.0));
			// A has_video of true does not mean the bitrates are nonzero: "100" carries 0.0 in
			// both video bitrate fields.
			MediaOptionsMap.put("100", new MediaOptions("100", "WebM", true, "360p", "VP8", "3D", 0.0, 0.0, true, "Vorbis", 128.0));
			// From here through "315" the entries are video-only, with has_audio false, an empty
			// audio_encoding and audio_bitrate 0.0.
			MediaOptionsMap.put("160", new MediaOptions("160", "MP4", true, "144p 15 fps", "H.264", "Main", 0.1, 0.1, false, "", 0.0));
			MediaOptionsMap.put("133", new MediaOptions("133", "MP4", true, "240p", "H.264", "Main", 0.2, 0.3, false, "", 0.0));
			MediaOptionsMap.put("134", new MediaOptions("134", "MP4", true, "360p", "H.264", "Main", 0.3, 0.4, false, "", 0.0));
			MediaOptionsMap.put("135", new MediaOptions("135", "MP4", true, "480p", "H.264", "Main", 0.5, 1.0, false, "", 0.0));
			MediaOptionsMap.put("136", new MediaOptions("136", "MP4", true, "720p", "H.264", "Main", 1.0, 1.5, false, "", 0.0));
			// video_resolution is a free-text label such as "720p HFR" or "2160p-4320p", not a
			// bare height; the numeric grouping lives in the ITAG_SYMBOL_ lists.
			MediaOptionsMap.put("298", new MediaOptions("298", "MP4", true, "720p HFR", "H.264", "Main", 3.0, 3.5, false, "", 0.0));
			MediaOptionsMap.put("137", new MediaOptions("137", "MP4", true, "1080p", "H.264", "High", 2.5, 3.0, false, "", 0.0));
			MediaOptionsMap.put("299", new MediaOptions("299", "MP4", true, "1080p HFR", "H.264", "High", 5.5, 5.5, false, "", 0.0));
			MediaOptionsMap.put("264", new MediaOptions("264", "MP4", true, "1440p", "H.264", "High", 4.0, 4.5, false, "", 0.0));
			MediaOptionsMap.put("266", new MediaOptions("266", "MP4", true, "2160p-2304p", "H.264", "High", 12.5, 16.0, false, "", 0.0));
			MediaOptionsMap.put("138", new MediaOptions("138", "MP4", true, "2160p-4320p", "H.264", "High", 13.5, 25.0, false, "", 0.0));
			MediaOptionsMap.put("278", new MediaOptions("278", "WebM", true, "144p 15 fps", "VP9", "N/A", 0.08, 0.08, false, "", 0.0));
			MediaOptionsMap.put("242", new MediaOptions("242", "WebM", true, "240p", "VP9", "N/A", 0.1, 0.2, false, "", 0.0));
			MediaOptionsMap.put("243", new MediaOptions("243", "WebM", true, "360p", "VP9", "N/A", 0.25, 0.25, false, "", 0.0));
			MediaOptionsMap.put("244", new MediaOptions("244", "WebM", true, "480p", "VP9", "N/A", 0.5, 0.5, false, "", 0.0));
			MediaOptionsMap.put("247", new MediaOptions("247", "WebM", true, "720p", "VP9", "N/A", 0.7, 0.8, false, "", 0.0));
			MediaOptionsMap.put("248", new MediaOptions("248", "WebM", true, "1080p", "VP9", "N/A", 1.5, 1.5, false, "", 0.0));
			MediaOptionsMap.put("271", new MediaOptions("271", "WebM", true, "1440p", "VP9", "N/A", 9.0, 9.0, false, "", 0.0));
			MediaOptionsMap.put("313", new MediaOptions("313", "WebM", true, "2160p", "VP9", "N/A", 13.0, 15.0, false, "", 0.0));
			MediaOptionsMap.put("302", new MediaOptions("302", "WebM", true, "720p HFR", "VP9", "N/A", 2.5, 2.5, false, "", 0.0));
			MediaOptionsMap.put("303", new MediaOptions("303", "WebM", true, "1080p HFR", "VP9", "N/A", 5.0, 5.0, false, "", 0.0));
			MediaOptionsMap.put("308", new MediaOptions("308", "WebM", true, "1440p HFR", "VP9", "N/A", 10.0, 10.0, false, "", 0.0));
			MediaOptionsMap.put("315", new MediaOptions("315", "WebM", true, "2160p HFR", "VP9", "N/A", 20.0, 25.0, false, "", 0.0));
			//纯音频
			MediaOptionsMap.put("140", new MediaOptions("140", "M4A", false, "", "", "", 0.0, 0.0, true, "AAC", 128.0));
			MediaOptionsMap.put("141", new MediaOptions("141", "M4A", false, "", "", "", 0.0, 0.0, true, "AAC", 256.0));
			MediaOptionsMap.put("171", new MediaOptions("171", "WebM", false, "", "", "", 0.0, 0.0, true, "Vorbis", 128.0));
			MediaOptionsMap.put("249", new MediaOptions("249", "WebM", false, "", "", "", 0.0, 0.0, true, "Opus", 48.0));
			MediaOptionsMap.put("250", new MediaOptions("250", "WebM", false, "", "", "", 0.0, 0.0, true, "Opus", 64.0));
			MediaOptionsMap.put("251", new MediaOptions("251", "WebM", false, "", "", "", 0.0, 0.0, true, "Opus", 160.0));
			//有视频有音频
			MediaOptionsMap.put("151", new MediaOptions("151", "TS", true, "72p", "H.264", "Baseline", 0.05, 0.05, true, "AAC", 24.0));
			MediaOptionsMap.put("132", new MediaOptions("132", "TS", true, "240p", "H.264", "Baseline", 0.15, 0.2, true, "AAC", 48.0));
			MediaOptionsMap.put("92", new MediaOptions("92", "TS", true, "240p", "H.264", "Main", 0.15, 0.3, true, "AAC", 48.0));
			MediaOptionsMap.put("93", new MediaOptions("93", "TS", true, "360p", "H.264", "Main", 0.5, 1.0, true, "AAC", 128.0));
			MediaOptionsMap.put("94", new MediaOptions("94", "TS", true, "480p", "H.264", "Main", 0.8, 1.25, true, "AAC", 128.0));
			MediaOptionsMap.put("95", new MediaOptions("95", "TS", true, "720p", "H.264", "Main", 1.5, 3.0, true, "AAC", 256.0));
			MediaOptionsMap.put("96", new MediaOptions("96", "TS", true, "1080p", "H.264", "High", 2.5, 6.0, true, "AAC", 256.0));
			//纯音频
			MediaOptionsMap.put("127", new MediaOptions("127", "TS", false, "", "", "", 0.0, 0.0, true, "AAC", 96.0));
			MediaOptionsMap.put("128", new MediaOptions("128", "TS", false, "", "", "", 0.0, 0.0, true, "AAC", 96.0));
		}
	}
	//通过清晰度得到清晰度标志
	public static int FindItagSymbol(String itag)
	{
		// Starts at 0 so that an itag found in no list maps to ITAG_SYMBOL_OTHER; a null itag also
		// ends here, because item.equals(null) is false.
		int itag_symbol = ITAG_SYMBOL_OTHER;
		boolean finded = false;
		
		// Scans every list in turn; the flag breaks the outer loop after the first match, so
		// itag_symbol is assigned at most once.
		for(Map.Entry<Integer, List<String>> entry: AllItags.entrySet())
		{
			int key = entry.getKey();
			List<String> value = entry.getValue();
			for(int i=0;i<value.size();i++)
			{
				String item = value.get(i);
				if(item.equals(itag))
				{
					itag_symbol = key;
					finded = true;
					break;
				}
			}
			
			if(finded)
			{
				break;
			}
		}
		
		return itag_symbol;
	}
	
	//按照itag编号找到编码
	public static String FindCodec(String itag)
	{
		String codec = "";
		
		// Scans the entries instead of calling get. For a non-null itag the result matches get,
		// except that a missing key gives "" rather than null; a null itag matches nothing and
		// also gives "".
		for(Map.Entry<String, String> entry: ItagCodecs.entrySet())
		{
			String key = entry.getKey();
			String value = entry.getValue();
			if(key.equals(itag))
			{
				codec = value;
				break;
			}
		}
		
		return codec;
	}
	
	//按照itag编号找到媒体属性
	public static MediaOptions FindMediaOptions(String itag)
	{
		MediaOptions options = null;
		
		// Uses the same scan as FindCodec, but a missing or null itag returns null, so callers
		// must check before reading fields. The record returned is the one stored in the map, and
		// its fields are public and mutable, so writing to them changes what later calls return.
		for(Map.Entry<String, MediaOptions> entry: MediaOptionsMap.entrySet())
		{
			String key = entry.getKey();
			MediaOptions value = entry.getValue();
			if(key.equals(itag))
			{
				options = value;
				break;
			}
		}
		
		return options;
	}
}
