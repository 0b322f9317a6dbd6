/*
 * Controls a JavaScript object named player inside an Android WebView by loading javascript: URLs
 * built from method arguments. Commands such as play or set volume are fire-and-forget. Getters
 * instead ask the page to call back into a FunctionReturn bridge registered as PlayerFuncReturn,
 * then poll that bridge for up to two seconds. PlaybackQuality converts between quality names,
 * numeric codes and display labels, and PlayerFunction uses those names to look up frame sizes.
 * PlayerState and PlayerError give meaning to the integers the page reports, and PlayerEvent
 * declares the callbacks the page can make into Java.
 */
package com.quararex.dmplayer.sdktest;

import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.datatests.common.Logger;

public interface YoutubeJavascriptInterface {
	/**
	 * Frame size in pixels for a quality name; both fields stay 0 when the name is not recognised.
	 */
	public class PlayerVideoSize {
		public int Width = 0;
		public int Height = 0;
	}

	public class PlayerFunction {
		private static final String TAG = "PlayerFunction";
		private WebView mWebView;

		/**
		 * Single-slot mailbox shared by every getter. The getter clears it, the page's JavaScript
		 * writes one value and raises mHasReturn, and the Java side polls. Each getter clears the
		 * same slot, so only one getter call should be outstanding at a time.
		 */
		private class FunctionReturn {
			public static final String JSName = "PlayerFuncReturn";

			/**
			 * Volatile, and each Return method writes it after the value field, so a poller that
			 * sees true also sees the value. The WebView bridge calls the Return methods on a
			 * thread other than the getter's.
			 */
			public volatile boolean mHasReturn;
			public int mInt;
			public float mFloat;
			public double mDouble;
			public String mString;

			public FunctionReturn() {
				Clean();
			}

			/**
			 * Resets the flag and every value, so a getter that times out returns 0, 0.0 or the
			 * empty string rather than an earlier answer.
			 */
			public void Clean() {
				mHasReturn = false;
				mInt = 0;
				mFloat = 0f;
				mDouble = 0f;
				mString = "";
			}

			/**
			 * Checks every 10 ms until a Return method has fired or wait_ms has passed, and
			 * returns whether a value arrived. With wait_ms 2000 and no callback, it gives up
			 * after about 2000 ms and returns false.
			 */
			public boolean WaitReturn(long wait_ms) {
				long start_time = System.currentTimeMillis();

				while (mHasReturn == false) {
					long cur_time = System.currentTimeMillis();
					if ((cur_time - start_time) >= wait_ms) {
						break;
					}

					try {
						Thread.sleep(10);
					} catch (Exception e) {
					}
				}

				return mHasReturn;
			}

			/**
			 * Called from page JavaScript under the PlayerFuncReturn name. It stores the value
			 * before raising the flag.
			 */
			@JavascriptInterface
			public void ReturnInt(int ret) {
				mInt = ret;
				mHasReturn = true;
			}

			@JavascriptInterface
			public void ReturnFloat(float ret) {
				mFloat = ret;
				mHasReturn = true;
			}

			@JavascriptInterface
			public void ReturnDouble(double ret) {
				mDouble = ret;
				mHasReturn = true;
			}

			@JavascriptInterface
			public void ReturnString(String ret) {
				mString = ret;
				mHasReturn = true;
			}
		}

		private FunctionReturn mReturn = new FunctionReturn();

		/**
		 * Registers the return bridge at once. A WebView exposes an added interface only from the
		 * next page load, so this constructor should run before the player page is loaded.
		 */
		public PlayerFunction(WebView web_view) {
			mWebView = web_view;
			mWebView.addJavascriptInterface(mReturn, FunctionReturn.JSName);
		}

		/**
		 * Builds an object literal for player.loadVideoByUrl from the extracted video id. It also
		 * sets the page globals video_id and quality, then requests the suggested quality
		 * explicitly.
		 */
		public void LoadVideoByUrl(String url, float startSeconds, float endSeconds, String suggestedQuality) {
			String video_id = GetVideoId(url);
			String mediaContentUrl = "http://www.youtube.com/v/" + video_id + "?version=3";

			String arg = "{";
			arg += "'mediaContentUrl':'" + mediaContentUrl + "'";
			arg += ",'startSeconds':" + startSeconds;
			// The endSeconds key is sent only when the value is positive and later than
			// startSeconds. Start 10 with end 5, or any end of 0, omits the key.
			if (endSeconds > 0f && endSeconds > startSeconds) {
				arg += ",'endSeconds':" + endSeconds;
			}
			arg += ",'suggestedQuality':'" + suggestedQuality + "'";
			arg += "}";

			Logger.i(TAG, "LoadVideoByUrl. arg:" + arg);

			String load_url = "javascript: video_id='" + video_id + "';";
			load_url += " quality='" + suggestedQuality + "';";
			load_url += " player.loadVideoByUrl(" + arg + ");";
			load_url += " player.setPlaybackQuality('" + suggestedQuality + "');";
			Logger.i(TAG, load_url);
			mWebView.loadUrl(load_url);
		}

		private String GetVideoId(String url) {
			String video_id = "";

			Uri uri = Uri.parse(url);
			if (uri.getHost() != null && uri.getHost().contains("youtu.be")) {
				video_id = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
			} else {
				video_id = uri.getQueryParameter("v");
			}

			return video_id == null ? "" : video_id;
		}

		// Video functions
		public void PlayVideo() {
			String load_url = "javascript:player.playVideo();";
			mWebView.loadUrl(load_url);
		}

		public void PauseVideo() {
			String load_url = "javascript:player.pauseVideo();";
			mWebView.loadUrl(load_url);
		}

		public void StopVideo() {
			String load_url = "javascript:player.stopVideo();";
			mWebView.loadUrl(load_url);
		}

		public void SetVolume(int volume) {
			String load_url = "javascript:player.setVolume(" + volume + ");";
			mWebView.loadUrl(load_url);
		}

		public void SetSize(int width, int height) {
			String load_url = "javascript:player.setSize(" + width + ", " + height + ");";
			mWebView.loadUrl(load_url);
		}

		/**
		 * Every getter follows this pattern: clear the slot, ask the page to pass the player's
		 * answer to a Return method, then wait up to 2000 ms. The wait result is not checked, so a
		 * timeout returns the cleared 0 and looks the same as a real 0.
		 */
		public float GetVideoLoadedFraction() {
			mReturn.Clean();
			String load_url = "javascript:" + FunctionReturn.JSName + ".ReturnFloat(";
			load_url += "player.getVideoLoadedFraction());";
			mWebView.loadUrl(load_url);
			mReturn.WaitReturn(2000);
			return mReturn.mFloat;
		}

		// Playback status functions
		public int GetPlayerState() {
			mReturn.Clean();
			String load_url = "javascript:" + FunctionReturn.JSName + ".ReturnInt(";
			load_url += "player.getPlayerState());";
			mWebView.loadUrl(load_url);
			mReturn.WaitReturn(2000);
			return mReturn.mInt;
		}

		public double GetCurrentTime() {
			mReturn.Clean();
			String load_url = "javascript:" + FunctionReturn.JSName + ".ReturnDouble(";
			load_url += "player.getCurrentTime());";
			mWebView.loadUrl(load_url);
			mReturn.WaitReturn(2000);
			return mReturn.mDouble;
		}

		/**
		 * On timeout this returns the empty string left by Clean.
		 */
		public String GetPlaybackQuality() {
			mReturn.Clean();
			String load_url = "javascript:" + FunctionReturn.JSName + ".ReturnString(";
			load_url += "player.getPlaybackQuality());";
			mWebView.loadUrl(load_url);
			mReturn.WaitReturn(2000);
			return mReturn.mString;
		}

		/**
		 * Like LoadVideoByUrl, it updates the page's quality global before asking the player for
		 * the new quality.
		 */
		public void SetPlaybackQuality(String quality) {
			String load_url = "javascript:quality='" + quality + "'; ";
			load_url += "player.setPlaybackQuality('" + quality + "');";
			mWebView.loadUrl(load_url);
		}

		// Retrieving video information
		public double GetDuration() {
			mReturn.Clean();
			String load_url = "javascript:" + FunctionReturn.JSName + ".ReturnDouble(";
			load_url += "player.getDuration());";
			mWebView.loadUrl(load_url);
			mReturn.WaitReturn(2000);
			return mReturn.mDouble;
		}

		public String GetVideoUrl() {
			mReturn.Clean();
			String load_url = "javascript:" + FunctionReturn.JSName + ".ReturnString(";
			load_url += "player.getVideoUrl());";
			mWebView.loadUrl(load_url);
			mReturn.WaitReturn(2000);
			return mReturn.mString;
		}

		public String GetVideoEmbedCode() {
			mReturn.Clean();
			String load_url = "javascript:" + FunctionReturn.JSName + ".ReturnString(";
			load_url += "player.getVideoEmbedCode());";
			mWebView.loadUrl(load_url);
			mReturn.WaitReturn(2000);
			return mReturn.mString;
		}

		/**
		 * Maps a PlaybackQuality name to a fixed frame size; for example, medium gives 640x360.
		 * Null, empty, tiny, auto and any unrecognised name all give 0x0.
		 */
		public PlayerVideoSize GetVideoSizeByQuality(String quality) {
			PlayerVideoSize video_size = new PlayerVideoSize();

			if (quality == null || quality.isEmpty()) {
				return video_size;
			}

			if (quality.equals(PlaybackQuality.Small)) {
				video_size.Width = 320;
				video_size.Height = 240;
			} else if (quality.equals(PlaybackQuality.Medium)) {
				video_size.Width = 640;
				video_size.Height = 360;
			} else if (quality.equals(PlaybackQuality.Large)) {
				video_size.Width = 853;
				video_size.Height = 480;
			} else if (quality.equals(PlaybackQuality.HD720)) {
				video_size.Width = 1280;
				video_size.Height = 720;
			} else if (quality.equals(PlaybackQuality.HD1080)) {
				video_size.Width = 1920;
				video_size.Height = 1080;
			} else if (quality.equals(PlaybackQuality.HD1440)) {
				video_size.Width = 2560;
				video_size.Height = 1440;
			} else if (quality.equals(PlaybackQuality.HD2160)) {
				video_size.Width = 3840;
				video_size.Height = 2160;
			} else {
				video_size.Width = 0;
				video_size.Height = 0;
			}

			return video_size;
		}
	}

	/**
	 * Quality names as strings, with helpers. The codes from GetQualityCode run from 0 (tiny) to 7
	 * (hd2160) in ascending resolution.
	 */
	public class PlaybackQuality {
		public static final String Small = "small";
		public static final String Medium = "medium";
		public static final String Large = "large";
		public static final String HD720 = "hd720";
		public static final String HD1080 = "hd1080";
		public static final String HD1440 = "hd1440";
		public static final String HD2160 = "hd2160";
		public static final String Tiny = "tiny";
		public static final String Auto = "auto";

		/**
		 * Returns -1 for null, empty, auto or any unrecognised name, so callers can tell a missing
		 * code from tiny's 0.
		 */
		public static int GetQualityCode(String quality) {
			int quality_code = -1;

			if (quality == null || quality.isEmpty()) {
				return quality_code;
			}
			
			if (quality.equals(Tiny)) {
				quality_code = 0;
			}  else if (quality.equals(Small)) {
				quality_code = 1;
			} else if (quality.equals(Medium)) {
				quality_code = 2;
			} else if (quality.equals(Large)) {
				quality_code = 3;
			} else if (quality.equals(HD720)) {
				quality_code = 4;
			} else if (quality.equals(HD1080)) {
				quality_code = 5;
			} else if (quality.equals(HD1440)) {
				quality_code = 6;
			} else if (quality.equals(HD2160)) {
				quality_code = 7;
			}

			return quality_code;
		}

		/**
		 * Codes 1 to 7 give back the names GetQualityCode maps to them, and codes above 7 clamp to
		 * hd2160. DMPlayerUrlParser.QUALITY_LEVEL_AUTO gives auto, but it is tested only after 0
		 * to 7, so it takes effect only for a value outside that range. Any other value gives the
		 * empty string.
		 */
		public static String GetQualityName(int quality) {
			String quality_name = "";

			if (quality == 0) {
				quality_name = Small;
			} else if (quality == 1) {
				quality_name = Small;
			} else if (quality == 2) {
				quality_name = Medium;
			} else if (quality == 3) {
				quality_name = Large;
			} else if (quality == 4) {
				quality_name = HD720;
			} else if (quality == 5) {
				quality_name = HD1080;
			} else if (quality == 6) {
				quality_name = HD1440;
			} else if (quality == 7) {
				quality_name = HD2160;
			} else if (quality == DMPlayerUrlParser.QUALITY_LEVEL_AUTO) {
				quality_name = Auto;
			}
			else if (quality > 7) {
				quality_name = HD2160;
			}

			return quality_name;
		}

		/**
		 * Display label by code; for example, 4 gives 720P. Any code outside 0 to 7, including -1
		 * from GetQualityCode, gives Other.
		 */
		public static String GetQualityNickname(int quality) {
			String nickname = "Other";

			if (quality == 0) {
				nickname = "144P";
			} else if (quality == 1) {
				nickname = "240P";
			} else if (quality == 2) {
				nickname = "360P";
			} else if (quality == 3) {
				nickname = "480P";
			} else if (quality == 4) {
				nickname = "720P";
			} else if (quality == 5) {
				nickname = "1080P";
			} else if (quality == 6) {
				nickname = "1440P";
			} else if (quality == 7) {
				nickname = "2160P";
			} else {
				nickname = "Other";
			}

			return nickname;
		}
	}

	/**
	 * Integer states as returned by GetPlayerState and passed to onPlayerStateChange.
	 */
	public class PlayerState {
		public static final int UNSTARTED = -1;
		public static final int ENDED = 0;
		public static final int PLAYING = 1;
		public static final int PAUSED = 2;
		public static final int BUFFERING = 3;
		public static final int CUED = 5;
	}

	public class PlayerError {
		/**
		 * Maps onPlayerError codes to text. Codes 101 and 150 share one message, and any other
		 * code gives unknown.
		 */
		public static String GetErrorDesc(int error) {
			String desc = "unknown";
			
			if (error == 2) {
				desc = "The request contains an invalid parameter value.";
			}

			else if (error == 5) {
				desc = "The requested content cannot be played in an HTML5 player or "
						+ "another error related to the HTML5 player has occurred.";
			}

			else if (error == 100) {
				desc = "The video requested was not found.";
			}

			else if (error == 101) {
				desc = "The owner of the requested video does not allow it to be "
						+ "played in embedded players.";
			}

			else if (error == 150) {
				desc = "The owner of the requested video does not allow it to "
						+ "be played in embedded players.";
			}

			return desc;
		}
	}
	
	/**
	 * Callbacks the page's JavaScript can invoke once a subclass instance is added to the WebView
	 * with addJavascriptInterface. They run on the WebView's bridge thread, not the UI thread, so
	 * implementations must move UI work themselves.
	 */
	public abstract class PlayerEvent {
		public static final String JSName = "PlayerEventFunc";
		
		@JavascriptInterface
		public abstract void onPlayerReady();

		@JavascriptInterface
		public abstract void onPlayerStateChange(int player_state);

		@JavascriptInterface
		public abstract void onPlayerPlaybackQualityChange(String player_quality);

		@JavascriptInterface
		public abstract void onPlayerError(int error_code);

		@JavascriptInterface
		public abstract void onCustomPlayerPlayStart();
	}



}
