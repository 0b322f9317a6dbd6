/*
 * Turns playback measurements into quality scores on a MOS scale. GetStaticMos starts from the
 * bitrate-based score that GetBaseMos gives and subtracts three penalties in order: initial
 * buffering, then rebuffering, then packet loss. Each penalty is computed from the score left by
 * the step before it, and the total is floored at 1.0. The GetDynaMos methods instead give a value
 * for each moment, for drawing a score curve.
 */
package com.quararex.dmplayer.sdktest;

//--------计算MOS采用的公式----
public class VSNR
{
	//计算基准MOS值  max_mos是最大MOS值，max_bitrate是媒体码率
	public static double GetBaseMos(double max_mos, double max_bitrate)
	{
		double k = 150.0d;
		double ret = 0.0d;
		
		// With max_mos 5 and bitrate 100 this gives 5 - 750/650 ≈ 3.85; a bitrate of 0 gives 0.
		ret = max_mos-max_mos*k/(max_mos*max_bitrate+k);
		
		return ret;
	}
	
	//静态的MOS值，是进行一次播放操作的总体MOS值
	//base_mos是上面函数计算的基准值，初始缓冲时间，分段缓冲时间，缓冲次数，片长，包丢失率
	public static double GetStaticMos(double base_mos, double init_buffering_time, double reb_time, int reb_count, double clip_length, double packet_lost_rate)
	{
		double ib_penalty = 0.0d;
		double reb_penalty = 0.0d;
		double pl_penalty = 0.0d;
		double ret = 0.0d;
		
		ib_penalty = GetInitBufferingPenalty(base_mos, init_buffering_time);
		// Only a third of the initial-buffering penalty is applied: 10 s costs 0.5, so about 0.17
		// is subtracted.
		ret = base_mos-ib_penalty/3.0d;
		reb_penalty = GetReBufferingPenalty(ret, reb_time, reb_count, clip_length);
		ret-=reb_penalty;
		pl_penalty = GetPacketLossPenalty(ret, packet_lost_rate);
		ret-=pl_penalty;
		if(ret<1.0d)
		{
			ret = 1.0d;
		}
		
		return ret;
	}
	
	//计算初始缓冲处罚值
	private static double GetInitBufferingPenalty(double base_mos, double init_buffering_time)
	{
		double k = 0.05d;
		double ret = 0.0d;
		
		ret = k*init_buffering_time;
		if(ret>base_mos)
		{
			ret = base_mos;
		}
		
		return ret;
	}
	
	//计算分段缓冲处罚值
	private static double GetReBufferingPenalty(double base_mos, double reb_time, int reb_count, double clip_length)
	{
		double m = 2.0d;
		double k = 0.05d;
		double ret = 0.0d;
		
		// A count or clip length of zero or less becomes 1; the clip length is later a divisor.
		if(reb_count<=0)
		{
			reb_count = 1;
		}
		if(clip_length<=0.0d)
		{
			clip_length = 1.0d;
		}
		
		// With base 4 and 10 s of stalls over 3 stalls in a 100 s clip, the factor is 0.11 and the
		// penalty is 4 - 8/2.44 ≈ 0.72; zero stall time costs nothing.
		ret = base_mos-m*base_mos/(base_mos*((reb_time*(1.0d+k*((double)reb_count-1))/clip_length))+m);
		
		return ret;
	}
	
	//计算包丢失处罚值
	private static double GetPacketLossPenalty(double base_mos, double packet_lost_rate)
	{
		double k = 10.0d;
		double ret = 0.0d;
		
		if (packet_lost_rate==0.0d)
		{
			return 0.0d;
		}
		if (packet_lost_rate>=1.0d)
		{
			return base_mos;
		}
		
		// A loss rate of 0.1 keeps 0.9^10 ≈ 0.35 of the score, so the penalty is near 0.65 ×
		// base_mos.
		ret = base_mos-base_mos*Math.pow(1.0d-packet_lost_rate, k);
		
		return ret;
	}
	
	//下面这三个函数，可以用于每一帧到来就计算一次MOS变化情况，得到MOS曲线
	//上面的函数，只是计算一次整个播放过程的总体MOS值。先计算初始缓冲的MOS下降
	public static double GetDynaMosInitBuffering(double base_mos, double init_buffering_time)
	{
		double k = 0.05d;
		double ret = 0.0d;
		
		ret = base_mos-k*init_buffering_time;
		
		if(ret<0.0d)
		{
			ret = 0.0d;
		}
		
		return ret;
	}
	
	//计算重缓冲下降值，从缓冲前的mos值开始下降
	//mos_from是缓冲前的mos值，理论上应该是初始缓冲之后的mos值或者上一个重缓冲后的mos值
	//reb_time是这次重缓冲持续的时间，单位是秒
	public static double GetDynaMosReBuffering(double mos_now, double mos_from, double reb_time)
	{
		double k = 2.0d;
		double time_limit = 5.0d;
		double ret = 0.0d;
		
		if(reb_time>=time_limit)
		{
			ret = 0.0d;
		}
		else
		{
			// A stall of 2.5 s leaves a quarter of mos_from; from 5 s on, the result is 0.
			ret = mos_from*Math.pow(1-reb_time/time_limit, k);
		}
		
		return ret;
	}
	
	//计算播放过程中mos的变化情况，同时计算丢包对MOS值的影响
	//mos_now是当前的基准mos值，播放足够长时间后恢复到该值
	//mos_from是本次播放开始时的mos值
	//play_time是这次播放持续的时间，单位是秒
	//packet_lost_rate是丢包率
	public static double GetDynaMosPlaying(double mos_now, double mos_from, double play_time, double packet_lost_rate)
	{
		double k = 2.0d;
		double time_limit = 5.0d;
		double ret = 0.0d;
		
		//播放逐渐恢复到基准值
		if(play_time>=time_limit)
		{
			ret = mos_now;
		}
		else
		{
			// With mos_now 4, mos_from 1 and 2.5 s, this gives 4 - 3 × 0.25 = 3.25; packet loss
			// then scales the result by (1 - rate)^3.
			ret = mos_now-(mos_now-mos_from)*Math.pow(1-play_time/time_limit, k);
		}
		//丢包的部分
		if(packet_lost_rate>=1.0d)
		{
			ret = 0.0d;
		}
		else if(packet_lost_rate>0.0d)
		{
			double k_packet_lost = 3.0d;
			ret*=Math.pow(1-packet_lost_rate, k_packet_lost);
		}
		
		return ret;
	}
	
	
}
