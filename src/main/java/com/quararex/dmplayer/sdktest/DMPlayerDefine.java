/*
 * Holds the integer and string constants shared by the player test code. These cover HTTPVS event
 * codes that parallel the EventListener callbacks, user action codes, interruption and error
 * reasons (each int paired with a _DESC string), and message levels. Values repeat across groups,
 * for example HTTPVS_INITED and MSG_INFO are both 1, so a number only has meaning together with
 * its group.
 */
package com.quararex.dmplayer.sdktest;

public class DMPlayerDefine {
    //RCU响应事件定义
    public static final String HTTPVS_MODULE_NAME = "httpvs";
    public static final int    RCU_TEST_TYPE_HTTPVS = 40;//视频

    /**
     * The event codes do not follow stage order. Init uses 1/-1, DNS 20–22, connect 23–25, URL
     * parse 30–32, GET and playback 2–16, KPI and segment reports 41/42, and messages 101.
     */
    public static final int    HTTPVS_INITED = 1;	//初始化
    public static final int    HTTPVS_INIT_FAILED = -1;
    public static final int    HTTPVS_DNS_START = 20;
    public static final int    HTTPVS_DNS_SUCCESS = 21;
    public static final int    HTTPVS_DNS_FAILED = 22;
    public static final int    HTTPVS_CONNECT_START = 23;
    public static final int    HTTPVS_CONNECT_SUCCESS = 24;
    public static final int    HTTPVS_CONNECT_FAILED = 25;

    public static final int   HTTPVS_URL_PARSE_START = 30;//URL解析开始
    public static final int   HTTPVS_URL_PARSE_SUCCESS = 31;//URL解析成功
    public static final int   HTTPVS_URL_PARSE_FAILED = 32;//URL解析失败
    /**
     * These codes sit below the DNS and connect codes even though sending the GET comes after
     * those stages, so code values cannot be compared to judge progress.
     */
    public static final int    HTTPVS_SENDGETCMD = 2; //发送GET、
    public static final int    HTTPVS_FIRSTDATA_ARRIVED = 3;
    public static final int    HTTPVS_SENDGETCMD_FAILED = 4;
    public static final int    HTTPVS_REPRODUCTION_START = 5; //播放开始
    public static final int    HTTPVS_REPRODUCTION_START_FAILED = 6; //播放开始失败
    public static final int    HTTPVS_QOS_ARRIVED = 7;//客户端QOS消息
    public static final int   HTTPVS_PLAY_QOS_ARRIVED = 8;//播放QOS消息上报。
    /**
     * Numerically, 41 and 42 fall outside the 2–16 playback range even though they are listed
     * among the QoS codes.
     */
    public static final int   HTTPVS_KPIS_REPORT = 41;//KPI上报。
    public static final int   HTTPVS_SEG_REPORT = 42;//分段信息上报。
    public static final int   HTTPVS_RECV_FINISH = 9;//播放网络buffer结束
    public static final int   HTTPVS_RECV_DROP = 10;
    public static final int    HTTPVS_REBUFFERING_START = 11;
    public static final int    HTTPVS_REBUFFERING_END = 12;
    public static final int    HTTPVS_PLAY_FINISH = 15;
    public static final int    HTTPVS_QUIT = 16;
    /**
     * Pairs by name with onMsg, whose MsgInfo refers back to the MSG_ levels at the end of this
     * class.
     */
    public static final int    HTTPVS_MSG = 101;


    //用户操作事件定义
    public static final int    START_TEST = 1001;   //开始测试：
    public static final int    STOP_TEST = 1006;   //停止测试：

    //YouTube用户操作事件定义
    public static final int    YOUTUBE_PLAY_VIDEO = 2001;//youtube播放视频

    //RCU中断原因定义
    public static final int	DROP_RCU_UNKNOWN = 0;
    public static final String DROP_RCU_UNKNOWN_DESC = "Unknown";
    public static final int	DROP_RCU_BUFFER_TIMEOUT = 4;	//缓冲超时
    public static final String DROP_RCU_BUFFER_TIMEOUT_DESC = "Buffer Timeout";
    public static final int	DROP_RCU_EXCEED_PEROFBUF = 5;	//超过指定缓冲百分比
    public static final String DROP_RCU_EXCEED_PEROFBUF_DESC = "Exceed the percentage of buffering";
    public static final int	DROP_RCU_EXCEED_NUMOFBUF = 6;	//超过指定缓冲次数
    public static final String DROP_RCU_EXCEED_NUMOFBUF_DESC = "Exceed the number of buffering";
    public static final int	DROP_RCU_USERSTOP = -101;		//用户停止
    public static final String DROP_RCU_USERSTOP_DESC = "User Stop";
    public static final int	DROP_RCU_NODATA = -103;		//无数据
    public static final String DROP_RCU_NODATA_DESC = "No Data";

    //错误原因定义
    public static final int    DROP_REASON_UNKNOWN = 1000;
    public static final String DROP_REASON_UNKNOWN_DESC = "unknown";
    public static final int    DROP_REASON_USERSTOP = 1002;           //用户停止
    public static final String DROP_REASON_USERSTOP_DESC = "user stop";
    public static final int	DROP_REASON_URLPARSE = 1172;		//urlparse failed
    public static final String DROP_REASON_URLPARSE_DESC = "urlparse failed";


    //错误信息提示级别定义
    /** 提示信息 */
    public static final int MSG_INFO		= 1;
    /** 告警信息 */
    public static final int MSG_WARN		= 2;
    /** 错误信息 */
    public static final int MSG_ERROR	= 3;
    public static final String VERSION = "----------------- Version 20180730 -----------------";    //版本号
}
