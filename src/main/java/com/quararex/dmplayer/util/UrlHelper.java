/*
 * Wraps java.net.URL parsing so that callers can test for success and read the host and path
 * without handling exceptions. Parse records either the parsed URL or the exception that was
 * thrown.
 */
package com.quararex.dmplayer.util;

import com.datatests.common.StrUtil;

import java.net.URL;

public class UrlHelper {
	private static final String TAG="UrlHelper";
	private URL mUrl=null;
	private boolean mSuccess=false;
	private Exception mException=null;
	private UrlHelper(){
		
	}
	/**
	 * A null or empty input returns a helper with mSuccess false and no stored exception. A parse
	 * failure keeps the exception for Exception().
	 */
	public static UrlHelper Parse(String url)
	{
		UrlHelper url_util=new UrlHelper();
		if(StrUtil.isNullOrEmpty(url)){
			return  url_util;
		}
		try{
			url_util.mUrl=new URL(url);
			url_util.mSuccess=true;
		}
		catch(Exception e)
		{
			url_util.mException=e;
			url_util.mSuccess=false;
		}
		return url_util;
	}
	/**
	 * Returns true only when java.net.URL accepts the text; a null or an unknown protocol throws,
	 * and the result is false.
	 */
	public static boolean isUrl(String url)
	{
		boolean is_url=false;
		try{
			new URL(url);
			is_url=true;
		}
		catch(Exception e)
		{
			is_url=false;
		}
		return is_url;
	}
	public boolean isSuccess()
	{
		return mSuccess;
	}
	public Exception Exception()
	{
		return mException;
	}
	/**
	 * Returns "" when no URL was parsed, so callers never receive null here.
	 */
	public String getHost()
	{
		if(mUrl==null)
		{
			return "";
		}
		return mUrl.getHost();
	}
	public String getPath()
	{
		if(mUrl==null)
		{
			return "";
		}
		return mUrl.getPath();
	}
}
