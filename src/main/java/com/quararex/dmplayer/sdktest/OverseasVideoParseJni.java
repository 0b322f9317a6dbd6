/*
 * Java bindings for a native URL parser for overseas sites: init returns an int handle, which
 * process, stop and uinit then take. Failures to load either library are only logged, so a later
 * native call would throw UnsatisfiedLinkError.
 */
package com.quararex.dmplayer.sdktest;

import com.datatests.common.Logger;

public class OverseasVideoParseJni {

	private static String TAG = "OverseasVideoParseJni";

	static{
		try{
			System.loadLibrary("UrlParseOverseas");
			System.loadLibrary("overseasvideoparsejni");
		}catch ( UnsatisfiedLinkError ule ){
			Logger.e(TAG, "Can't load overseasvideoparse library: " + ule);
		}catch (SecurityException se ){
			Logger.e(TAG, "Encountered a security issue when loading overseasvideoparse library: " + se );
		}
	}

	public native int  	url_parse_overseas_init(String str_language);
	public native void 	url_parse_overseas_uinit(int handle);
	public native String 	url_parse_overseas_process(int handle, String url, String user_agent, int format, int timeout_s);
	public native void 	url_parse_overseas_stop(int handle, boolean stop);

}
