/*
 * Holds the parameters of one playback test in a single lazily built instance. SetParams copies
 * them from a StartTestInfo and replaces an unknown stream type. Four timing and player fields are
 * never copied and keep their initial values. Print writes both groups to the log.
 */
package com.quararex.dmplayer.sdktest;

import com.datatests.common.Logger;

public class Config {
    public static String TAG = "Config";
    
    public boolean ps_call = false;
    public String url = "";
    public int media_quality = 0;
    public int playtime_ms = 0;
    public int media_play_time_ms = 0;
    public int media_play_percent = 0;
    public boolean use_media_play_percent = false;
    public int buffering_time_ms = 0;
    public int buffering_percent = 0;
    public boolean use_buffering_percent = false;
    public int buffering_counts = 0;
    /**
     * These defaults apply only until SetParams copies over them.
     */
    public int buffer_max_time_ms = 60*1000;
    public int prebuffer_time_ms = 4000;
    public int rebuffer_time_ms = 4000;
    public int stream_type = DMPlayerUrlParser.STREAM_TYPE_HPD;
    
    /**
     * SetParams does not touch these four, so they keep these values unless they are set directly.
     */
    public int init_timeout_ms = 45000;
    public int prebuffer_timeout_ms = 15000;    
    public boolean just_first_file = true;
    public boolean use_cache_player = true;
        
    private static Config mConfig = null;
    
    /**
     * The private constructor makes this the only way to get a Config, and every caller shares the
     * first object built.
     */
    public static Config Instance(){
        if(mConfig == null){
            mConfig = new Config();
        }
        return mConfig;
    }
    
    private Config(){        
    }
    
    /**
     * Copies each value as given, with no range checks, and a later call overwrites the whole set;
     * only stream_type is checked.
     */
    public void SetParams(DMPlayerAPI.StartTestInfo start_info){
        ps_call = start_info.ps_call;
        url = start_info.url;
        media_quality = start_info.media_quality;
        playtime_ms = start_info.playtime_ms;
        media_play_time_ms = start_info.media_play_time_ms;
        media_play_percent = start_info.media_play_percent;
        use_media_play_percent = start_info.use_media_play_percent;
        buffering_time_ms = start_info.buffering_time_ms;
        buffering_percent = start_info.buffering_percent;
        use_buffering_percent = start_info.use_buffering_percent;
        buffering_counts = start_info.buffering_counts;
        buffer_max_time_ms = start_info.buffer_max_time_ms;
        prebuffer_time_ms = start_info.prebuffer_time_ms;
        rebuffer_time_ms = start_info.rebuffer_time_ms;
        stream_type = start_info.stream_type;
        
        // Any value other than HPD or HLS is logged and replaced by HPD, so later code sees only
        // those two.
        if(stream_type != DMPlayerUrlParser.STREAM_TYPE_HPD &&
                stream_type != DMPlayerUrlParser.STREAM_TYPE_HLS){
            Logger.i(TAG, "stream_type is wrang. cann't equal " + start_info.stream_type + ". use default 1(hpd).");   
            stream_type = DMPlayerUrlParser.STREAM_TYPE_HPD;
        }
    }
    
    /**
     * Writes two log entries: the copied start parameters first, then the fields SetParams leaves
     * alone.
     */
    public void Print(){
        Logger.i(TAG, "Start info-> \r\n "
                + "ps_call:" + ps_call + "\r\n "
                + "url:" + url + "\r\n "
                + "media_quality:" + media_quality + "\r\n "
                + "playtime_ms:" + playtime_ms + "\r\n "
                + "media_play_time_ms:" + media_play_time_ms + "\r\n "
                + "media_play_percent:" + media_play_percent + "\r\n "
                + "use_media_play_percent:" + use_media_play_percent + "\r\n "
                + "buffering_time_ms:" + buffering_time_ms + "\r\n "
                + "buffering_percent:" + buffering_percent + "\r\n "
                + "use_buffering_percent:" + use_buffering_percent + "\r\n "
                + "buffering_counts:" + buffering_counts + "\r\n "
                + "buffer_max_time_ms:" + buffer_max_time_ms + "\r\n "
                + "prebuffer_time_ms:" + prebuffer_time_ms + "\r\n "
                + "rebuffer_time_ms:" + rebuffer_time_ms + "\r\n "
                + "stream_type:" + stream_type);        
        Logger.i(TAG, "Other info->\r\n "
                + "init_timeout_ms:" + init_timeout_ms + "\r\n "
                + "prebuffer_timeout_ms:" + prebuffer_timeout_ms + "\r\n "
                + "just_first_file:" + just_first_file + "\r\n "
                + "use_cache_player:" + use_cache_player);
    }
}
