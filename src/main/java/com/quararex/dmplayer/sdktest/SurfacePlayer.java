/*
 * Runs one playback measurement on a Vitamio VideoView. StartTest resets per-run state and starts
 * a worker thread that parses the configured URL, resolves the destination and server IPs, pings
 * the server and then calls RequestStartTest. The START_TEST branch of ProcessHandleMessage sizes
 * the buffer from the parsed data rate, reports DNS start and gives the first parsed URL to the
 * view. STOP_TEST stops playback and drops the player. Player callbacks turn buffering, completion
 * and error events into base-class report calls, and ProcessKpiReport fills a KPI record from the
 * measurement, the view and the parsed metadata, then adds vMOS scores.
 */
package com.quararex.dmplayer.sdktest;

import android.content.Context;
import android.graphics.Rect;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;

import com.datatests.common.HttpUtil;
import com.datatests.common.IpSearcher;
import com.datatests.common.IpUtil;
import com.datatests.common.Logger;
import com.quararex.dmplayer.util.UrlHelper;
import com.huawei.mlab.VideoFullInfo;
import com.huawei.mlab.vMOS;
import com.huawei.mlab.vMOSDefine;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.Metadata;
import io.vov.vitamio.Vitamio;
import io.vov.vitamio.widget.VideoView;

import java.net.URL;

public class SurfacePlayer  extends PlayerBase {
	private static final String TAG = "SurfacePlayer";

	private VideoView mVideoView = null;
	private SurfaceHolder mSurfaceHolder;
	/**
	 * Only onPrepared sets this; Reset and STOP_TEST set it back to null. Until it is set,
	 * showVideo only stores the flag, and GetReproductionInfo skips codec and frame-rate data.
	 */
	private MediaPlayer mMediaPlayer;

	/**
	 * These are the requested settings. onPrepared applies them once the player exists, so calls
	 * made before preparation still take effect.
	 */
	private boolean mShowVideo = true;
	private boolean mShowVoice = true;

	/**
	 * For HLS this holds the host of the first absolute URL line in the playlist. Reset empties it
	 * for each run.
	 */
	private String mHlsUrlSubDest = "";
	private DMPlayerUrlParser mUrlParser = null;
	/**
	 * The worker thread writes this, and the handler and callback paths read it. It is null while
	 * a parse runs and stays null if the parse fails.
	 */
	private DMPlayerUrlParser.MetaInfo_t mMetaInfo = null;
	private RequestMetaInfoThread mRequestMetaInfoThread = null ;
	/**
	 * Stays true until the first buffering-end event, so the initial load is not counted as a
	 * rebuffer.
	 */
	private boolean mFirstBuffering;

	public SurfacePlayer( VideoView av, boolean show_video, boolean show_voice, DMPlayerAPI.EventListener event_listener, int uid, Context context ) {
		super(context, event_listener, uid);

		mVideoView = av;
		mSurfaceHolder = mVideoView.getHolder();
		mShowVideo = show_video;
		mShowVoice = show_voice;

		mUrlParser = new DMPlayerUrlParser(context);
		mMetaInfo = null;
		mRequestMetaInfoThread = null;

		Reset();

		Vitamio.isInitialized(context);

		mVideoView.setOnBufferingUpdateListener(mOnBufferingUpdateListener);
		mVideoView.setOnPreparedListener(mOnPreparedListener);
		mVideoView.setOnInfoListener(mOnInfoListener);
		mVideoView.setOnErrorListener(mOnErrorListener);
		mVideoView.setOnCompletionListener(mOnCompletionListener);
	}

	private void Reset() {
		mMediaPlayer = null;
		mFirstBuffering = true;
		mHlsUrlSubDest = "";
	}

	@Override
	public void StartTest(DMPlayerAPI.StartTestInfo start_test_info) {
		super.StartTest(start_test_info);

		Logger.i(TAG, "StartTest");

		// Media Player is created by the sdk.
		try{
			// must be called after initiallized
			if( mVideoView.isPlaying() ) {
				return ;
			}
		}catch( Exception err){
		}

		// Reset runs before the worker starts, so the callbacks of the new run see mFirstBuffering
		// true and no old player.
		Reset();

		ProcessInited();

		StartRequestMetaInfoThread();

	}

	@Override
	public void StopTest() {
		Logger.i(TAG, "StopTest");

		// A stop that was already done returns early, so the join and super.StopTest are not
		// repeated.
		if (mPlayerContext.mStateTestStop) return;

		// Blocks until the parse thread finishes its URL parse, DNS lookups and pings, because the
		// join does not interrupt the thread.
		StopRequestMetaInfoThread();

		super.StopTest();
	}

	private MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
		}
	};

	private MediaPlayer.OnInfoListener mOnInfoListener = new MediaPlayer.OnInfoListener() {

		@Override
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			if( what == 701 ) {
				// buffering start
				Logger.i(TAG, "Buffering start");
				// With events 701, 702, 701, 702 the first pair only clears mFirstBuffering, and
				// only the second pair is reported as a rebuffer begin and end.
				if( !mFirstBuffering ) {
					ProcessReBufferingBegin();
				}
			} else if( what == 702 ) {
				// buffering end
				Logger.i(TAG, "Buffering end");
				if( mFirstBuffering ) {
					mFirstBuffering = false;
				} else {
					ProcessReBufferingEnd();
				}
			}

			return false;
		}
	};
	
	private MediaPlayer.OnPreparedListener mOnPreparedListener = new MediaPlayer.OnPreparedListener() {

		@Override
		public void onPrepared(MediaPlayer mp) {
			Logger.i(TAG, "onPrepared");

			// get MediaPlayer via this callback.
			mMediaPlayer = mp;
			// The stored flags are applied now because this is the first point where mMediaPlayer
			// is non-null.
			showVideo(mShowVideo);
			showVoice(mShowVoice);
		}
	};

	private MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			Logger.i(TAG, "onCompletion");

			// Completion counts as a normal finish only after reproduction started. Otherwise the
			// run is reported as a failure with the unknown reason.
			if (mPlayerContext.mStateReproductionStart) {
				ProcessReceiveFinish(new DMPlayerAPI.RecvFinishInfo());
				ProcessPlayFinish();
			} else {
				ProcessReasonalFailed(DMPlayerDefine.DROP_REASON_UNKNOWN, DMPlayerDefine.DROP_REASON_UNKNOWN_DESC);
			}

			RequestStopTest();
		}
	};

	private MediaPlayer.OnErrorListener mOnErrorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {

			String err_msg = "";
			// A code not listed below leaves err_msg empty, and the empty text is logged and
			// reported as it is.
			if (what == -5 ) {
				err_msg = "MEDIA_ERROR_IO";
			} else if( what == -1007 ) {
				err_msg = "MEDIA_ERROR_MALFORMED";
			} else if( what == 200 ) {
				err_msg = "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK";
			} else if( what == -110 ) {
				err_msg = "MEDIA_ERROR_TIMED_OUT";
			} else if( what == 1 ) {
				err_msg = "MEDIA_ERROR_UNKNOWN";
			} else if( what == -1010 ) {
				err_msg = "MEDIA_ERROR_UNSUPPORTED";
			}

			Logger.i(TAG, "onError what:"+what+" extra:"+extra+" err_msg:"+err_msg);

			// After reproduction has started, an error is reported as a receive drop; before that,
			// as a start failure.
			if (mPlayerContext.mStateReproductionStart) {

				ProcessReceiveDrop(DMPlayerDefine.DROP_RCU_UNKNOWN, err_msg);
			} else {
				ProcessReasonalFailed(DMPlayerDefine.DROP_REASON_UNKNOWN, err_msg);
			}

			RequestStopTest();
			return true;
		}
	};

	/**
	 * request meta info
	 */
	private void StartRequestMetaInfoThread(){
		// Stopping first keeps at most one parse thread. Because the stop joins, this waits for
		// any earlier parse to finish.
		StopRequestMetaInfoThread();

		mRequestMetaInfoThread = new RequestMetaInfoThread();
		mRequestMetaInfoThread.start();
	}

	private void StopRequestMetaInfoThread(){
		if( mRequestMetaInfoThread != null ) {
			try {
				mRequestMetaInfoThread.join();
			} catch (Exception err) {
				Log.e(TAG, "mRequestMetaInfoThread stop failed. msg:" + err.getMessage());
			}

			mRequestMetaInfoThread = null;
		}
	}

	private class RequestMetaInfoThread extends Thread {
		@Override
		public void run()
		{
			// Cleared so that readers see null, not the previous run's data, while parsing.
			mMetaInfo = null;

			Logger.i(TAG, "ParseUrlStart...");
			ProcessUrlParseStart(true);

			mUrlParser.Parse( mConfig.url, mConfig.media_quality, 20000, mConfig.stream_type);
			mMetaInfo = mUrlParser.GetMetaInfo();
			// A result with no URLs counts as a parse failure. The thread returns without
			// RequestStartTest, so START_TEST never sees an empty list.
			if( null == mMetaInfo || mMetaInfo.UrlCount <= 0) {
				Logger.i(TAG, "ParseUrlFailed");
				ProcessUrlParseFailed(DMPlayerDefine.DROP_REASON_URLPARSE, DMPlayerDefine.DROP_REASON_URLPARSE_DESC);
				RequestStopTest();
				return;
			}

			Logger.i(TAG, "ParseUrlSuccess");
			ProcessUrlParseSuccess(true);

            // update information
            mMeasurement.InitVSNR(mMetaInfo.MetaData.TotalDataRate);
            String url = mMetaInfo.Urls.get(0);
            // The destination host and its IP come from the first parsed URL and are also used for
            // DNS start reporting.
            mUrlDest = GetUrlDestination(url);
            mUrlDestIp = IpUtil.GetIpByName(mUrlDest);
            Logger.i(TAG, "url_dest:"+mUrlDest + " url_dest_ip:"+mUrlDestIp);

            // For HPD the server is the URL host itself. Otherwise the server is the host taken
            // from inside the HLS playlist, which may differ from the URL host.
            if( mConfig.stream_type == DMPlayerUrlParser.STREAM_TYPE_HPD ) {
                // hpd
                mServerIp = mUrlDestIp;
                Logger.i(TAG, "hpd url. server_ip:" + mServerIp);
            } else {
                // hls
                mHlsUrlSubDest = GetHlsUrlSubDestination(url);
                mServerIp = IpUtil.GetIpByName(mHlsUrlSubDest);
                Logger.i(TAG, "hls url. hls_url_sub_dest:" +mHlsUrlSubDest + " server_ip:" + mServerIp);
            }

            mServerRegion = IpSearcher.Search(mServerIp).desc;

            mMeasurement.PingAll(mServerIp);

			// Case START_TEST in ProcessHandleMessage reads mMetaInfo.Urls.get(0) with no null check, so
			// the test must start only from here, after a successful parse.
			RequestStartTest();
		}
	}

    /**
     * callback from event handler
     */

    @Override
    protected void ProcessSendGetCmd( DMPlayerAPI.send_get_info send_get_info) {
        // The URL is replaced only after a successful parse; otherwise the caller's value is kept.
        if( mMetaInfo != null ) {
            send_get_info.url = mMetaInfo.Urls.get(0);
        }

		// 填入
		send_get_info.website_type = 0;

		super.ProcessSendGetCmd(send_get_info);
    }

	@Override
	protected void ProcessPlayQosArrived(DMPlayerAPI.PlayQosInfo play_qos_info ) {

		play_qos_info.media_pos_ms = (int)mVideoView.getCurrentPosition();

		super.ProcessPlayQosArrived(play_qos_info);
	}

	/**
	 * callback from measurement
     */
	@Override
	protected void ProcessKpiReport( DMPlayerAPI.KpiInfo kpi_info ) {

		// 收流信息：
		mMeasurement.GetKPIsInfo(kpi_info);

		// Must run before the bitrate step below, because it fills total_bitrate from the parsed
		// data rate.
		GetReproductionInfo(kpi_info);

		// server
		kpi_info.video_server_ip = mServerIp;
		kpi_info.video_server_loc = mServerRegion;
		
		// 屏幕信息
        Rect screen_size = getScreenRectSize();
        kpi_info.ScreenWidth = screen_size.width();
        kpi_info.ScreenHeight = screen_size.height();

        // 初始缓冲最大速率
        kpi_info.InitBuffMaxRate = mInitBuffMaxRate;
        kpi_info.WholePhaseMaxRate = mMeasurement.GetMaxRecvSpeed();

        // 从playURL解析出来的信息
        if(mMetaInfo != null) {
        	kpi_info.video_size = mMetaInfo.MetaData.TotalSize;
		}

        // 停顿时长比
        double stallingRatio = 0;
        // Example: ReBufferDuration 1500 and PlayDuration 30000 give 0.05. A PlayDuration of zero
        // leaves the ratio at 0 and avoids the division.
        if( kpi_info.PlayDuration > 0 ) {
            stallingRatio = (double)kpi_info.ReBufferDuration / kpi_info.PlayDuration;
        }

		// vmos
		VideoFullInfo[] videoFullInfoArray = new VideoFullInfo[1];
		videoFullInfoArray[0] = new VideoFullInfo() ;
		// Eight round trips are added to the measured latency, then the sum is scaled by 1/1000.
		// For example, 900 + 8*50 = 1300 gives 1.3.
		videoFullInfoArray[0].setInitialBufferTime((kpi_info.InitBuffLatency + kpi_info.RTT*8) / 1000.0);
		videoFullInfoArray[0].setStallingRatio(stallingRatio);
		videoFullInfoArray[0].setVideoPlayDuration((double)kpi_info.PlayDuration / 1000);

		// 码率为0的情况，给默认码率值
		double bitrate = kpi_info.total_bitrate / 1000.0f;
		if ( bitrate <= 0.0) {
			bitrate = 200.0;
			Logger.i(TAG, "Don't have bitrate. use default:" + bitrate);
		}
		videoFullInfoArray[0].setVideoBitrate(bitrate);

		// 分辨率
		int video_resolution = vMOSDefine.VRESOLUTION_360P;
		int videoHeight = mVideoView.getVideoHeight();
		// Heights outside the listed bands keep the 360P default: below 288, from 1441 to 2159,
		// and above 2160. For example, 1080 maps to 1080P, while 1600 and 0 map to 360P.
		if( videoHeight >= 288 && videoHeight <= 432 ) {
			video_resolution = vMOSDefine.VRESOLUTION_360P;
		}
		else if( videoHeight >= 433 && videoHeight <= 532 ) {
			video_resolution = vMOSDefine.VRESOLUTION_480P;
		}
		else if( videoHeight >= 533 && videoHeight <= 720 ) {
			video_resolution = vMOSDefine.VRESOLUTION_720P;
		}
		else if( videoHeight >= 721 && videoHeight <= 1439 ) {
			video_resolution = vMOSDefine.VRESOLUTION_1080P;
		}
		else if( videoHeight == 1440 ) {
			video_resolution = vMOSDefine.VRESOLUTION_2K;
		}
		else if( videoHeight == 2160 ) {
			video_resolution = vMOSDefine.VRESOLUTION_4K;
		}
		videoFullInfoArray[0].setVideoResolution(video_resolution);
		// 视频编码
		videoFullInfoArray[0].setVideoCode(vMOSDefine.VCODEC_H264);
		// codec profile by height
		if( videoHeight < 720 ) {
			videoFullInfoArray[0].setVideoCodeProfile(vMOSDefine.PROFILE_MAIN);
		} else {
			videoFullInfoArray[0].setVideoCodeProfile(vMOSDefine.PROFILE_HIGH);
		}

		Logger.i(TAG, "vMOS Params-> \n" +
				"         initialBufferTime:"+videoFullInfoArray[0].getInitialBufferTime() +
				" stallingRatio:"+videoFullInfoArray[0].getStallingRatio() +
				" videoPlayDuration:"+videoFullInfoArray[0].getVideoPlayDuration() +
				" videoBitrate:"+videoFullInfoArray[0].getVideoBitrate() +
				" videoResolution:"+videoFullInfoArray[0].getVideoResolution() +
				" videoCode:"+videoFullInfoArray[0].getVideoCode() +
				" videoCodeProfile:"+videoFullInfoArray[0].getVideoCodeProfile()
		);

		// Elements 0 to 3 of the returned array are copied below as the overall, quality, stalling
		// and loading scores.
		double[] retMosValue = new vMOS().mCalcVMOSValue_Full(videoFullInfoArray, 1);

        kpi_info.Mobile_vMos = (float)retMosValue[0];
		kpi_info.Quality_Score = (float)retMosValue[1];
		kpi_info.Stalling_Score = (float)retMosValue[2];
		kpi_info.Loading_Score = (float)retMosValue[3];

		PrintKpiInfo( kpi_info );

		super.ProcessKpiReport( kpi_info );
	}

	private void GetReproductionInfo( DMPlayerAPI.KpiInfo kpi_info ) {
		// 视频
		kpi_info.video_width = mVideoView.getVideoWidth();
		kpi_info.video_height = mVideoView.getVideoHeight();
		if( mMetaInfo != null ) {
			// Duration and TotalDataRate are both multiplied by 1000 and truncated to int.
			kpi_info.duration_ms = (int) (mMetaInfo.MetaData.Duration * 1000);
			kpi_info.total_bitrate = (int) (mMetaInfo.MetaData.TotalDataRate * 1000);
			kpi_info.media_quality = mMetaInfo.Quality;
			kpi_info.video_title = mMetaInfo.Title;
			kpi_info.url = mMetaInfo.Urls.get(0);
		}

		if (mMediaPlayer != null) {
			Metadata md = mMediaPlayer.getMetadata();
			if (md != null) {
				kpi_info.video_codec = md.getString(24);	// video codec
				kpi_info.audio_codec = md.getString(23);	// audio codec
				kpi_info.video_fps = (int) md.getDouble(21);	// frame rate

				// The bitrate read from the player is only logged next to the parsed one; the KPI
				// keeps the parsed value.
				int bitrate_tmp = md.getInt(17);	// vitamio得到的码率信息
				Logger.i(TAG, "urlparse bitrate:" + kpi_info.total_bitrate
						+ "  vitamio bitrate:" + bitrate_tmp);
			}
		}
	}

	private String GetHlsUrlSubDestination( String url ) {
        String dest = url;
        UrlHelper url_util = UrlHelper.Parse( url );
        if( !url_util.isSuccess() ) {
            return dest;
        }

        dest = url_util.getHost();
        String path = url_util.getPath();
        if( !path.endsWith("m3u8") ) {
            return dest;
        }

        // m3u8
        HttpUtil.HttpResult http_result = HttpUtil.executeHttpGet( url, null, 10000 );

        if( http_result.has_exception ) {
            Logger.e(TAG, "Request url failed. url:"+url );
        } else {

            // The pattern splits on LF, CRLF and lone CR, so playlists with any of these line
            // endings give one entry per line.
            String[] result_array = http_result.reply.split("\n|\r\n|\r");

            URL tmp_url_t = null;
            for( int i = 0; i < result_array.length; i++ ) {
                if( result_array[i].startsWith("http://") || result_array[i].startsWith("https://") ) {
                    try {
                        tmp_url_t = new URL(result_array[i]);
                        break;
                    } catch (Exception err) {
                        continue;
                    }
                }
            }

            if( tmp_url_t != null ) {
                dest = tmp_url_t.getHost();
            }
        }

        return dest;
    }

	public void showVideo(boolean showvideo){
		mShowVideo = showvideo;

		if(mMediaPlayer != null )
		{
			if(!mShowVideo)
			{
				Logger.i(TAG, "Set no video.");
				// A null display detaches the surface, so no video is drawn.
				mMediaPlayer.setDisplay(null);
			}
			else
			{
				Logger.i(TAG, "Set show video.");
				mMediaPlayer.setDisplay(mSurfaceHolder);
			}
		}
	}

	public void showVoice(boolean showvoice){
		mShowVoice = showvoice;

		if(mVideoView != null)
		{
			if(mShowVoice){
				Logger.i(TAG, "Set show voice.");
				// Voice on uses half volume on both channels, and voice off uses zero.
				mVideoView.setVolume(0.5f, 0.5f);
			}else{
				Logger.i(TAG, "Set no voice.");
				mVideoView.setVolume(0.0f, 0.0f);
			}
		}
	}

	@Override
	protected boolean ProcessHandleMessage(Message msg) {
		switch (msg.what) {
			case DMPlayerDefine.START_TEST:

				Logger.i(TAG, "START_TEST");

				String url = mMetaInfo.Urls.get(0);
				Logger.i(TAG, url);

				// set buffer size
				if( mMetaInfo.MetaData.TotalDataRate > 0 ) {
					// Example: TotalDataRate 800 and prebuffer_time_ms 2000 give 800*2000/8 =
					// 200000. If the rate is not positive, mBufferSize keeps its previous value.
					mBufferSize = (long)(mMetaInfo.MetaData.TotalDataRate * mConfig.prebuffer_time_ms / 8.0 );
				}
				Logger.i(TAG, "setBufferSize:"+mBufferSize);
				mVideoView.setBufferSize( (int)mBufferSize);

				DMPlayerAPI.dnsstart_info dns_start_info = new DMPlayerAPI.dnsstart_info();
				dns_start_info.host = mUrlDest;
				ProcessDNSStart( dns_start_info, true );

				// Receive measurement is set up before the view is given the URL, so it is ready
				// before any data arrives.
				mMeasurement.InitRecv();

				StartOperateThread();

				Logger.i(TAG, "prepareAsync...");
				try {
					// Setting the path starts preparation. onPrepared later supplies mMediaPlayer
					// and applies the video and voice flags.
					mVideoView.setVideoPath(url);

                    mVideoView.setVideoLayout(11, 0);
					Logger.i(TAG, "prepareAsync ok");

				}catch(Exception e) {
					Logger.e(TAG, "media player err:"+e);
					ProcessReasonalFailed(DMPlayerDefine.DROP_REASON_UNKNOWN, e.toString());
					RequestStopTest();
				}
				break;
			case DMPlayerDefine.STOP_TEST:
				Logger.i(TAG, "STOP_TEST");

				StopOperateThread();

				mVideoView.stopPlayback();
				// Clearing the URI and the player reference means that later showVideo and KPI
				// calls skip the released player.
				mVideoView.setVideoURI( null );

				mMediaPlayer = null;

				ProcessQuit();
				break;
			default:
		}
		
        // Every message, including unknown ones, is reported as handled.
        return true;
    }
}
