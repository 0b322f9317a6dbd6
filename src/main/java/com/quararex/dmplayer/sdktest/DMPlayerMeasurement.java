/*
 * Measures one playback test from outside the player, combining Android TrafficStats byte counters
 * with stage timestamps read from a shared PlayerContext. Reset or InitRecv must run at test start
 * to set the byte baselines, ReproductionStart records the counter at first frame, and
 * ReBufferingBegin/ReBufferingEnd must be called as pairs after PlayerContext stores the matching
 * timestamps. MOS getters return 0 until InitVSNR sets a base, and GetDynaMos keeps the last score
 * that rebuffering edges start from. GetKPIsInfo gathers everything, including results from
 * PingAll's ping and traceroute, into a KpiInfo.
 */
package com.quararex.dmplayer.sdktest;

import android.content.Context;
import android.net.TrafficStats;
import android.util.Log;

import com.datatests.common.IpUtil;
import com.datatests.common.Logger;
import com.datatests.common.StrUtil;
import com.quararex.dmplayer.util.PingHelper;
import com.quararex.dmplayer.util.TracerouteHelper;
import com.quararex.dmplayer.util.UrlHelper;

public class DMPlayerMeasurement {

	private String TAG = "DMPlayerMeasurement";

	private Context mContext= null;

	/**
	 * A value above 0 selects the per-UID traffic counters in getRxBytes/getTxBytes, while 0 or
	 * below selects device-wide totals.
	 */
	private int Uid = 0;

	private int ReBufferingTimeMs = 0;   //累积的重新缓冲时长
	private int ReBufferingCount = 0; // 重新缓冲次数。
	private int MaxSingleReBufferingTimeMs = 0; //最大的缓冲时长

	//VSNR
	private double MosMax = 5;//1080P = 5，2k=6
	private double MosBase = 0;
	/**
	 * Holds the value GetDynaMos last returned. Both rebuffering edges copy it into StartMos, so
	 * the score stays continuous only if GetDynaMos is polled during playback.
	 */
	private double LastDynaMos = 0;
	private double StartMos = 0;
	private PlayerContext mPlayerContext;

	//移动流量. 以下单位为字节
	private long StartTotalRxBytes = 0; //起始总接收字节数

	/**
	 * Separates initial-buffering bytes from play-phase bytes in GetKPIsInfo.
	 */
	private long FirstPlayTotalRxBytes = 0; //首次播放时的总接收字节数，包含缓冲

	/**
	 * Together with LastGetRecvSpeedTime, this is the sample baseline for GetCurRecvSpeed, and
	 * GetKPIsInfo also uses it as the end point of play-phase bytes.
	 */
	private long LastTotalRxBytes = 0;                   //上次取得的总接收字节数
	private long LastGetRecvSpeedTime = 0; //上次取得总接收速度的时间
	private long StartTotalTxBytes = 0;
	private long MaxRecvSpeedBps = 0;                   //最大接收速度(bps)


	//Ping and traceroute
	private PingHelper mPingUtil = new PingHelper();
	private PingHelper mFirstReachPing = new PingHelper();
	private String mFirstReachHopIp;


	public DMPlayerMeasurement(Context context, PlayerContext playerContext, int uid) {
		mContext = context;
		mPlayerContext = playerContext;
		this.Uid = uid;
	}

	public void Reset() {
		ReBufferingTimeMs = 0;   //累积的重新缓冲时长
		ReBufferingCount = 0; // 重新缓冲次数。
		MaxSingleReBufferingTimeMs = 0; //最大的缓冲时长
		MosMax = 5.0;//1080P = 5，2k=6
		MosBase = 0;
		LastDynaMos = 0;
		StartMos = 0;

		// The chained assignment sets all three byte baselines to one counter value, so
		// InitBuffRecvBytes stays 0 until ReproductionStart moves FirstPlayTotalRxBytes.
		LastTotalRxBytes = StartTotalRxBytes = FirstPlayTotalRxBytes = this.getRxBytes(); //起始总接收字节数
		LastGetRecvSpeedTime = System.currentTimeMillis(); //上次取得总接收速度的时间
		StartTotalTxBytes = this.getTxBytes();
		MaxRecvSpeedBps = 0;
		// If PingAll never runs, GetKPIsInfo reports an empty first-hop IP.
		mFirstReachHopIp = "";

	}

	public void ReproductionStart() {
		
		FirstPlayTotalRxBytes = this.getRxBytes(); //首次播放时的总接收字节数，包含缓冲
	}

	// 重新缓冲开始事件
	public void ReBufferingBegin() {		
		// Rebuffering's falling score starts from the last dynamic MOS, not from the base.
		StartMos = LastDynaMos;
		ReBufferingCount++;
	}

	// 重新缓冲结束事件
	public void ReBufferingEnd() {
		
		StartMos = LastDynaMos;
		// Reads both rebuffering timestamps from PlayerContext, so they must be stored before this
		// call. For example, a begin of 10000 and an end of 12500 adds 2500 ms and raises the
		// maximum if 2500 is larger.
		int LastBufferingTimeMs = (int)(mPlayerContext.mTimeStampReBufferingEndLast - mPlayerContext.mTimeStampReBufferingBeginLast);
		ReBufferingTimeMs += LastBufferingTimeMs;
		if (LastBufferingTimeMs > MaxSingleReBufferingTimeMs) {
			MaxSingleReBufferingTimeMs = LastBufferingTimeMs;
		}
    }

	public void PingAll(String destination) {
		
		Logger.i(TAG, "PingAll. dest:" + destination);
		// When the argument parses to a URL with a non-empty host, that host is used; otherwise
		// the argument itself is treated as the host.
		String dest = UrlHelper.Parse(destination).getHost();
		if(StrUtil.isNullOrEmpty(dest) == false) {
			Logger.i(TAG, "Find host from url. dest:" + dest);
			destination = dest;
		}
	
		dest =IpUtil.GetIpByName(destination);
		Logger.i(TAG, "GetIpByName() ip:" + dest);
		// The traceroute to find the first hop runs before either ping starts, because the second
		// ping targets that hop.
		mFirstReachHopIp = GetFirstReachHopIp(dest);

		// Both pings start with sync false, and the loop then polls every 100 ms until both report
		// STOPED. The caller's thread therefore blocks, and an interrupt or other exception during
		// sleep ends the wait early.
		mPingUtil.Ping(512, 5, 1, dest, false);
		mFirstReachPing.Ping(512, 5, 1, mFirstReachHopIp, false);
		while(mPingUtil.GetState() != PingHelper.State.STOPED || mFirstReachPing.GetState() != PingHelper.State.STOPED) {
			try {
				Thread.sleep(100);
			} catch (Exception ex) {
				Logger.e(TAG, ex.getMessage());
				break;
			}
		}		

   }

	public void PingStart(String destination, boolean sync) {
		// Unlike PingAll, these two starters pass 10 as the second argument and leave the sync
		// choice to the caller.
		mPingUtil.Ping(512, 10, 1, destination, sync);
	}

	public void FirstReachPingStart(String destination, boolean sync) {
		mFirstReachPing.Ping(512, 10, 1, destination, sync);
	}

    public int GetParsingTimeMs() {
		
		// While parsing is still running, the elapsed time up to now is returned; otherwise the
		// stored difference between parse start and success is returned.
		if(mPlayerContext.mStateUrlParseStart && !mPlayerContext.mStateUrlParseSuccess) {
			return (int)(System.currentTimeMillis() - mPlayerContext.mTimeStampUrlParseStart);
		}
		else
			return  (int)(mPlayerContext.mTimeStampUrlParseSuccess - mPlayerContext.mTimeStampUrlParseStart);
    }

	public int GetPreBufferingTimeMs() {
		// Initial buffering counts from connect start, not URL parse start, up to playback start,
		// and it is measured live until playback begins.
		if(mPlayerContext.mStateConnectStart && !mPlayerContext.mStateReproductionStart) {
			return (int)(System.currentTimeMillis() - mPlayerContext.mTimeStampConnectStart);
		}
		else
			return  (int)(mPlayerContext.mTimeStampReproductionStart - mPlayerContext.mTimeStampConnectStart);
    }

	public int GetReBufferingTimeMs() {
		
		// Adds the rebuffer still in progress, so the value grows live. For example, 3000 ms
		// already accumulated plus 800 ms ongoing returns 3800.
		if(mPlayerContext.mStateReproductionStart && mPlayerContext.mStateReBuffering) {
			int BufferingTimeMs = (int)(System.currentTimeMillis() - mPlayerContext.mTimeStampReBufferingBeginLast);
			return ReBufferingTimeMs + BufferingTimeMs;
		}
		else {
			return  ReBufferingTimeMs;
		}
	}

	public int GetReBufferingCount() {
		return  ReBufferingCount;
	}

	/**
	 * Sums initial and re-buffering, so while either is in progress the result includes time up to
	 * now.
	 */
	public int GetTotalBufferingTimeMs() {
		return (GetPreBufferingTimeMs() + GetReBufferingTimeMs());
	}

	public int GetMaxSingleReBufferingTimeMs() {
		return MaxSingleReBufferingTimeMs;
	}

	public int GetMediaPlayTimeMs() {
		// The checks run in order: a failed run ends at the receive-stop time, a finished run ends
		// at the finish time, an ongoing run uses the current time, and 0 is returned before
		// playback starts.
		if(mPlayerContext.mStateReceiveStoped && mPlayerContext.mStateFailed) {
			return (int)(mPlayerContext.mTimeStampReceiveStoped - mPlayerContext.mTimeStampReproductionStart);
		}
		else if(mPlayerContext.mStatePlayFinish) {
			return (int)(mPlayerContext.mTimeStampPlayFinish - mPlayerContext.mTimeStampReproductionStart);
		}
		else if(mPlayerContext.mStateReproductionStart) {
			return (int)(System.currentTimeMillis() - mPlayerContext.mTimeStampReproductionStart);
		}
		else {
			return 0;
		}
	}

///VSNR	
	public void InitVSNR(double bitRateKbps) {	
		MosBase = VSNR.GetBaseMos(MosMax, bitRateKbps);
		StartMos = MosBase;
		return;
	}

	// 静MOS分
	public double GetStaticMos()
	{
		// A base of 0 means InitVSNR has not produced a score, so every MOS getter returns 0.
		if(MosBase == 0.0) {
			return 0.0;
		}
		
		double initBufferingTime = GetPreBufferingTimeMs() / 1000.0;
		double reBufferingTime = GetReBufferingTimeMs() / 1000.0;
		// Clip length is the time since playback start minus rebuffering, in seconds. For example,
		// 60 s elapsed with 5 s of rebuffering gives 55.
		double clipLength = (System.currentTimeMillis() - mPlayerContext.mTimeStampReproductionStart - GetReBufferingTimeMs()) / 1000.0;
		
		return VSNR.GetStaticMos(this.MosBase, initBufferingTime, reBufferingTime, GetReBufferingCount(), clipLength, 0.0);
	}	
	
	// 动MOS分
	public double GetDynaMos() {
		double mos = 0.0;

		if(MosBase == 0.0) {
			return 0.0;
		}
	
		// If no phase matches, mos stays 0 and LastDynaMos is set to 0.
		if(mPlayerContext.mStateTestStart && !mPlayerContext.mStateReproductionStart) {// 首次缓冲阶段
			mos =  VSNR.GetDynaMosInitBuffering(this.MosBase, GetPreBufferingTimeMs() / 1000.0);
		}
		else if(mPlayerContext.mStateReproductionStart && mPlayerContext.mStateReBuffering) {// 重新缓冲阶段
			double buffTimeCur = (System.currentTimeMillis() - mPlayerContext.mTimeStampReBufferingBeginLast) / 1000.0;
			mos = VSNR.GetDynaMosReBuffering(MosBase, StartMos, buffTimeCur);
		}
		else if(mPlayerContext.mStateReproductionStart && !mPlayerContext.mStateReBuffering) {// 播放阶段
			// Playing time counts from the last rebuffer end timestamp, so the score recovers from
			// StartMos over each uninterrupted stretch.
			double playTimeCur = (System.currentTimeMillis() - mPlayerContext.mTimeStampReBufferingEndLast) / 1000.0;
			mos =  VSNR.GetDynaMosPlaying(MosBase, StartMos, playTimeCur, 0.0);
		}
		LastDynaMos = mos;
		return mos;
	}

//移动流量
	public void InitRecv() { // 测试开始
		// Sets the same baselines as Reset but leaves the rebuffering totals, MOS state, peak
		// speed and first-hop IP unchanged.
		LastTotalRxBytes = StartTotalRxBytes = FirstPlayTotalRxBytes = this.getRxBytes(); //起始总接收字节数
		LastGetRecvSpeedTime = System.currentTimeMillis(); //上次取得总接收速度的时间
		StartTotalTxBytes = this.getTxBytes();
	}

	// 在移动网络情况下，获得开始测试到当前为止的接收数据(包含大包头等额外数据及缓冲数据)
	public long GetRecvTotalBytes() {
		long CurRxBytes = this.getRxBytes();
		// A counter below the baseline returns 0 instead of a negative count.
		if (CurRxBytes < StartTotalRxBytes)
			return 0;
		else
			return CurRxBytes - StartTotalRxBytes;	  	
	}

	public long GetTransTotalBytes() {
		long CurTxBytes = this.getTxBytes();
		if (CurTxBytes < StartTotalTxBytes)
			return 0;
		else
			return CurTxBytes - StartTotalTxBytes; //移动网络时

	}

	public int GetCurRecvSpeed() {
		long cur_time = System.currentTimeMillis();
		long CurRxBytes = this.getRxBytes();
		// With no new bytes, or no time since the last sample, the baseline is kept, so the next
		// call measures over the longer interval.
		if(CurRxBytes <= LastTotalRxBytes || cur_time <= LastGetRecvSpeedTime){
			Log.i(TAG, "CurRxBytes:0");
			return 0;
		}

		// Bytes times 8 times 1000 divided by elapsed ms gives bits per second. For example,
		// 250000 bytes over 500 ms gives 4,000,000 bps.
		long recv_speed = (CurRxBytes - LastTotalRxBytes) * 8 * 1000 / (cur_time - LastGetRecvSpeedTime);

		// The baseline moves only after a valid sample, and GetKPIsInfo reads LastTotalRxBytes, so
		// play-phase bytes reflect the last call of this method.
		LastTotalRxBytes = CurRxBytes;
		LastGetRecvSpeedTime = cur_time;

		if(recv_speed > MaxRecvSpeedBps){
			MaxRecvSpeedBps = recv_speed;
		}		
		return (int)recv_speed;	
	}

	public int GetMaxRecvSpeed() {
		return (int)MaxRecvSpeedBps;	
	}

	//RTT抓取
	public int GetRTT() {
		// Returns 0 while the ping is still running and also when its average is not positive.
		if(mPingUtil.GetState() != PingHelper.State.STOPED) {
			return 0;
		}
		else {
			PingHelper.PingResult ping_result = mPingUtil.GetResult();
			if(ping_result.rtt_avg > 0)
			{
				return (int)ping_result.rtt_avg;
			}
			else
			{
				return 0;
			}
		}
	}
	
	public void GetKPIsInfo(DMPlayerAPI.KpiInfo info) {
		PingHelper.PingResult ping_result;

		long current_time = System.currentTimeMillis();
        info.UrlParseLatency = GetParsingTimeMs();
		info.InitBuffLatency = GetPreBufferingTimeMs();
		// Bytes between the test-start baseline and ReproductionStart; this is 0 if
		// ReproductionStart was not called after Reset/InitRecv.
		info.InitBuffRecvBytes = (int)(FirstPlayTotalRxBytes - StartTotalRxBytes);
		// The guard avoids dividing by zero or a negative latency, and the result is in bits per
		// millisecond.
		info.InitBuffAvgRate = (info.InitBuffLatency <= 0 ? 0 : ((info.InitBuffRecvBytes * 8) / (double)info.InitBuffLatency));
        // Playing time since playback start, excluding all rebuffering including any in progress.
        info.PlayDuration = (int)(current_time - mPlayerContext.mTimeStampReproductionStart - GetReBufferingTimeMs());
        info.PlayPhaseRecvBytes = (int)(LastTotalRxBytes - FirstPlayTotalRxBytes);
        info.ReBufferCount = ReBufferingCount;
        info.ReBufferDuration = GetReBufferingTimeMs();
        info.MaxSingleRebuffLatency = GetMaxSingleReBufferingTimeMs();
		info.WholePhaseRecvBytes = info.InitBuffRecvBytes + info.PlayPhaseRecvBytes;
        info.WholePhaseDuration = (int)(current_time - mPlayerContext.mTimeStampUrlParseStart);

		// A ping still running is stopped before its result is read, so GetKPIsInfo does not wait
		// for it.
		if(mPingUtil.GetState() != PingHelper.State.STOPED) {
			mPingUtil.Stop();
		}
		ping_result = mPingUtil.GetResult();
		// 无有效结果时RTT取默认值150
		info.RTT = ping_result.rtt_avg > 0 ? (int)ping_result.rtt_avg : 150;
		info.ping_loss_rate = ping_result.package_lost;

		if(mFirstReachPing.GetState() != PingHelper.State.STOPED) {
			mFirstReachPing.Stop();
		}
		ping_result = mFirstReachPing.GetResult();
		info.firstReachHopIpRTT = ping_result.rtt_avg > 0 ? (int)ping_result.rtt_avg : 150;
		info.firstReachHopIp = mFirstReachHopIp;
	}

	// 返回traceroute中第一个有IP且有延时的跳
	protected String GetFirstReachHopIp(String dest) {
		String ip = "";
		String delay_ms = "";
		TracerouteHelper trace = new TracerouteHelper(mContext);
		trace.Start(dest, 16, 1, true);
		TracerouteHelper.TracerouteResult result = trace.GetResult();
		// Returns the first hop that has both a non-empty IP and a non-empty delay, or an empty
		// string when no hop qualifies.
		for (int i = 0; i < result.mTraces.size(); i++) {
			ip = result.mTraces.get(i).ip;
			delay_ms = result.mTraces.get(i).delay_ms.isEmpty() ? "" : result.mTraces.get(i).delay_ms.toString();
			Log.w(TAG, "ip:" + ip + " delay_ms:" + delay_ms);
			if(ip.length() != 0 && delay_ms.length() != 0)
				return ip;
		}
		return "";
	}

	// helper
	private long getRxBytes() {
		long rx_bytes = Uid > 0? TrafficStats.getUidRxBytes(Uid) : TrafficStats.getTotalRxBytes();
		// A counter reported as UNSUPPORTED becomes 0, so on such devices every byte total and
		// receive speed reads 0.
		rx_bytes = (rx_bytes == TrafficStats.UNSUPPORTED) ? 0 : rx_bytes;
		return rx_bytes;
	}

	// helper
	private long getTxBytes() {
		// Uses the same per-UID or device-wide choice as getRxBytes, and also maps UNSUPPORTED to
		// 0.
		long tx_bytes = Uid > 0? TrafficStats.getUidTxBytes(Uid) : TrafficStats.getTotalTxBytes();
		tx_bytes = (tx_bytes == TrafficStats.UNSUPPORTED) ? 0 : tx_bytes;
		return tx_bytes;
	}

}
