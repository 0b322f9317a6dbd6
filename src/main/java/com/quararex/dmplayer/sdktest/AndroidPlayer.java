/*
 * StartTest resets per-test state and starts a worker thread that resolves hosts and pings the
 * server before it asks for START_TEST. The handler then builds a MediaPlayer and prepares it
 * asynchronously. onPrepared starts playback, and onInfo turns later buffering pairs into
 * rebuffering events. onCompletion or onError reports the outcome and asks for STOP_TEST, which
 * releases the player. mMetaInfo is written by the worker and read by the handler,
 * ProcessSendGetCmd and ProcessKpiReport, and the last of these turns the measurements into vMOS
 * scores.
 */
package com.quararex.dmplayer.sdktest;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.datatests.common.HttpUtil;
import com.datatests.common.IpSearcher;
import com.datatests.common.IpUtil;
import com.datatests.common.Logger;
import com.quararex.dmplayer.util.UrlHelper;
import com.huawei.mlab.VideoFullInfo;
import com.huawei.mlab.vMOS;
import com.huawei.mlab.vMOSDefine;

import java.net.URL;

/**
 * Runs one playback test with the system MediaPlayer and reports each phase to PlayerBase. A
 * background thread parses the URL first, and playback starts only when ProcessHandleMessage
 * receives START_TEST.
 */
public class AndroidPlayer extends PlayerBase
    implements
        SurfaceHolder.Callback,
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener
{
    private static final String TAG = "AndroidPlayer";
    
    private SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;
    private MediaPlayer mMediaPlayer;
   
    private DMPlayerUrlParser mUrlParser;
    /**
     * Set by the worker thread and cleared at the start of each parse; its first URL is the one
     * played and reported.
     */
    private DMPlayerUrlParser.MetaInfo_t mMetaInfo;
    
    private RequestMetaInfoThread mRequestMetaInfoThread;
    private boolean mShowVideo = true;
    private boolean mShowVoice = true;
    /**
     * True until the first BUFFERING_END of a test, so the initial buffering is not counted as a
     * rebuffer; Reset sets it back for each test.
     */
    private boolean mFirstBuffering;
    
    private String mHlsUrlSubDest;
    
    public AndroidPlayer(SurfaceView surface, 
                         boolean show_video,
                         boolean show_voice,
                         DMPlayerAPI.EventListener event_listener, int event_uid, Context ctx){
        
        super(ctx, event_listener, event_uid);
        
        mSurfaceView = surface;
        mShowVideo = show_video;
        mShowVoice = show_voice;
        
        // Without a surface, video is forced off and mSurfaceHolder stays null. The START_TEST
        // handler only touches the holder when mShowVideo is true.
        if(mSurfaceView == null){
            mShowVideo = false;
        }else{
            mSurfaceHolder = mSurfaceView.getHolder();
        }
        
        mMediaPlayer = null;
        mUrlParser = new DMPlayerUrlParser(ctx);
        mMetaInfo = null;        
        mRequestMetaInfoThread = null;
        
        if(mSurfaceHolder != null){
            // The surface callbacks only log; the holder is handed to the player at START_TEST or
            // in showVideo.
            mSurfaceHolder.addCallback(this);
            mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        
        Reset();
    }
    
    private void Reset(){
        mFirstBuffering = true;
        mHlsUrlSubDest = "";
    }
    
    public void StartTest(DMPlayerAPI.StartTestInfo start_info){
        
        super.StartTest(start_info);
        
        Logger.i(TAG, "StartTest");
        try{
            // When mMediaPlayer is null (before the first START_TEST or after STOP_TEST), this
            // call throws and the empty catch lets the test go on; only a player that is playing
            // ends this start early.
            if(mMediaPlayer.isPlaying()){
                return;
            }
        }catch(Exception e){
        }
        
        Reset();
        
        ProcessInited();
        // Returns at once; playback begins later, from the worker thread's RequestStartTest.
        StartRequestMetaInfoThread();
    }
    
    public void StopTest(){
        Logger.i(TAG, "StopTest");
        // A second stop returns here. Otherwise the worker thread is joined first, so this call
        // blocks until its parsing, lookups and pings have ended.
        if(mPlayerContext.mStateTestStop == true){
            return;
        }
        StopRequestMetaInfoThread();
        super.StopTest();
    }
    
    public void surfaceCreated(SurfaceHolder holder) {
        Logger.i(TAG, "surfaceCreated");
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Logger.i(TAG, "surfaceChanged");
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        Logger.i(TAG, "surfaceDestroyed");
    }
    
    public void onBufferingUpdate(MediaPlayer mp, int percent) {        
    }

    public boolean onInfo(MediaPlayer mp, int what, int extra) {        
        // Example: START, END, START, END gives no report for the first pair, which only clears
        // mFirstBuffering, then ReBufferingBegin and ReBufferingEnd for the second pair.
        if(what == MediaPlayer.MEDIA_INFO_BUFFERING_START){
            Logger.i(TAG, "Buffering start");
            if(!mFirstBuffering){
                ProcessReBufferingBegin();
            }
        }else if(what == MediaPlayer.MEDIA_INFO_BUFFERING_END){
            Logger.i(TAG, "Buffering end");
            if(mFirstBuffering){
                mFirstBuffering = false;
            }else{
                ProcessReBufferingEnd();
            }
        }       
        return false;     
    }

    public void onPrepared(MediaPlayer mp) {
        Logger.i(TAG, "onPrepared");

        int videoWidth = mMediaPlayer.getVideoWidth();        
        int videoHeight = mMediaPlayer.getVideoHeight();
        Logger.i(TAG, "video size:" + videoWidth + "x" + videoHeight);
        
        // start() is called whatever the size: an audio-only stream, or one whose size is not
        // known yet, reports 0x0.
        mp.start();
    }        

    public void onCompletion(MediaPlayer mp) {
        Logger.i(TAG, "onCompletion");
        // Completion before reproduction started counts as a failure with the unknown reason;
        // after it, both receive and play are reported finished.
        if(mPlayerContext.mStateReproductionStart == false){
            ProcessReasonalFailed(DMPlayerDefine.DROP_REASON_UNKNOWN, DMPlayerDefine.DROP_REASON_UNKNOWN_DESC);
        }else{
            ProcessReceiveFinish(new DMPlayerAPI.RecvFinishInfo());
            ProcessPlayFinish();
        }
        RequestStopTest();
    }
    
    public boolean onError(MediaPlayer mp, int what, int extra) {        
        String err_msg = "";
        
        // A code that matches none of these branches leaves err_msg empty, though the code itself
        // is still logged.
        if (what == MediaPlayer.MEDIA_ERROR_IO) {//-1004                               
            err_msg = "MEDIA_ERROR_IO";
        }else if(what == MediaPlayer.MEDIA_ERROR_MALFORMED){//-1007                    
            err_msg = "MEDIA_ERROR_MALFORMED";
        }else if(what == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK){//200                    
            err_msg = "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK";
        }else if(what == MediaPlayer.MEDIA_ERROR_TIMED_OUT){//-110                    
            err_msg = "MEDIA_ERROR_TIMED_OUT";
        }else if(what == MediaPlayer.MEDIA_ERROR_UNKNOWN){//1                    
            err_msg = "MEDIA_ERROR_UNKNOWN";
        }else if(what == MediaPlayer.MEDIA_ERROR_UNSUPPORTED){//-1010         
            err_msg = "MEDIA_ERROR_UNSUPPORTED";
        }
        
        Logger.i(TAG, "onError what:" + what + " extra:" + extra + " err_msg:" + err_msg);        
                
        if(mPlayerContext.mStateReproductionStart == false){
            ProcessReasonalFailed(DMPlayerDefine.DROP_REASON_UNKNOWN, err_msg);
        }else{
            ProcessReceiveDrop(DMPlayerDefine.DROP_RCU_UNKNOWN, err_msg);
        }
        RequestStopTest();
        // Returning false tells MediaPlayer the error was not handled, so MediaPlayer then also
        // calls onCompletion.
        return false;
    }
    
    private void StartRequestMetaInfoThread(){
        // Joins any earlier worker first, so at most one parse runs per player.
        StopRequestMetaInfoThread();
        mRequestMetaInfoThread = new RequestMetaInfoThread();
        mRequestMetaInfoThread.start();
    }
    
    private void StopRequestMetaInfoThread(){
        if(mRequestMetaInfoThread != null){
            try{
                // Waits without a time limit; if the join is interrupted, the error is logged and
                // the reference is dropped anyway.
                mRequestMetaInfoThread.join();
            }catch(Exception e){
                Log.e(TAG, "mRequestMetaInfoThread stop failed. msg:" + e.getMessage());
            }
            mRequestMetaInfoThread = null;
        }
    }
    
    /**
     * Runs off the caller's thread and writes mMetaInfo, mUrlDest, mUrlDestIp, mServerIp and
     * mServerRegion before RequestStartTest, so START_TEST finds them set; a failed parse asks for
     * a stop instead.
     */
    private class RequestMetaInfoThread extends Thread{
        public void run(){
            // Cleared first so a failed parse cannot leave the previous test's URLs in place.
            mMetaInfo = null;            
            
            Logger.i(TAG, "ParseUrlStart...");
            ProcessUrlParseStart(true);
            
            mUrlParser.Parse(mConfig.url, mConfig.media_quality, 20000, mConfig.stream_type);
            mMetaInfo = mUrlParser.GetMetaInfo();
            // A null result and a result with no URLs are both treated as a parse failure.
            if(mMetaInfo == null || mMetaInfo.UrlCount <= 0){
                Logger.i(TAG, "ParseUrlFailed");
                ProcessUrlParseFailed(DMPlayerDefine.DROP_REASON_URLPARSE, DMPlayerDefine.DROP_REASON_URLPARSE_DESC);
                RequestStopTest();
            }else{
                Logger.i(TAG, "ParseUrlSuccess");
                ProcessUrlParseSuccess(true);
                mMeasurement.InitVSNR(mMetaInfo.MetaData.TotalDataRate);
                
                String url = mMetaInfo.Urls.get(0);
                mUrlDest = GetUrlDestination(url);
                mUrlDestIp = IpUtil.GetIpByName(mUrlDest);
                Logger.i(TAG, "url_dest:" + mUrlDest + " url_dest_ip:" + mUrlDestIp);
                
                // mServerIp and mServerRegion come from the host found by GetHlsUrlSubDestination,
                // which for an m3u8 playlist is the host of its first absolute entry.
                mHlsUrlSubDest = GetHlsUrlSubDestination(url);
                mServerIp = IpUtil.GetIpByName(mHlsUrlSubDest);
                Logger.i(TAG, "hls_url_sub_dest:" + mHlsUrlSubDest + " server_ip:" + mServerIp);
                mServerRegion = IpSearcher.Search(mServerIp).desc;
                
                mMeasurement.PingAll(mServerIp);
                                
                // Reached only on success and after the pings, so playback waits for every lookup.
                RequestStartTest();
            }
        }
    }
    
    protected void ProcessSendGetCmd(DMPlayerAPI.send_get_info send_get_info){
        
        // Depends on mMetaInfo from a successful parse; the first URL is sent with website_type 0.
        send_get_info.url = mMetaInfo.Urls.get(0);
        send_get_info.website_type  = 0;
        
        super.ProcessSendGetCmd(send_get_info);
    }
    
    /**
     * Fills the report from the measurements and the player, then feeds a one-item VideoFullInfo
     * array to vMOS and stores its four scores before the base report runs.
     */
    protected void ProcessKpiReport(DMPlayerAPI.KpiInfo info){
        mMeasurement.GetKPIsInfo(info);
        GetReproductionInfo(info);
        info.video_server_ip = mServerIp;
        info.video_server_loc = mServerRegion;
        
        Rect screen_size = getScreenRectSize();
        info.ScreenWidth = screen_size.width();
        info.ScreenHeight = screen_size.height();
        info.InitBuffMaxRate = mInitBuffMaxRate;
        // The whole-test peak is never below the initial-buffering peak.
        info.WholePhaseMaxRate = Math.max(mInitBuffMaxRate, mMeasurement.GetMaxRecvSpeed());
        
        if(mMetaInfo != null){
            info.video_size = mMetaInfo.MetaData.TotalSize;
        }
        
        double StallingRatio = 0;
        // Example: ReBufferDuration 1500 over PlayDuration 30000 gives 0.05; a play duration of
        // zero or less gives 0 instead of dividing by it.
        if(info.PlayDuration <= 0){
            StallingRatio = 0;
        }else{
            StallingRatio = (double)info.ReBufferDuration/info.PlayDuration;
        }
        
        VideoFullInfo[] video_full_info_array = new VideoFullInfo[1];
        video_full_info_array[0] = new VideoFullInfo();        
        
        // Adds eight RTTs to the initial latency before dividing by 1000; for example, latency
        // 1200 and RTT 50 give (1200 + 400) / 1000 = 1.6.
        video_full_info_array[0].setInitialBufferTime((info.InitBuffLatency + info.RTT * 8)/1000.0);
        video_full_info_array[0].setStallingRatio(StallingRatio);
        video_full_info_array[0].setVideoPlayDuration(info.PlayDuration/1000.0);        
        video_full_info_array[0].setVideoCode(vMOSDefine.VCODEC_H264);        
        // GetReproductionInfo set total_bitrate as TotalDataRate times 1000 cast to int, so this
        // undoes it: 850.5 becomes 850500 and then 850.5 again. A result of zero or less falls
        // back to 200.0.
        double bitrate = ((float)info.total_bitrate)/1000.0F;    
        
        if(bitrate <= 0.0){
            bitrate = 200.0;
            Logger.i(TAG, "Don't have bitrate. use default:" + bitrate);
        }
        video_full_info_array[0].setVideoBitrate(bitrate);
        
        // Reads mMediaPlayer directly, so the report needs a live player. Heights map as follows:
        // 288-432 to 360P, 433-532 to 480P, 533-720 to 720P, 721-1439 to 1080P, exactly 1440 to 2K
        // and exactly 2160 to 4K. Any other height, such as 0 or 1600, falls back to 360P.
        int height = mMediaPlayer.getVideoHeight();
        int video_resolution = vMOSDefine.VRESOLUTION_360P;
        if( height >= 288 && height <= 432){
            video_resolution = vMOSDefine.VRESOLUTION_360P;
        }else if(height >= 433 && height <= 532){
            video_resolution = vMOSDefine.VRESOLUTION_480P;
        }else if(height >= 533 && height <= 720){
            video_resolution = vMOSDefine.VRESOLUTION_720P;
        }else if(height >= 721 && height <= 1439){
            video_resolution = vMOSDefine.VRESOLUTION_1080P;
        }else if(height == 1440){
            video_resolution = vMOSDefine.VRESOLUTION_2K;
        }else if(height == 2160){
            video_resolution = vMOSDefine.VRESOLUTION_4K;
        }else{
            video_resolution = vMOSDefine.VRESOLUTION_360P;
        }
        
        video_full_info_array[0].setVideoResolution(video_resolution);        
        // The profile is chosen from the same height: main below 720 and high at 720 and above, so
        // a height of 0 gets main.
        if(height < 720){
            video_full_info_array[0].setVideoCodeProfile(vMOSDefine.PROFILE_MAIN);
        }else{
            video_full_info_array[0].setVideoCodeProfile(vMOSDefine.PROFILE_HIGH);
        }
        
        Logger.i(TAG, "vMOS Params-> \n         " 
                + "initialBufferTime:"+ video_full_info_array[0].getInitialBufferTime() + " "
                + "stallingRatio:" + video_full_info_array[0].getStallingRatio() + " "
                + "videoPlayDuration:" + video_full_info_array[0].getVideoPlayDuration() + " "
                + "videoBitrate:" + video_full_info_array[0].getVideoBitrate() + " "
                + "videoResolution:" + video_full_info_array[0].getVideoResolution() + " "
                + "videoCode:" + video_full_info_array[0].getVideoCode() + " "
                + "videoCodeProfile:" + video_full_info_array[0].getVideoCodeProfile());
        
        
        // The one-element array is passed with count 1, and the four result slots are copied as
        // the overall vMOS, quality, stalling and loading scores.
        double[] ret_mos = new vMOS().mCalcVMOSValue_Full(video_full_info_array, 1);        
        info.Mobile_vMos = (float)ret_mos[0];
        info.Quality_Score = (float)ret_mos[1];
        info.Stalling_Score = (float)ret_mos[2];
        info.Loading_Score = (float)ret_mos[3];        
        
        PrintKpiInfo(info);
        super.ProcessKpiReport(info);
        
    }
    
    /**
     * Duration and size come from the live player, while codecs and frame rate are left empty and
     * zero. The metadata fields are set only after a successful parse; otherwise they keep
     * whatever info already held.
     */
    private void GetReproductionInfo(DMPlayerAPI.KpiInfo info){
        
        info.duration_ms = mMediaPlayer.getDuration();
        info.video_width = mMediaPlayer.getVideoWidth();
        info.video_height = mMediaPlayer.getVideoHeight();        
        
        info.video_codec = "";
        info.audio_codec = "";
        info.video_fps = 0;
        
        if(mMetaInfo != null){
            info.total_bitrate = (int)(mMetaInfo.MetaData.TotalDataRate * 1000.0);            
            info.media_quality = mMetaInfo.Quality;
            info.video_title = mMetaInfo.Title;
            info.url = mMetaInfo.Urls.get(0);
        }
    }
    
    private String GetHlsUrlSubDestination(String url){
        String dest = url;
        UrlHelper url_util = UrlHelper.Parse(url);
        if(url_util.isSuccess() == false){
            return dest;
        }
        
        dest = url_util.getHost();
        
        if(url_util.getPath().endsWith("m3u8")){
            HttpUtil.HttpResult http_result = HttpUtil.executeHttpGet(url, null, 10*1000);
            if(http_result.has_exception){
                Logger.e(TAG, "Request url failed. url:" + url);
                return dest;
            }
            
            // Splits on LF, CRLF or CR, so playlists with any line ending give the same lines.
            String[] result_array = http_result.reply.split("\n|\r\n|\r");
            URL tmp_url_t = null;
            for(int i = 0; i < result_array.length; i++){
               if(result_array[i].startsWith("http://") || result_array[i].startsWith("https://")){
                   try{
                       // break is reached only when the URL parses; a malformed absolute line is
                       // skipped and the search goes on.
                       tmp_url_t = new URL(result_array[i]);
                       break;
                   }catch(Exception e){                       
                   }
               }
            }
            
            if(tmp_url_t != null){
                dest =  tmp_url_t.getHost();
            }
        }
        
        return dest;
    }
    
    /**
     * Stores the flag even without a player, and START_TEST applies it to the next player it
     * builds.
     */
    public void showVideo(boolean show){
        mShowVideo = show;
        if(mMediaPlayer != null){
            if(!mShowVideo){
                mMediaPlayer.setDisplay(null);
            }else{
                mMediaPlayer.setDisplay(mSurfaceHolder);
            }
        }
    }
    
    /**
     * Sets both channels to half volume or mutes them. START_TEST calls this right after
     * prepareAsync, because the player is created muted.
     */
    public void showVoice(boolean show){
        mShowVoice = show;
        if(mMediaPlayer != null){
            if(mShowVoice){
                Logger.i(TAG, "Set show voice.");
                mMediaPlayer.setVolume(0.5f, 0.5f);
            }else{
                Logger.i(TAG, "Set no voice.");
                mMediaPlayer.setVolume(0, 0);
            }
        }
    }
    
    /**
     * START_TEST builds and prepares the player; STOP_TEST tears it down. Any message is reported
     * as handled.
     */
    protected boolean ProcessHandleMessage(Message msg){
        switch(msg.what){
        case DMPlayerDefine.START_TEST:
            Logger.i(TAG, "START_TEST");
            
            if(mShowVideo){
                mSurfaceHolder.setFormat(PixelFormat.RGBA_8888);
            }
            
            // A new player is built for each START_TEST and plays the first URL of the worker's
            // mMetaInfo.
            mMediaPlayer = new MediaPlayer();
            
            String url = mMetaInfo.Urls.get(0);             
            Logger.i(TAG, url);

            if(!mShowVideo){
                mMediaPlayer.setDisplay(null);
            }else{
                mMediaPlayer.setDisplay(mSurfaceHolder);
            }
            
            mMediaPlayer.setVolume(0.0f, 0.0f);//先无声音播放
            
            mMediaPlayer.setOnBufferingUpdateListener(this);
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnInfoListener(this);
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            
            //设置系统播放器最大缓冲大小
            if(mMetaInfo.MetaData.TotalDataRate > 0.0){
                // Example: TotalDataRate 800 with prebuffer_time_ms 4000 gives 800 × 4000 / 8 =
                // 400000; a rate of zero or less keeps the earlier mBufferSize.
                mBufferSize = (long)((mMetaInfo.MetaData.TotalDataRate * mConfig.prebuffer_time_ms)/8.0);
            }
            Logger.i(TAG, "setBufferSize:" + mBufferSize);
            
            // DNS start is reported for mUrlDest, and receive measurement begins before the data
            // source is opened.
            DMPlayerAPI.dnsstart_info dnsstart_info = new DMPlayerAPI.dnsstart_info();
            dnsstart_info.host = mUrlDest;
            ProcessDNSStart(dnsstart_info, true);
            mMeasurement.InitRecv();
            
            StartOperateThread();
            
            Logger.i(TAG, "prepareAsync...");
            try{
                // An exception from any of these calls is reported as a failure with its text and
                // a stop is requested, so onPrepared does not follow.
                mMediaPlayer.reset();                       
                mMediaPlayer.setDataSource(url); 
                mMediaPlayer.prepareAsync(); 
                showVoice(mShowVoice);                
                Logger.i(TAG, "prepareAsync ok");
            }catch(Exception e){
                Logger.e(TAG, "media player err:" + e);
                ProcessReasonalFailed(DMPlayerDefine.DROP_REASON_UNKNOWN, e.toString());
                RequestStopTest();
            }
            break;            
            
        case DMPlayerDefine.STOP_TEST:
            Logger.i(TAG, "STOP_TEST");
            if(mMediaPlayer != null){                
                // stop() throws while the player is still preparing or in its error state; it is
                // released all the same.
                try{
                    mMediaPlayer.stop();
                }catch(IllegalStateException e){
                    Logger.e(TAG, "media player stop err:" + e);
                }
                // Released and nulled whether or not stop succeeded, so StartTest's isPlaying
                // check then treats the test as stopped.
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
            StopOperateThread();
            ProcessQuit();
            break;
            
        default:
            break;            
        }
        
        return true;
    }
}
