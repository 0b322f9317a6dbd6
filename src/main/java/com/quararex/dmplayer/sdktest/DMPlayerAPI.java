/*
 * Defines the contract of a video playback test: StartTest receives a StartTestInfo, StopTest ends
 * the run, and an EventListener receives callbacks as the test moves through its stages. The
 * stages run through init, URL parsing, DNS, connecting, sending the GET, first data, playback
 * start, QoS reports, rebuffering, and finish or quit. Each callback payload is a nested
 * Serializable holder with public mutable fields and defaults, so a new instance is usable before
 * any field is set. Classes and interfaces declared inside an interface are implicitly public and
 * static, so callers create them directly, for example new DMPlayerAPI.KpiInfo().
 * DMPlayerMeasurement.GetKPIsInfo fills a KpiInfo.
 */
package com.quararex.dmplayer.sdktest;

import java.io.Serializable;

@SuppressWarnings("UnusedDeclaration")
public interface DMPlayerAPI {
    /**
     * Every limit and buffer setting for a run arrives in one StartTestInfo, and that class's
     * defaults apply to any field the caller leaves unset.
     */
    void StartTest(StartTestInfo info);

    void StopTest();

    /**
     * Callbacks are declared roughly in stage order, and their names parallel the HTTPVS_ event
     * codes in DMPlayerDefine. The failure callbacks for init, URL parse, connect and send GET all
     * share FailedInfo as their payload.
     */
    public interface EventListener {
        //初始化完成事件 ＊
        void onInited();
        //初始化失败事件 *
        void onInitFailed(FailedInfo info);
        /**
         * This overload differs from the one above only by its parameter type, so a call such as
         * onInitFailed(null) does not compile because it is ambiguous; callers must pass a typed
         * value or cast.
         */
        void onInitFailed(YoutubeInitFailedInfo info);
        //URL解析开始事件 *
        void onUrlParseStart();
        //URL解析成功事件 *
        void onUrlParseSuccess();
        //URL解析失败事件
        void onUrlParseFailed(FailedInfo info);

        /**
         * All three DNS payloads carry the host being resolved. The success payload adds the
         * resolved ip, a delay and the server used, and the failure payload adds a reason and desc
         * instead of an ip.
         */
        void onDNSStart(dnsstart_info info);
        void onDNSSuccess(dnssucc_info info);
        void onDNSFailed(dnsfail_info info);
        //连接开始
        void onConnectStart();
        //连接成功
        void onConnectSuccess();
        //连接失败
        void onConnectFailed(FailedInfo info);

        /**
         * The payload carries the requested url together with a website_type code.
         */
        void onSendGet(send_get_info info);
        //发送GET失败事件
        void onSendGetFailed(FailedInfo info);
        //第一个数据包到达，可以获取到结构信息
        void onFirstDataArrived();
        //回放开始事件 *
        void onReproductionStart(ReproductionStartInfo info);
        //回放失败事件
        void onReproductionStartFailed(ReproductionStartFailedInfo info);
        //回放QOS信息上报事件
        void onQosArrived(QosInfo qos_info);
        //视频接收完成事件
        void onRecvFinish(RecvFinishInfo move_recv_error_info);
        //视频接收中断事件
        void onRecvDrop(RecvDropInfo move_recv_error_info);
        //播放QOS信息上报事件
        void onPlayQosArrived(PlayQosInfo info);
        //缓冲开始事件
        void onReBufferingStart();
        //缓冲结束事件
        void onReBufferingEnd();
        //回放完成事件 *
        void onPlayFinish();
        //测试退出事件
        void onQuit();
        //消息事件
        void onMsg(MsgInfo info);

        /**
         * Per-segment figures arrive in SegInfo, while whole-run totals arrive separately through
         * onKPISReport in KpiInfo.
         */
        void onSegReport(SegInfo segInfo);

        void onKPISReport(KpiInfo kpiInfo);
    }



    /**
     * Every field is an int except the float MOS. MeasureTime holds seconds, unlike the
     * millisecond fields elsewhere.
     */
    class QosInfo implements Serializable {
        public int MeasureTime = 0;              //GMT时间戳(秒)
        public int RecvTotalBytes = 0;           //当前收到的总字节数(含HTTP头在内的)
        public int DownloadProgress = 0;        //播放进度百分比(0-100)
        public int ReBufferTimes = 0;         //缓冲次数
        public int RebufferTimeMS = 0;          //(ms)最后一个缓冲时间.
        public float DVSNR_VMOS = 0;        //视频质量MOS值 4.8-4.2完美, 4.2-3.5优, 3.5-3.2良, 3.2-2.8中, 2.8-2.5差, 2.5~0劣.
        public int AV_DeSync = 0;           //音视频不同步值.(ms)
        public int CurRecvSpeed = 0;        //(bps)当前接收速度
        public int CurFps = 0;                 //当前帧率
        public int BufferRatio = 0;              //缓冲占播放百分比。
        /**
         * The default of -1 lies outside the 0–2 quality codes, unlike the zero defaults of every
         * other field here.
         */
        public int CurMediaQuality = -1;        //0标清， 1高清，2超清。
    }

    /**
     * Carries the playback position and the current bitrate for onPlayQosArrived.
     */
    class PlayQosInfo implements Serializable
    {
        public int media_pos_ms = 0;  //当前播放位置ms。
        public int cur_bitrate = 0;   //视频码流变化。
    }

    //回放失败事件附带信息
    class ReproductionStartFailedInfo implements Serializable {
        public int reason = 0;                   //失败原因，为负值
        public String desc = "";              //失败说明
    }

    class send_get_info implements Serializable
    {
        public String url = "";
        public int website_type = 0;
    }

    class dnsstart_info implements Serializable
    {
        public String host = "";
    }

    class dnssucc_info implements Serializable
    {
        public String host = "";
        public String ip = "";
        public int delay = 0;
        public String dns_server = "";
    }

    class dnsfail_info implements Serializable
    {
        public String host = "";
        public int delay = 0;
        public String dns_server = "";
        public int reason = 0;
        public String desc = "";
    }

    /**
     * The limit fields treat 0 as no limit, and each use_ flag selects whether the percentage
     * field next to it is applied. Only the four buffer timing fields and stream_type have
     * non-zero defaults.
     */
    class StartTestInfo implements Serializable {
        public  boolean		ps_call = false;		   //是否电话模式开启测试
        public  String      url = "";                   //test_url，播放地址
        public  int        media_quality = 0;      //视频清晰度，0，标清，1高清，2超清。
        public  int        playtime_ms = 0;                //播放时长，如果为0则全部播放。
        public  int        media_play_time_ms = 0; //播放时长，如果为0则全部播放。
        public  int        media_play_percent = 0; //。为0则全部播放，建议不要使用playtime来控制播放,应该使用播放百分比(视频长度百分比或者码流百分比)+播放时长限制两者结合。
        public  boolean		use_media_play_percent = false;			   //是否使用播放百分比
        public  int        buffering_time_ms = 0;      //卡顿时长（单次卡顿时)，取值为0全部播放
        public  int        buffering_percent = 0;          //卡顿占比，为0全部播放
        public  boolean		use_buffering_percent = false;			   //是否使用卡顿百分比
        public  int        buffering_counts=0;       //卡顿次数
        /**
         * The default of 60000 ms allows 60 s of waiting for valid data, while prebuffer and
         * rebuffer each default to 4000 ms, that is 4 s.
         */
        public  int        buffer_max_time_ms = 60000;	   // 缓冲池里等待有效数据的最大时间。
        public  int        prebuffer_time_ms =  4000;	   // 预计在多久之后自动进入播放的缓冲时长
        public  int        rebuffer_time_ms  =  4000; 	  	   // 当播放遭遇缓冲，待缓冲池多大多久会结束缓冲
        public  int        stream_type       =	1;	   // 主被叫属性。(0:被叫，1:主叫)
    }
    class ReproductionStartInfo implements Serializable {
        public int RecvTotalBytes = 0;           //收到播放包的总字节数(含HTTP头在内的)
        public int reproductionDelay = 0;       //回放延时；time in ms from play_url to play firstframe.
        public int initBufferLatency = 0;       //初始化及首次缓冲延时。
    }


    /**
     * Has the same MOS, desync and save-file fields as RecvDropInfo but no reason. AV_DeSync_Rate
     * is in parts per ten thousand, so a value of 25 means 0.25 %.
     */
    class RecvFinishInfo implements Serializable {
        public float VSNR_VMOS = 0;				//移动VSNR MOS值 4.8-4.2完美, 4.2-3.5优, 3.5-3.2良, 3.2-2.8中, 2.8-2.5差, 2.5~0劣.
        public int AV_DeSync_Rate = 0;			//视频不同步率(万分比)
        public String AudioSaveFile = "";     // 如果指定了保存接收到的流到文件,则通知本次保存的音频文件名(含全路径)
        public String VideoSaveFile = "";      // 如果指定了保存接收到的流到文件,则通知本次保存的视频文件名(含全路径)
    }

    /**
     * Has the fields of RecvFinishInfo plus a reason, so a listener can read the same quality
     * figures whether reception ended normally or was dropped.
     */
    class RecvDropInfo implements Serializable {
        public int reason = 0;                    //丢弃原因，为负值
        public float VSNR_VMOS = 0;				//移动VSNR MOS值 4.8-4.2完美, 4.2-3.5优, 3.5-3.2良, 3.2-2.8中, 2.8-2.5差, 2.5~0劣.
        public int AV_DeSync_Rate = 0;			//视频不同步率(万分比)
        public String AudioSaveFile = "";     // 如果指定了保存接收到的流到文件,则通知本次保存的音频文件名(含全路径)
        public String VideoSaveFile = "";      // 如果指定了保存接收到的流到文件,则通知本次保存的视频文件名(含全路径)
    }

    class MsgInfo implements Serializable{
        public int type = 0;                        //提示性错误类别，参考DMPlayerDefine.MSG_
        public int level = 0;
        public int code = 0;
        public String msg = "";                   //提示信息
        public String context =  "";              //提示上下文
    }

    /**
     * Shared by the failure callbacks for init, URL parse, connect and send GET, so one handler
     * shape fits all of them.
     */
    class FailedInfo implements Serializable{
        public int reason = 0;               //失败原因，为负值
        public String desc = "";       //失败说明
        public int http_code = 0;         //http返回码，网络使能
    }

    /**
     * Extends the FailedInfo fields with the bytes received, an init delay and the URLs that were
     * loaded. http_code is not among them.
     */
    class YoutubeInitFailedInfo implements Serializable {
        public int reason = 0;               //失败原因，为负值
        public String desc = "";       //失败说明
        public int receive_bytes = 0;     //断点监控,为收到的字节数，网络使能
        public int init_delay_ms = 0;
        public String load_urls =  "";
    }

    class SegInfo implements Serializable
    {
        //mos分
        public float Mobile_vMos=0;		//移动VSNR MOS值 4.8-4.2完美, 4.2-3.5优, 3.5-3.2良, 3.2-2.8中, 2.8-2.5差, 2.5~0劣.
        public float Quality_Score=0;  //画质评分
        public float Loading_Score=0;  //加载评分
        public float Stalling_Score=0;  //卡顿评分

        //视频指标
        public int 	seg_duration_ms = 0;	//播放时长
        public int	seg_bytes = 0;			//播放字节数
        public int 	video_width = 0;       //宽
        public int  video_height = 0;      //高
        public int	video_fps = 0;			//帧率
        public int	seg_bitrate = 0;		//码率
        public int  seg_quality = 0; 		//视频清晰度。， 高清、超清，0，标清，1高清，2超清。
        public int	play_duration_ms = 0; 	//播放时长ms，听视频帧产生的播放时长
        public int  seg_prebuff_time_ms = 0; 	//初始缓冲时长(ms)
        public int	seg_rebuff_time_ms = 0; 	//重新缓冲时长(ms)
        public int	seg_rebuff_count = 0;	//重新缓冲次数
    }

    /**
     * GetKPIsInfo in DMPlayerMeasurement sets the latency, byte, rebuffering, duration, RTT, loss
     * and first-hop fields. The codec, resolution, title, screen and bitrate-distribution fields
     * are not set there.
     */
    class KpiInfo implements Serializable
    {
        //mos分
        public float Mobile_vMos=0;		//移动VSNR MOS值 4.8-4.2完美, 4.2-3.5优, 3.5-3.2良, 3.2-2.8中, 2.8-2.5差, 2.5~0劣.
        public float Quality_Score=0;  //画质评分
        public float Loading_Score=0;  //加载评分
        public float Stalling_Score=0;  //卡顿评分
        //初始化缓冲指标
        public  int 	    UrlParseLatency			= 0;		//urlparse_latency
        public  int 	    InitBuffLatency			= 0;		//初始化及首帧缓冲耗时
        public  int 	    InitBuffRecvBytes		= 0;		//初始化及首帧缓冲期间接收到的字节数
        /**
         * Computed as InitBuffRecvBytes*8/InitBuffLatency, which gives bits per millisecond. For
         * example, 500000 bytes over 2000 ms gives 2000.0.
         */
        public  double		InitBuffAvgRate = 0;		//初始化及首帧缓冲平均速率
        public  long		InitBuffMaxRate = 0;		//初始化及首帧缓冲最大速率

        //播放/卡顿指标
        public  int 	    PlayDuration			= 0;		//播放时长
        /**
         * Measured from the byte counter at playback start to the counter at the last
         * receive-speed sample.
         */
        public  int 	    PlayPhaseRecvBytes		= 0;		//播放期间接收到的字节数 (含缓冲)
        public  int 	    ReBufferCount			= 0;		//重新缓冲次数
        public  int 	    ReBufferDuration		= 0;		//重新缓冲总时长
        public  int		    MaxSingleRebuffLatency	= 0;

        //整个阶段指标
        public  int 	    WholePhaseRecvBytes		= 0;		//整个阶段的播放字节数
        public  int 	    WholePhaseDuration		= 0;		//整个播放时长
        public  long		WholePhaseMaxRate = 0;		//整个阶段最大缓冲速率

        //Ping
        public  int 		RTT = 0;
        public  String 		video_server_ip	= "";			//服务器ip
        public  String 		video_server_loc = "";		//视频服务器地址
        public  int 	    duration_ms=0;				//影片长度(ms)
        public  String		video_codec = "";			//视频编码
        public  String		audio_codec = "";			//音频编码
        public  int 	    video_width = 0;			//video宽(素)
        public  int 		video_height = 0;			//video高(素)
        public  int 	    video_fps = 0;				//video帧率(帧/秒)
        public  int		    total_bitrate=0;			//总码率(bps)
        public  int 	    media_quality = 0;			//清晰度
        public  String		video_title	= "";			//影片信息
        public  String		url	= "";					//链接
        public  int			ping_loss_rate = 0;
        public  int			ScreenWidth = 0;
        public  int			ScreenHeight = 0;
        public  long		video_size = 0;			//视频字节数

        public  String 		firstReachHopIp		= "";		//第一个IP

        public  int		    firstReachHopIpRTT = 0;

        public  int 	    bitrate_change_count=0;			//	码流变化次数
        public  String		bitrate_distribution = "";			//码流变化时间段及码流
    }

}
