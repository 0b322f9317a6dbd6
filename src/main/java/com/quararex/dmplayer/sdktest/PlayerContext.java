/*
 * Holds the progress of one playback test as a boolean flag and a millisecond timestamp for each
 * stage. The stages run from business start through URL parse, DNS, TCP connect, first HTTP data
 * and playback to rebuffering, finish and release. All fields are public and are written by
 * callers; this class only resets them. After Reset every flag is false and every timestamp holds
 * the same moment, so the difference between two stage times reads zero until a caller records
 * those stages.
 */
package com.quararex.dmplayer.sdktest;

public class PlayerContext {

	public boolean mStateBusinessBegin;
	public boolean mStateInited;
	public boolean mStateUrlParseStart;
	public boolean mStateUrlParseSuccess;
	public boolean mStateTestStart;
	public boolean mStateDNSStart;
	public boolean mStateDNSSuccess;
	public boolean mStateConnectStart;
	public boolean mStateConnectSuccess;
	public boolean mStateSendGetCmd;
	public boolean mStateFirstDataArrived;
	public boolean mStateReproductionStart;
	public boolean mStateReBuffering;					// 当前缓冲状态(true 缓冲中 false 缓冲完成)
	public boolean mStateReceiveStoped; 				// 当前时间段内接收是否卡住(按当前码率来算，至少5秒没有数据)
	public boolean mStatePlayFinish; 					// 播放完成状态
	public boolean mStateFailed; 						// 播放失败状态
	public boolean mStateTestStop; 						// 收到业务层调用停止命令
	public boolean mStateQuit; 							// 播放器已释放完成

	/**
	 * Values are epoch milliseconds, as Reset takes them from System.currentTimeMillis. For
	 * example, with mTimeStampConnectStart at 1000 and mTimeStampConnectSuccess at 1120, the
	 * connect took 120 ms.
	 */
	public long mTimeStampBusinessBegin; 				// (ms) 开始   开始提供业务体验的时间戳，也是所有数据的基准时间戳
	public long mTimeStampInited; 				// (ms) 流程开始 SDK开始初始化的时间戳
	public long mTimeStampUrlParseStart; 		// (ms) URL开始提取流程开始 开始提取的时间戳
	public long mTimeStampUrlParseSuccess; 		// (ms) URL提取流程成功 提取成功的时间戳
	public long mTimeStampTestStart; 			// (ms) 测试流程开始 开始流程测试
	public long mTimeStampDNSStart; 			// (ms) DNS解析开始 开始域名解析
	public long mTimeStampDNSSuccess; 			// (ms) DNS解析成功 解析成功
	public long mTimeStampConnectStart; 		// (ms) TCP连接请求 开始连接
	public long mTimeStampConnectSuccess; 		// (ms) TCP连接完成 连接成功
	public long mTimeStampSendGetCmd; 		// (ms) HTTP请求开始 发起initial request的请求时间戳
	public long mTimeStampFirstDataArrived; 	// (ms) HTTP响应(第一字节) 首播对应的initial response响应的第一个字节到来的时间戳
	public long mTimeStampReproductionStart; 	// (ms) 播放开始 首播开始收到数据的时间戳
	public long mTimeStampReBufferingBeginLast; // (ms) 缓冲开始 最近一次当前5秒无数据开始的时间戳
	public long mTimeStampReBufferingEndLast; 	// (ms) 缓冲结束 最近一次恢复(数据到来，至少5秒有缓存)的时间戳
	public long mTimeStampReceiveStoped; 		// (ms) 流程开始 无数据超过5秒(默认5秒)触发并记录最近一次的时间戳
	public long mTimeStampPlayFinish; 			// (ms) 播放完成 所有播放完成
	public long mTimeStampTestStop; 			// (ms) 停止流程 收到业务层调用停止命令
	public long mTimeStampQuit; 				// (ms) 释放 播放器完成释放

	 /**
	  * A new instance is usable at once: its flags are cleared and its timestamps are stamped with
	  * the construction time.
	  */
	 public PlayerContext(){
         Reset();
     }

     /**
      * Clears the flags first and then restamps the times. The two steps are independent, so
      * either can also be called alone, for example ResetState to clear the flags while keeping
      * recorded times.
      */
     public void Reset() {
    	 ResetState();
    	 ResetTimeStamp();
     }
     
	public void ResetState() {
		mStateBusinessBegin = false;
		mStateInited = false;
		mStateUrlParseStart = false;
		mStateUrlParseSuccess = false;
		mStateTestStart = false;
		mStateDNSStart = false;
		mStateDNSSuccess = false;
		mStateConnectStart = false;
		mStateConnectSuccess = false;
		mStateSendGetCmd = false;
		mStateFirstDataArrived = false;
		mStateReproductionStart = false;
		mStateReBuffering = false;
		mStateReceiveStoped = false;
		mStatePlayFinish = false;
		mStateFailed = false;
		mStateTestStop = false;
		mStateQuit = false;
	}
	
	/**
	 * The clock is read once so that all timestamps are exactly equal. Reading it for each field
	 * could leave later fields a millisecond ahead and make the intervals of untouched stages come
	 * out small but nonzero.
	 */
	public void ResetTimeStamp() {
		// 所有时间戳统一设为当前时间
		long currentTimeMillis = System.currentTimeMillis();
		mTimeStampQuit = currentTimeMillis;
		mTimeStampTestStop = currentTimeMillis;
		mTimeStampPlayFinish = currentTimeMillis;
		mTimeStampReceiveStoped = currentTimeMillis;

		mTimeStampReBufferingEndLast = currentTimeMillis;
		mTimeStampReBufferingBeginLast = currentTimeMillis;
		mTimeStampReproductionStart = currentTimeMillis;

		mTimeStampFirstDataArrived = currentTimeMillis;
		mTimeStampSendGetCmd = currentTimeMillis;
		mTimeStampConnectSuccess = currentTimeMillis;
		mTimeStampConnectStart = currentTimeMillis;
		mTimeStampDNSSuccess = currentTimeMillis;
		mTimeStampDNSStart = currentTimeMillis;
		mTimeStampTestStart = currentTimeMillis;
		mTimeStampUrlParseSuccess = currentTimeMillis;
		mTimeStampUrlParseStart = currentTimeMillis;
		mTimeStampInited = currentTimeMillis;
		mTimeStampBusinessBegin = currentTimeMillis;
	}

}
