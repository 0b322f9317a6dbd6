/*
 * Tracks one playback test as a fixed chain of phases: init, URL parse, DNS, connect, send GET,
 * first data, reproduction start, and then receive finish or drop and play finish. Each phase's
 * flag and timestamp live in a shared PlayerContext. Each Process method marks its phase at most
 * once, fills in earlier phases that were skipped, and posts a message to a main-looper Handler
 * that forwards it to the EventListener. Subclasses are expected to call RequestStartTest and
 * StartOperateThread. The OperateThread polls DMPlayerMeasurement byte counters about every 10 ms
 * to infer the network phases, emit QoS once per second, compute the initial-buffering peak rate
 * and stop the test when a configured limit is hit. StartTest must run first, because it resets
 * the context and measurement and sets the business-begin flag that failure attribution relies on.
 */
package com.quararex.dmplayer.sdktest;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;

import com.datatests.common.Logger;
import com.quararex.dmplayer.util.DMGlobalData;
import com.quararex.dmplayer.util.UrlHelper;
import com.huawei.steadyspeed.DataInfo;
import com.huawei.steadyspeed.SteadySpeedClient;

import java.util.ArrayList;

//继承该类，便实现了对指标、状态的记录，event的上报，错误的处理
public class PlayerBase implements DMPlayerAPI
{
    private static final String TAG = "PlayerBase";

    protected Context mContext;
    protected Config mConfig;
    /**
     * Holds every phase flag and timestamp; the OperateThread reads and writes it concurrently
     * with whichever thread calls the Process methods.
     */
    protected PlayerContext mPlayerContext;
    /**
     * Source of the transmitted and received byte totals, rebuffering count and time, and media
     * position that drive the OperateThread's phase detection and limits.
     */
    protected DMPlayerMeasurement mMeasurement;

    /**
     * May be null, in which case the handler drops every message after the ProcessHandleMessage
     * hook.
     */
    protected EventListener mEventListener;
    /**
     * Null until StartOperateThread runs and again after StopOperateThread joins it.
     */
    protected OperateThread mOperateThread;
    protected int mUID;
    /**
     * Byte threshold on the cumulative received total at which the OperateThread declares
     * reproduction start; 300000 by default. It is also passed to the steady-speed client divided
     * by 1000, which gives 300 for the default.
     */
    protected long mBufferSize;

    /**
     * Host and IP reported in the DNS-success event that the OperateThread fabricates once traffic
     * appears; both stay empty unless a subclass sets them.
     */
    protected String mUrlDest;
    protected String mUrlDestIp;
    protected String mServerIp;
    protected String mServerRegion;

    /**
     * Initial-buffering rate in bits per second, chosen when reproduction start is detected; zero
     * until then and after each StartTest.
     */
    protected int mInitBuffMaxRate;

    /**
     * When uid is zero or negative, the application's own uid is used. DMPlayerMeasurement is
     * built last so that it receives that final uid.
     */
    public PlayerBase(Context context, EventListener eventListener, int uid)
    {
        mContext = context;

        mPlayerContext = new PlayerContext();
        mConfig = Config.Instance();

        // The self log is opened before the first Logger.i call so that the version line already
        // goes to that file.
        if (DMGlobalData.use_self_log) {
            String log_path = DMGlobalData.self_log_filename;
            Logger.open(log_path, true);
        }

        Logger.i(TAG, DMPlayerDefine.VERSION);

        mOperateThread = null;

        mEventListener = eventListener;
        mUID = uid;
        mBufferSize = 300000;

        mUrlDest = "";
        mUrlDestIp = "";
        mServerIp = "";
        mServerRegion = "";

        mInitBuffMaxRate = 0;

        if (mUID <= 0) {
            mUID = mContext.getApplicationInfo().uid;
        }

        mMeasurement = new DMPlayerMeasurement(mContext, mPlayerContext, mUID);
    }

    /**
     * Writes a static field, so the path applies to every instance, not just this one.
     */
    public void SetTordarelScriptPath(String path)
    {
        UrlParseTordarel.ScriptPath = path;
    }

    /**
     * Begins a run: applies the parameters to the shared Config and clears all phase state from a
     * previous run.
     */
    @Override
    public void StartTest(StartTestInfo info)
    {
        Logger.i(TAG, "++++++++++++StartTest++++++++++++");
        String desc = "System: android   UID: " + mUID;
        Logger.i(TAG, desc);
        mConfig.SetParams(info);
        mConfig.Print();

        // Resetting must come before mStateBusinessBegin is set, otherwise the reset would clear
        // the flag again.
        mPlayerContext.Reset();
        mMeasurement.Reset();

        mInitBuffMaxRate = 0;
        mPlayerContext.mTimeStampBusinessBegin = System.currentTimeMillis();
        // Until ProcessInited runs, this flag makes ProcessReasonalFailed report any failure as an
        // init failure.
        mPlayerContext.mStateBusinessBegin = true;
    }

    /**
     * Picks the closing event by how far the test got. Before reproduction start, the failure is
     * charged to the current phase. While data is still being received, a user-stop drop is
     * reported. Otherwise play finish is reported. A test that is already stopped returns at once,
     * so no second closing event is posted.
     */
    @Override
    public void StopTest()
    {/*normal stop*/
        Logger.i(TAG, "StopTest()");

        if (mPlayerContext.mStateTestStop) {
            return;
        }

        if(!mPlayerContext.mStateReproductionStart) {
            ProcessReasonalFailed(DMPlayerDefine.DROP_REASON_USERSTOP, DMPlayerDefine.DROP_REASON_USERSTOP_DESC);
        } else if(!mPlayerContext.mStateReceiveStoped) {
            ProcessReceiveDrop(DMPlayerDefine.DROP_RCU_USERSTOP, DMPlayerDefine.DROP_RCU_USERSTOP_DESC);
        } else {
            ProcessPlayFinish();
        }

        // Marks the test stopped but does not stop the OperateThread; that is left to
        // StopOperateThread.
        RequestStopTest();
    }

    /**
     * Fills in URL-parse start and success silently, without posting messages, only when neither
     * was recorded. If parsing started but never succeeded, nothing is filled in. The fill-in runs
     * before the idempotence check, which is harmless because both calls are themselves
     * idempotent.
     */
    protected void RequestStartTest()
    {//user start
        if (!mPlayerContext.mStateUrlParseStart &&
                !mPlayerContext.mStateUrlParseSuccess) {
            Logger.i(TAG, "Patch process url parse.");
            ProcessUrlParseStart(false);
            ProcessUrlParseSuccess(false);
        }

        Logger.i(TAG, "RequestStartTest()");

        if (mPlayerContext.mStateTestStart) {
            return;
        }

        // This timestamp is the zero point for the prebuffer timeout and the playtime limit in the
        // OperateThread.
        mPlayerContext.mTimeStampTestStart = System.currentTimeMillis();
        mPlayerContext.mStateTestStart = true;

        // START_TEST has no case in ProcessHandlerCallback. It reaches a listener only through a
        // ProcessHandleMessage override.
        mProcessHandler.obtainMessage(DMPlayerDefine.START_TEST).sendToTarget();
    }

    protected void RequestStopTest()
    {
        Logger.i(TAG, "RequestStopTest()");

        if(mPlayerContext.mStateTestStop) {
            return;
        }

        // Once set, a later StopTest returns without posting a closing event.
        mPlayerContext.mTimeStampTestStop = System.currentTimeMillis();
        mPlayerContext.mStateTestStop = true;

        // STOP_TEST, like START_TEST, is not dispatched by ProcessHandlerCallback.
        mProcessHandler.obtainMessage(DMPlayerDefine.STOP_TEST).sendToTarget();
    }

    /**
     * Joins any running thread first, so at most one OperateThread started through this method
     * runs at a time.
     */
    protected void StartOperateThread()
    {
        Logger.i(TAG, "StartOperateThread()");
        StopOperateThread();

        mOperateThread = new OperateThread();
        mOperateThread.start();
    }

    /**
     * Sets the volatile stop flag and blocks the caller until the loop finishes its current
     * iteration, which takes at least the 10 ms sleep plus one round of checks.
     */
    protected void StopOperateThread()
    {
        if(mOperateThread != null) {
            Logger.i(TAG, "StopOperateThread()");
            mOperateThread.StopFlag = true;
            try {
                mOperateThread.join();
            } catch(Exception e) {
                String desc = "OperateThread stop failed. msg:" + e.getMessage();
                Log.e(TAG, desc);
            }
            // Cleared even when join threw, so the next StartOperateThread does not try to stop
            // the same thread again.
            mOperateThread = null;
        }
    }

    /**
     * Polling loop that turns byte counters into phase events and applies the configured limits.
     * All of its sampling state lives in these fields, so a new thread starts from scratch.
     */
    protected class OperateThread extends Thread
    {
        /**
         * Volatile so that a write from StopOperateThread on another thread is seen by the loop.
         */
        public volatile boolean StopFlag = false;

        private long meas_qos_interval = 1000;// 1s
        /**
         * Milliseconds after first data at which the last QoS report was due; it advances in fixed
         * 1000 ms steps.
         */
        private long last_meas_qos_time = 0;

        private boolean calc_inited = false;

        /**
         * Window state for the peak-rate estimate: byte total and time at the start of the current
         * window of at least 100 ms, and the highest rate seen so far.
         */
        private long max_pre_recv_bytes = 0;
        private long max_pre_calc_time = 0;
        private long max_calc_interval_ms = 100;// 100ms
        private int max_recv_speed_bps = 0;

        /**
         * Start time of initial buffering and the time of the last 10 ms traffic sample.
         */
        private long steady_start_calc_time = 0;
        private long steady_pre_calc_time = 0;
        private long steady_calc_interval_ms = 10;

        private DataInfo dataInfo = new DataInfo();
        private SteadySpeedClient steadySpeedClient = new SteadySpeedClient();
        /**
         * Each entry is "cumulativeRecvBytes,timeMs", handed to the steady-speed client when
         * initial buffering ends.
         */
        private ArrayList<String> trafficSamples = new ArrayList<String>();

        @Override
        public void run()
        {
            Logger.i(TAG, "OperateThread running...");

            while(!StopFlag) {
                try {
                    // An interrupt during the sleep ends the loop and therefore the thread.
                    Thread.sleep(10);
                } catch(Exception e) {
                    String desc = "MeasQosThread sleep failed. msg:" + e.getMessage();
                    Log.e(TAG, desc);
                    break;
                }

                long cur_time = System.currentTimeMillis();

                if (mPlayerContext.mStateFirstDataArrived) {
                    // The QoS schedule catches up rather than skipping. For example, with
                    // last_meas_qos_time at 1000 and delay at 2015, one report goes out and the
                    // value becomes 2000. After a 3.5 s stall, further reports follow on the next
                    // iterations, about 10 ms apart, until the schedule catches up.
                    int delay = (int) (cur_time - mPlayerContext.mTimeStampFirstDataArrived);
                    if (delay >= last_meas_qos_time + meas_qos_interval) {
                        DMPlayerAPI.QosInfo info = new DMPlayerAPI.QosInfo();

                        // MeasureTime is the actual elapsed time, not the 1000 ms boundary that
                        // triggered the report.
                        info.MeasureTime = delay;
                        ProcessQosArrived(info);
                        ProcessPlayQosArrived(new DMPlayerAPI.PlayQosInfo());

                        last_meas_qos_time += meas_qos_interval;
                    }
                }

                //check connect start
                if (!mPlayerContext.mStateConnectStart) {
                    // Any transmitted byte counts as the start of the connection.
                    long trans_bytes = mMeasurement.GetTransTotalBytes();
                    if (trans_bytes > 0) {
                        DMPlayerAPI.dnssucc_info succ_info = new DMPlayerAPI.dnssucc_info();
                        succ_info.host = mUrlDest;
                        succ_info.ip = mUrlDestIp;
                        succ_info.delay = 0;
                        // DNS success is recorded before connect start, with messages enabled. Its
                        // delay of 0 makes ProcessDNSSuccess compute the delay from timestamps.
                        // Because this runs first, the silent DNS fill-in in ProcessConnectStart
                        // is skipped.
                        ProcessDNSSuccess(succ_info, true);

                        String desc = "ProcessConnectStart. trans_bytes:" + trans_bytes;
                        Logger.i(TAG, desc);
                        ProcessConnectStart();
                    }
                }

                //check connect success
                if (!mPlayerContext.mStateConnectSuccess &&
                        mPlayerContext.mStateConnectStart) {
                    long trans_bytes = mMeasurement.GetTransTotalBytes();
                    // Connect success needs more than 50 transmitted bytes. It can fire in the
                    // same iteration as connect start, and the GET-sent event is posted right
                    // after it.
                    if (trans_bytes > 50) {
                        String desc = "ProcessConnectSuccess. trans_bytes:" + trans_bytes;
                        Logger.i(TAG, desc);
                        ProcessConnectSuccess();
                        ProcessSendGetCmd(new DMPlayerAPI.send_get_info());
                    }
                }

                if (!mPlayerContext.mStateFirstDataArrived &&
                        mPlayerContext.mStateConnectSuccess) {
                    long recv_bytes = mMeasurement.GetRecvTotalBytes();
                    // First data needs more than 100 received bytes, checked only after connect
                    // success.
                    if (recv_bytes > 100) {
                        String desc = "ProcessFirstDataArrived. recv_bytes:" + recv_bytes;
                        Logger.i(TAG, desc);
                        ProcessFirstDataArrived();
                    }
                }

                // Initial-buffering phase, which runs from first data until the received total
                // reaches mBufferSize.
                if (!mPlayerContext.mStateReproductionStart &&
                        mPlayerContext.mStateFirstDataArrived) {

                    /*init parameter*/
                    if (!calc_inited) {
                        // One-time setup. It records the baseline byte count and time, and fills
                        // DataInfo with the configured prebuffer time converted from milliseconds
                        // to seconds, the site label, and the RTT as a string.
                        calc_inited = true;

                        max_pre_recv_bytes = mMeasurement.GetRecvTotalBytes();
                        max_pre_calc_time = System.currentTimeMillis();
                        steady_start_calc_time = steady_pre_calc_time = max_pre_calc_time;

                        dataInfo.setFirstBufRxBytesFromCreate(max_pre_recv_bytes);
                        dataInfo.setStartCreatetime(steady_start_calc_time);
                        //initial_buffer_size(s)
                        dataInfo.setInitialBufferSizeUserDefined(mConfig.prebuffer_time_ms / 1000);
                        dataInfo.setWebsiteName(GetWebsiteName(mConfig.url));
                        dataInfo.setPingNumBytesVideoServerAvgRTT(String.valueOf(mMeasurement.GetRTT()));
                    }

                    /*whole buffering max speed*/
                    if (cur_time >= max_pre_calc_time + max_calc_interval_ms) {
                        long max_cur_recv_bytes = mMeasurement.GetRecvTotalBytes();
                        long max_cur_calc_time = System.currentTimeMillis();

                        long delay = max_cur_calc_time - max_pre_calc_time;
                        long recv_bytes = max_cur_recv_bytes - max_pre_recv_bytes;

                        int recv_speed_bps = (delay <= 0) ? 0 : (int) (recv_bytes * 8 / (delay / 1000.0));
                        if (recv_speed_bps > max_recv_speed_bps) {
                            max_recv_speed_bps = recv_speed_bps;
                        }

                        max_pre_recv_bytes = max_cur_recv_bytes;
                        max_pre_calc_time = max_cur_calc_time;
                    }

                    /* every 10ms package*/
                    if (cur_time >= steady_pre_calc_time + steady_calc_interval_ms) {
                        long steady_cur_recv_bytes = mMeasurement.GetRecvTotalBytes();
                        long steady_cur_calc_time = System.currentTimeMillis();

                        String item = steady_cur_recv_bytes + "," + steady_cur_calc_time;
                        trafficSamples.add(item);

                        steady_pre_calc_time = steady_cur_calc_time;
                    }

                    long recv_bytes = mMeasurement.GetRecvTotalBytes();
                    // Compares the cumulative received total, not the bytes received since the
                    // baseline, with mBufferSize.
                    if (recv_bytes >= mBufferSize) {
                        dataInfo.setCreate_to_play_time(System.currentTimeMillis() - steady_start_calc_time);

                        steadySpeedClient.initTrafficArrayByLog(trafficSamples, dataInfo);
                        // The buffer size is passed in thousands of bytes; the result is in kbps,
                        // and zero or less means no usable steady speed.
                        int steadySpeedResult_kbps = steadySpeedClient.getInitBufPeekThr((int)(mBufferSize / 1000));

                        String desc = "DataInfo-> \r\n"
                                + " FirstBufRxBytesFromCreate:" + dataInfo.getFirstBufRxBytesFromCreate() + "\r\n"
                                + " StartCreatetime:" + dataInfo.getStartCreatetime() + "\r\n"
                                + " InitialBufferSizeUserDefined:" + dataInfo.getInitialBufferSizeUserDefined() + "\r\n"
                                + " WebsiteName:" + dataInfo.getWebsiteName() + "\r\n"
                                + " PingNumBytesVideoServerAvgRTT:" + dataInfo.getPingNumBytesVideoServerAvgRTT() + "\r\n"
                                + " Create_to_play_time:" + dataInfo.getCreate_to_play_time();
                        Logger.i(TAG, desc);

                        desc = "ProcessReproductionStart:\r\n"
                                + " buffer_size:" + mBufferSize + "\r\n"
                                + " recv_bytes:" + recv_bytes + "\r\n"
                                + " max_recv_speed_bps:" + max_recv_speed_bps + "\r\n"
                                + " steadySpeedResult(kbps):" + steadySpeedResult_kbps;
                        Logger.i(TAG, desc);

                        // A positive steady speed wins and is converted to bps, so 2500 kbps
                        // becomes 2,500,000. Otherwise the peak window rate is used.
                        if (steadySpeedResult_kbps > 0) {
                            mInitBuffMaxRate = steadySpeedResult_kbps * 1000;
                            desc = "Use steady speed:" + mInitBuffMaxRate;
                            Logger.i(TAG, desc);
                        } else {
                            mInitBuffMaxRate = max_recv_speed_bps;
                            desc = "Use max receive speed:" + mInitBuffMaxRate;
                            Logger.i(TAG, desc);
                        }

                        // Sets mStateReproductionStart, so this whole block is skipped from the
                        // next iteration on.
                        ProcessReproductionStart(new ReproductionStartInfo());
                    }

                }

                // The prebuffer timeout counts from test start, not from first data. A value of
                // zero or less disables it.
                if (mConfig.prebuffer_timeout_ms > 0 &&
                        mPlayerContext.mStateTestStart &&
                        !mPlayerContext.mStateReproductionStart) {
                    if (cur_time - mPlayerContext.mTimeStampTestStart >= mConfig.prebuffer_timeout_ms) {
                        String desc = "prebuffer timeout. timeout_ms:" + mConfig.prebuffer_timeout_ms;
                        Logger.i(TAG, desc);
                        // The failure is charged to whichever phase is still open. The test is
                        // then stopped and the thread exits by itself, while mOperateThread still
                        // refers to it.
                        ProcessReasonalFailed(DMPlayerDefine.DROP_RCU_BUFFER_TIMEOUT, DMPlayerDefine.DROP_RCU_BUFFER_TIMEOUT_DESC);
                        RequestStopTest();
                        break;
                    }
                }

                // The playtime limit covers the whole test from test start, including initial
                // buffering.
                if (mConfig.playtime_ms > 0 &&
                        mPlayerContext.mStateTestStart) {
                    long play_time_end = cur_time;
                    int play_time_ms = (int) (play_time_end - mPlayerContext.mTimeStampTestStart);

                    if (play_time_ms >= mConfig.playtime_ms) {
                        String desc = "playtime_ms timeout.";
                        Logger.i(TAG, desc);
                        if (!mPlayerContext.mStateReproductionStart) {
                            desc = "mStateReproductionStart false";
                            Logger.i(TAG, desc);
                            ProcessReasonalFailed(DMPlayerDefine.DROP_REASON_UNKNOWN, DMPlayerDefine.DROP_REASON_UNKNOWN_DESC);
                        } else if (!mPlayerContext.mStateReceiveStoped) {
                            desc = "play time finish. play_time_ms:" + play_time_ms;
                            Logger.i(TAG, desc);
                            // With ps_call set, reaching the limit counts as a normal finish;
                            // otherwise it is reported as a drop with the buffer-timeout reason.
                            if (mConfig.ps_call) {
                                ProcessReceiveFinish(new DMPlayerAPI.RecvFinishInfo());
                                ProcessPlayFinish();
                            } else {
                                ProcessReceiveDrop(DMPlayerDefine.DROP_RCU_BUFFER_TIMEOUT, DMPlayerDefine.DROP_RCU_BUFFER_TIMEOUT_DESC);
                            }
                        } else {
                            ProcessPlayFinish();
                        }

                        RequestStopTest();
                        break;
                    }
                }

                // This limit counts media position after reproduction start, not wall-clock time.
                if (mConfig.media_play_time_ms > 0 &&
                        mPlayerContext.mStateReproductionStart) {
                    long cur_pos = mMeasurement.GetMediaPlayTimeMs();

                    if (cur_pos >= mConfig.media_play_time_ms) {
                        String desc = "media play time finish. cur_pos:" + cur_pos;
                        Logger.i(TAG, desc);
                        if (mConfig.ps_call) {
                            ProcessReceiveFinish(new DMPlayerAPI.RecvFinishInfo());
                            ProcessPlayFinish();
                        } else {
                            ProcessReceiveDrop(DMPlayerDefine.DROP_RCU_BUFFER_TIMEOUT, DMPlayerDefine.DROP_RCU_BUFFER_TIMEOUT_DESC);
                        }

                        RequestStopTest();
                        break;
                    }
                }

                // Limit on total rebuffering time. The drop reason depends on whether the
                // configuration treats the limit as a percentage.
                if (mConfig.buffering_time_ms > 0 &&
                        mPlayerContext.mStateReproductionStart &&
                        mMeasurement.GetReBufferingTimeMs() >= mConfig.buffering_time_ms) {
                    String desc = "exceed buffering_time_ms:" + mMeasurement.GetReBufferingTimeMs();
                    Logger.i(TAG, desc);

                    int reason = DMPlayerDefine.DROP_RCU_UNKNOWN;
                    String reason_desc = DMPlayerDefine.DROP_RCU_UNKNOWN_DESC;

                    if (mConfig.use_buffering_percent) {
                        reason = DMPlayerDefine.DROP_RCU_EXCEED_PEROFBUF;
                        reason_desc = DMPlayerDefine.DROP_RCU_EXCEED_PEROFBUF_DESC;
                    } else {
                        reason = DMPlayerDefine.DROP_RCU_BUFFER_TIMEOUT;
                        reason_desc = DMPlayerDefine.DROP_RCU_BUFFER_TIMEOUT_DESC;
                    }

                    ProcessReceiveDrop(reason, reason_desc);
                    RequestStopTest();
                    break;
                }

                // Limit on the number of rebuffering events; reaching the limit stops the test.
                if (mConfig.buffering_counts > 0 &&
                        mPlayerContext.mStateReproductionStart &&
                        mMeasurement.GetReBufferingCount() >= mConfig.buffering_counts) {
                    String desc = "exceed buffering_counts:" + mMeasurement.GetReBufferingCount();
                    Logger.i(TAG, desc);

                    ProcessReceiveDrop(DMPlayerDefine.DROP_RCU_EXCEED_NUMOFBUF, DMPlayerDefine.DROP_RCU_EXCEED_NUMOFBUF_DESC);
                    RequestStopTest();
                    break;
                }

                // Subclass hook, run on this thread after every iteration that did not end the
                // loop.
                OperateThreadExtend();
            }

            Logger.i(TAG, "OperateThread finish");
        }
    }

    /**
     * Empty by default. It is called from the OperateThread, so overrides must not assume the main
     * thread.
     */
    protected void OperateThreadExtend()
    {
    }

    /**
     * Like most phase methods below, it returns early if the flag is set, then stamps the time,
     * sets the flag and posts one message. A repeated call therefore posts nothing.
     */
    protected void ProcessInited()
    {
        Logger.i(TAG, "ProcessInited()");

        if (mPlayerContext.mStateInited) {
            return;
        }

        mPlayerContext.mTimeStampInited = System.currentTimeMillis();
        mPlayerContext.mStateInited = true;

        mProcessHandler.obtainMessage(DMPlayerDefine.HTTPVS_INITED).sendToTarget();
    }

    /**
     * All failure methods share the single mStateFailed flag, so only the first failure of any
     * kind in a run is posted and later ones are ignored.
     */
    protected void ProcessInitFailed(int reason, String desc)
    {
        Logger.i(TAG, "ProcessInitFailed()");

        if (mPlayerContext.mStateFailed) {
            return;
        }

        mPlayerContext.mStateFailed = true;

        DMPlayerAPI.FailedInfo info = new DMPlayerAPI.FailedInfo();
        info.reason = reason;
        info.desc = desc;

        mProcessHandler.obtainMessage(DMPlayerDefine.HTTPVS_INIT_FAILED, info).sendToTarget();
    }

    /**
     * With sendMessage false only the timestamp and flag are recorded, which is how
     * RequestStartTest fills in the phase silently.
     */
    protected void ProcessUrlParseStart(boolean sendMessage)
    {
        Logger.i(TAG, "ProcessUrlParseStart()");

        if (mPlayerContext.mStateUrlParseStart) {
            return;
        }

        mPlayerContext.mTimeStampUrlParseStart = System.currentTimeMillis();
        mPlayerContext.mStateUrlParseStart = true;

        if(sendMessage) {
            mProcessHandler.obtainMessage(DMPlayerDefine.HTTPVS_URL_PARSE_START).sendToTarget();
        }
    }

    protected void ProcessUrlParseSuccess(boolean sendMessage)
    {
        Logger.i(TAG, "ProcessUrlParseSuccess()");

        if (mPlayerContext.mStateUrlParseSuccess) {
            return;
        }

        mPlayerContext.mTimeStampUrlParseSuccess = System.currentTimeMillis();
        mPlayerContext.mStateUrlParseSuccess = true;

        if(sendMessage) {
            mProcessHandler.obtainMessage(DMPlayerDefine.HTTPVS_URL_PARSE_SUCCESS).sendToTarget();
        }
    }

    protected void ProcessUrlParseFailed(int reason, String desc)
    {
        Logger.i(TAG, "ProcessUrlParseFailed()");

        if (mPlayerContext.mStateFailed) {
            return;
        }

        mPlayerContext.mStateFailed = true;

        DMPlayerAPI.FailedInfo info = new DMPlayerAPI.FailedInfo();
        info.reason = reason;
        info.desc = desc;

        mProcessHandler.obtainMessage(DMPlayerDefine.HTTPVS_URL_PARSE_FAILED, info).sendToTarget();
    }

    protected void ProcessDNSStart(DMPlayerAPI.dnsstart_info info, boolean sendMessage)
    {
        Logger.i(TAG, "ProcessDNSStart()");

        // Only a warning: the DNS start is still recorded even if the test was not started.
        if (!mPlayerContext.mStateTestStart) {
            Logger.w(TAG, "***Warning*** Missing RequestStartTest()");
        }

        if (mPlayerContext.mStateDNSStart) {
            return;
        }

        mPlayerContext.mTimeStampDNSStart = System.currentTimeMillis();
        mPlayerContext.mStateDNSStart = true;

        if (sendMessage) {
            mProcessHandler.obtainMessage(DMPlayerDefine.HTTPVS_DNS_START, info).sendToTarget();
        }
    }

    /**
     * The fill-in check runs before the idempotence check, so a missing DNS start is always
     * recorded first, using the host from info.
     */
    protected void ProcessDNSSuccess(DMPlayerAPI.dnssucc_info info, boolean sendMessage)
    {
        if (!mPlayerContext.mStateDNSStart) {
            Logger.w(TAG, "***Warning*** Patch ProcessDNSStart.");
            DMPlayerAPI.dnsstart_info start_info = new DMPlayerAPI.dnsstart_info();
            start_info.host = info.host;
            ProcessDNSStart(start_info, sendMessage);
        }

        Logger.i(TAG, "ProcessDNSSuccess()");

        if (mPlayerContext.mStateDNSSuccess) {
            return;
        }

        mPlayerContext.mTimeStampDNSSuccess = System.currentTimeMillis();
        mPlayerContext.mStateDNSSuccess = true;

        // A delay of zero or less is replaced with the time between the two stamps, so a start at
        // 1000 and success at 1120 gives 120. The mutated info is what the listener receives.
        if(info.delay <= 0) {
            info.delay = (int)(mPlayerContext.mTimeStampDNSSuccess - mPlayerContext.mTimeStampDNSStart);
        }

        if(sendMessage) {
            mProcessHandler.obtainMessage(DMPlayerDefine.HTTPVS_DNS_SUCCESS, info).sendToTarget();
        }
    }

    protected void ProcessDNSFailed(int reason, String desc)
    {
        Logger.i(TAG, "ProcessDNSFailed()");

        if (mPlayerContext.mStateFailed) {
            return;
        }
        mPlayerContext.mStateFailed = true;

        // Host, DNS server and delay are left blank because this path gets only a reason and a
        // description.
        DMPlayerAPI.dnsfail_info info = new DMPlayerAPI.dnsfail_info();
        info.host = "";
        info.delay = 0;
        info.dns_server = "";
        info.reason = reason;
        info.desc = desc;

        mProcessHandler.obtainMessage(DMPlayerDefine.HTTPVS_DNS_FAILED, info).sendToTarget();
    }

    /**
     * Fills in both DNS phases silently only when neither was recorded, so the timeline has no gap
     * before connect.
     */
    protected void ProcessConnectStart()
    {
        if (!mPlayerContext.mStateDNSStart &&
                !mPlayerContext.mStateDNSSuccess) {
            Logger.i(TAG, "Patch process DNS.");
            ProcessDNSStart(new DMPlayerAPI.dnsstart_info(), false);
            ProcessDNSSuccess(new DMPlayerAPI.dnssucc_info(), false);
        }

        Logger.i(TAG, "ProcessConnectStart()");

        if (mPlayerContext.mStateConnectStart) {
            return;
        }

        mPlayerContext.mTimeStampConnectStart = System.currentTimeMillis();
        mPlayerContext.mStateConnectStart = true;

        mProcessHandler.obtainMessage(DMPlayerDefine.HTTPVS_CONNECT_START).sendToTarget();
    }

    protected void ProcessConnectSuccess()
    {
        Logger.i(TAG, "ProcessConnectSuccess()");

        if (mPlayerContext.mStateConnectSuccess) {
            return;
        }

        mPlayerContext.mTimeStampConnectSuccess = System.currentTimeMillis();
        mPlayerContext.mStateConnectSuccess = true;

        mProcessHandler.obtainMessage(DMPlayerDefine.HTTPVS_CONNECT_SUCCESS).sendToTarget();
    }

    protected void ProcessConnectFailed(int reason, String desc)
    {
        Logger.i(TAG, "ProcessConnectFailed()");

        if (mPlayerContext.mStateFailed) {
            return;
        }

        mPlayerContext.mStateFailed = true;

        DMPlayerAPI.FailedInfo info = new DMPlayerAPI.FailedInfo();
        info.reason = reason;
        info.desc = desc;

        mProcessHandler.obtainMessage(DMPlayerDefine.HTTPVS_CONNECT_FAILED, info).sendToTarget();
    }

    protected void ProcessSendGetCmd(DMPlayerAPI.send_get_info info)
    {
        Logger.i(TAG, "ProcessSendGetCmd()");

        if (mPlayerContext.mStateSendGetCmd) {
            return;
        }

        mPlayerContext.mTimeStampSendGetCmd = System.currentTimeMillis();
        mPlayerContext.mStateSendGetCmd = true;

        mProcessHandler.obtainMessage(DMPlayerDefine.HTTPVS_SENDGETCMD, info).sendToTarget();
    }

    protected void ProcessSendGetCmdFailed(int reason, String desc)
    {
        Logger.i(TAG, "ProcessSendGetCmdFailed()");

        if (mPlayerContext.mStateFailed) {
            return;
        }

        mPlayerContext.mStateFailed = true;

        DMPlayerAPI.FailedInfo info = new DMPlayerAPI.FailedInfo();
        info.reason = reason;
        info.desc = desc;

        mProcessHandler.obtainMessage(DMPlayerDefine.HTTPVS_SENDGETCMD_FAILED, info).sendToTarget();
    }

    /**
     * This timestamp is the zero point for the OperateThread's once-per-second QoS schedule.
     */
    protected void ProcessFirstDataArrived()
    {
        Logger.i(TAG, "ProcessFirstDataArrived()");

        if (mPlayerContext.mStateFirstDataArrived) {
            return;
        }

        mPlayerContext.mTimeStampFirstDataArrived = System.currentTimeMillis();
        mPlayerContext.mStateFirstDataArrived = true;

        mProcessHandler.obtainMessage(DMPlayerDefine.HTTPVS_FIRSTDATA_ARRIVED).sendToTarget();
    }

    protected void ProcessReproductionStart(DMPlayerAPI.ReproductionStartInfo info)
    {
        Logger.i(TAG, "ProcessReproductionStart()");

        if (mPlayerContext.mStateReproductionStart) {
            return;
        }

        mPlayerContext.mTimeStampReproductionStart = System.currentTimeMillis();
        mPlayerContext.mStateReproductionStart = true;

        // The measurement is told about reproduction start before the byte total and prebuffering
        // time are read into info.
        mMeasurement.ReproductionStart();

        info.RecvTotalBytes = (int) mMeasurement.GetRecvTotalBytes();
        // No reproduction delay is measured here; it is always posted as 0.
        info.reproductionDelay = 0;
        info.initBufferLatency = mMeasurement.GetPreBufferingTimeMs();

        mProcessHandler.obtainMessage(DMPlayerDefine.HTTPVS_REPRODUCTION_START, info).sendToTarget();
    }

    protected void ProcessReproductionStartFailed(int reason, String desc)
    {
        Logger.i(TAG, "ProcessReproductionStartFailed()");

        if (mPlayerContext.mStateFailed) {
            return;
        }

        mPlayerContext.mStateFailed = true;

        DMPlayerAPI.ReproductionStartFailedInfo info = new DMPlayerAPI.ReproductionStartFailedInfo();
        info.reason = reason;
        info.desc = desc;

        mProcessHandler.obtainMessage(DMPlayerDefine.HTTPVS_REPRODUCTION_START_FAILED, info).sendToTarget();
    }

    protected void ProcessQosArrived(DMPlayerAPI.QosInfo info)
    {
        // Fills every QoS field from the measurement at call time; the VMOS value is fixed at
        // -9999 rather than measured.
        info.RecvTotalBytes = (int) mMeasurement.GetRecvTotalBytes();
        info.ReBufferTimes = mMeasurement.GetReBufferingCount();
        info.RebufferTimeMS = mMeasurement.GetReBufferingTimeMs();

        info.DVSNR_VMOS = -9999;

        info.CurRecvSpeed = mMeasurement.GetCurRecvSpeed();

        // -1 unless a subclass has called SetYoutubeMediaQuality.
        info.CurMediaQuality = GetYoutubeMediaQuality();

        String desc = "Qos-> TotalBytes:" + mMeasurement.GetRecvTotalBytes()
                + " CurRecvSpeed:" + info.CurRecvSpeed
                + " CurMediaQuality:" + info.CurMediaQuality;
        Logger.i(TAG, desc);

        mProcessHandler.obtainMessage(DMPlayerDefine.HTTPVS_QOS_ARRIVED, info).sendToTarget();
    }

    protected void ProcessPlayQosArrived(DMPlayerAPI.PlayQosInfo info)
    {
        // Posted unchanged, with no state flag; the OperateThread passes an empty PlayQosInfo.
        mProcessHandler.obtainMessage(DMPlayerDefine.HTTPVS_PLAY_QOS_ARRIVED, info).sendToTarget();
    }

    /**
     * A second begin without an end is logged and ignored, so the measurement sees each stall
     * exactly once.
     */
    protected void ProcessReBufferingBegin()
    {
        Logger.i(TAG, "ProcessReBufferingBegin()");

        if (mPlayerContext.mStateReBuffering) {
            Logger.w(TAG, "Already in rebuffering.");
            return;
        }

        mPlayerContext.mTimeStampReBufferingBeginLast = System.currentTimeMillis();
        mPlayerContext.mStateReBuffering = true;

        mMeasurement.ReBufferingBegin();

        mProcessHandler.obtainMessage(DMPlayerDefine.HTTPVS_REBUFFERING_START).sendToTarget();
    }

    protected void ProcessReBufferingEnd()
    {
        Logger.i(TAG, "ProcessReBufferingEnd()");

        // An end without a matching begin is ignored, keeping ReBufferingBegin and ReBufferingEnd
        // strictly paired.
        if (!mPlayerContext.mStateReBuffering) {
            Logger.w(TAG, "Already not in rebuffering.");
            return;
        }

        mPlayerContext.mTimeStampReBufferingEndLast = System.currentTimeMillis();
        mPlayerContext.mStateReBuffering = false;

        mMeasurement.ReBufferingEnd();

        mProcessHandler.obtainMessage(DMPlayerDefine.HTTPVS_REBUFFERING_END).sendToTarget();
    }

    /**
     * No state is kept, so every call posts a message.
     */
    protected void ProcessSegReport(DMPlayerAPI.SegInfo info)
    {
        Logger.i(TAG, "ProcessSegReport()");

        mProcessHandler.obtainMessage(DMPlayerDefine.HTTPVS_SEG_REPORT, info).sendToTarget();
    }

    protected void ProcessKpiReport(DMPlayerAPI.KpiInfo info)
    {
        Logger.i(TAG, "ProcessKpiReport()");

        mProcessHandler.obtainMessage(DMPlayerDefine.HTTPVS_KPIS_REPORT, info).sendToTarget();
    }

    /**
     * Synchronized together with ProcessReceiveDrop and ProcessPlayFinish, so the OperateThread
     * and a caller of StopTest cannot both close reception. An open rebuffering is ended first so
     * that its time is counted before reception stops.
     */
    protected synchronized void ProcessReceiveFinish(DMPlayerAPI.RecvFinishInfo info)
    {
        if (mPlayerContext.mStateReBuffering) {
            Logger.w(TAG, "***Warning*** Patch ProcessReBufferingEnd.");
            ProcessReBufferingEnd();
        }

        Logger.i(TAG, "ProcessReceiveFinish()");

        if (mPlayerContext.mStateReceiveStoped) {
            return;
        }

        mPlayerContext.mTimeStampReceiveStoped = System.currentTimeMillis();
        mPlayerContext.mStateReceiveStoped = true;

        info.VSNR_VMOS = -9999;

        mProcessHandler.obtainMessage(DMPlayerDefine.HTTPVS_RECV_FINISH, info).sendToTarget();
    }

    /**
     * Besides closing reception, it sets mStateFailed, so any later failure method posts nothing.
     * A KPI report built from a new KpiInfo is queued before the drop message, and the listener
     * receives them in that order.
     */
    protected synchronized void ProcessReceiveDrop(int reason, String desc)
    {
        if (mPlayerContext.mStateReBuffering) {
            Logger.w(TAG, "***Warning*** Patch ProcessReBufferingEnd.");
            ProcessReBufferingEnd();
        }

        String des = "ProcessReceiveDrop()" + " reason:" + reason + " desc:" + desc;
        Logger.i(TAG, des);

        if (mPlayerContext.mStateReceiveStoped) {
            return;
        }

        mPlayerContext.mTimeStampReceiveStoped = System.currentTimeMillis();
        mPlayerContext.mStateReceiveStoped = true;
        mPlayerContext.mStateFailed = true;

        KpiInfo kpi_info = new KpiInfo();
        ProcessKpiReport(kpi_info);

        RecvDropInfo info = new RecvDropInfo();
        info.reason = reason;
        info.VSNR_VMOS = -9999;

        mProcessHandler.obtainMessage(DMPlayerDefine.HTTPVS_RECV_DROP, info).sendToTarget();
    }

    /**
     * If reception was not closed yet, it is closed as a normal finish; the nested synchronized
     * call is allowed because Java monitors are reentrant. A KPI report is queued before the
     * play-finish message.
     */
    protected synchronized void ProcessPlayFinish()
    {
        if (!mPlayerContext.mStateReceiveStoped) {
            Logger.w(TAG, "***Warning*** Patch ProcessReceiveFinish.");
            ProcessReceiveFinish(new RecvFinishInfo());
        }

        Logger.i(TAG, "ProcessPlayFinish()");

        if (mPlayerContext.mStatePlayFinish) {
            return;
        }

        mPlayerContext.mTimeStampPlayFinish = System.currentTimeMillis();
        mPlayerContext.mStatePlayFinish = true;

        KpiInfo kpi_info = new KpiInfo();
        ProcessKpiReport(kpi_info);

        mProcessHandler.obtainMessage(DMPlayerDefine.HTTPVS_PLAY_FINISH).sendToTarget();
    }

    protected void ProcessQuit()
    {
        Logger.i(TAG, "ProcessQuit()");

        if (mPlayerContext.mStateQuit) {
            return;
        }

        mPlayerContext.mTimeStampQuit = System.currentTimeMillis();
        mPlayerContext.mStateQuit = true;

        mProcessHandler.obtainMessage(DMPlayerDefine.HTTPVS_QUIT).sendToTarget();
    }

    /**
     * No state is kept; each call posts one message.
     */
    protected void ProcessMsg(int type, int level, int code, String msg)
    {
        Logger.i(TAG, "ProcessMsg()");

        MsgInfo info = new MsgInfo();
        info.type = type;
        info.level = level;
        info.code = code;
        info.msg = msg;

        mProcessHandler.obtainMessage(DMPlayerDefine.HTTPVS_MSG, info).sendToTarget();
    }

    /**
     * 合理化错误处理
     */
    protected void ProcessReasonalFailed(int reason, String desc)
    {
        if(mPlayerContext.mStateBusinessBegin &&
                !mPlayerContext.mStateInited) {
            ProcessInitFailed(reason, desc);
        } else if(mPlayerContext.mStateUrlParseStart &&
                !mPlayerContext.mStateUrlParseSuccess) {
            ProcessUrlParseFailed(reason, desc);
        } else if(mPlayerContext.mStateDNSStart &&
                !mPlayerContext.mStateDNSSuccess) {
            ProcessDNSFailed(reason, desc);
        } else if(mPlayerContext.mStateConnectStart &&
                !mPlayerContext.mStateConnectSuccess) {
            ProcessConnectFailed(reason, desc);
        } else if(mPlayerContext.mStateConnectSuccess &&
                !mPlayerContext.mStateSendGetCmd) {
            ProcessSendGetCmdFailed(reason, desc);
        } else if(mPlayerContext.mStateSendGetCmd &&
                !mPlayerContext.mStateFirstDataArrived) {
            ProcessReproductionStartFailed(reason, desc);
        } else if(mPlayerContext.mStateFirstDataArrived &&
                !mPlayerContext.mStateReproductionStart) {
            ProcessReproductionStartFailed(reason, desc);
        } else if(!mPlayerContext.mStateBusinessBegin ||
                (mPlayerContext.mStateInited &&
                        !mPlayerContext.mStateUrlParseStart) ||
                (mPlayerContext.mStateUrlParseSuccess &&
                        !mPlayerContext.mStateDNSStart) ||
                (mPlayerContext.mStateDNSSuccess &&
                        !mPlayerContext.mStateConnectStart)) {
            ProcessMsg(DMPlayerDefine.RCU_TEST_TYPE_HTTPVS, DMPlayerDefine.MSG_WARN, reason, desc);
        }
    }

    /**
     * Bound to the main looper, so every listener callback runs on the main thread in the order
     * the messages were posted, whichever thread posted them.
     */
    protected Handler mProcessHandler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            // The single-pass do-while lets break skip the callback when there is no listener.
            do {
                if(!ProcessHandleMessage(msg)) {
                    return;
                }

                if(mEventListener == null) {
                    break;
                }

                ProcessHandlerCallback(msg);
            } while(false);
        }
    };

    /**
     * Hook called on the main thread before dispatch; returning false suppresses the listener
     * callback for that message.
     */
    protected boolean ProcessHandleMessage(Message msg)
    {
        return true;
    }

    /**
     * Each case matches the code posted by a Process method, and msg.obj is cast to the
     * type that method posted. Codes without a case are ignored.
     */
    protected void ProcessHandlerCallback(Message msg)
    {
        // Reached only with a non-null listener. A case throws ClassCastException if a message's
        // obj does not have the type its cast expects.
        switch (msg.what) {
            case DMPlayerDefine.HTTPVS_INITED: {
                Logger.i(TAG, "HTTPVS_INITED");
                mEventListener.onInited();
                break;
            }
            case DMPlayerDefine.HTTPVS_INIT_FAILED: {
                Logger.i(TAG, "HTTPVS_INIT_FAILED");
                DMPlayerAPI.FailedInfo info = (DMPlayerAPI.FailedInfo) msg.obj;
                mEventListener.onInitFailed(info);
                break;
            }
            case DMPlayerDefine.HTTPVS_SENDGETCMD: {
                Logger.i(TAG, "HTTPVS_SENDGETCMD");
                mEventListener.onSendGet((DMPlayerAPI.send_get_info) msg.obj);
                break;
            }
            case DMPlayerDefine.HTTPVS_FIRSTDATA_ARRIVED: {
                Logger.i(TAG, "HTTPVS_FIRSTDATA_ARRIVED");
                mEventListener.onFirstDataArrived();
                break;
            }
            case DMPlayerDefine.HTTPVS_SENDGETCMD_FAILED: {
                Logger.i(TAG, "HTTPVS_SENDGETCMD_FAILED");
                mEventListener.onSendGetFailed((DMPlayerAPI.FailedInfo) msg.obj);
                break;
            }
            case DMPlayerDefine.HTTPVS_QOS_ARRIVED: {
                Logger.i(TAG, "HTTPVS_QOS_ARRIVED");
                mEventListener.onQosArrived((DMPlayerAPI.QosInfo) msg.obj);
                break;
            }
            case DMPlayerDefine.HTTPVS_PLAY_QOS_ARRIVED: {
                Logger.i(TAG, "HTTPVS_PLAY_QOS_ARRIVED");
                mEventListener.onPlayQosArrived((DMPlayerAPI.PlayQosInfo) msg.obj);
                break;
            }
            case DMPlayerDefine.HTTPVS_REPRODUCTION_START: {
                Logger.i(TAG, "HTTPVS_REPRODUCTION_START");
                mEventListener.onReproductionStart((DMPlayerAPI.ReproductionStartInfo) msg.obj);
                break;
            }
            case DMPlayerDefine.HTTPVS_REPRODUCTION_START_FAILED: {
                Logger.i(TAG, "HTTPVS_REPRODUCTION_START_FAILED");
                mEventListener.onReproductionStartFailed((DMPlayerAPI.ReproductionStartFailedInfo) msg.obj);
                break;
            }
            case DMPlayerDefine.HTTPVS_SEG_REPORT: {
                Logger.i(TAG, "HTTPVS_SEG_REPORT");
                mEventListener.onSegReport((DMPlayerAPI.SegInfo) msg.obj);
                break;
            }
            case DMPlayerDefine.HTTPVS_KPIS_REPORT: {
                Logger.i(TAG, "HTTPVS_KPIS_REPORT");
                mEventListener.onKPISReport((DMPlayerAPI.KpiInfo) msg.obj);
                break;
            }
            case DMPlayerDefine.HTTPVS_RECV_FINISH: {
                Logger.i(TAG, "HTTPVS_RECV_FINISH");
                mEventListener.onRecvFinish((DMPlayerAPI.RecvFinishInfo) msg.obj);
                break;
            }
            case DMPlayerDefine.HTTPVS_PLAY_FINISH: {
                Logger.i(TAG, "HTTPVS_PLAY_FINISH");
                mEventListener.onPlayFinish();
                break;
            }
            case DMPlayerDefine.HTTPVS_QUIT: {
                Logger.i(TAG, "HTTPVS_QUIT");
                mEventListener.onQuit();
                break;
            }
            case DMPlayerDefine.HTTPVS_RECV_DROP: {
                Logger.i(TAG, "HTTPVS_RECV_DROP");
                mEventListener.onRecvDrop((DMPlayerAPI.RecvDropInfo) msg.obj);
                break;
            }
            case DMPlayerDefine.HTTPVS_REBUFFERING_START: {
                Logger.i(TAG, "HTTPVS_REBUFFERING_START");
                mEventListener.onReBufferingStart();
                break;
            }
            case DMPlayerDefine.HTTPVS_REBUFFERING_END: {
                Logger.i(TAG, "HTTPVS_REBUFFERING_END");
                mEventListener.onReBufferingEnd();
                break;
            }
            case DMPlayerDefine.HTTPVS_DNS_START: {
                Logger.i(TAG, "HTTPVS_DNS_START");
                mEventListener.onDNSStart((DMPlayerAPI.dnsstart_info) msg.obj);
                break;
            }
            case DMPlayerDefine.HTTPVS_DNS_SUCCESS: {
                Logger.i(TAG, "HTTPVS_DNS_SUCCESS");
                mEventListener.onDNSSuccess((DMPlayerAPI.dnssucc_info) msg.obj);
                break;
            }
            case DMPlayerDefine.HTTPVS_DNS_FAILED: {
                Logger.i(TAG, "HTTPVS_DNS_FAILED");
                mEventListener.onDNSFailed((DMPlayerAPI.dnsfail_info) msg.obj);
                break;
            }
            case DMPlayerDefine.HTTPVS_CONNECT_START: {
                Logger.i(TAG, "HTTPVS_CONNECT_START");
                mEventListener.onConnectStart();
                break;
            }
            case DMPlayerDefine.HTTPVS_CONNECT_SUCCESS: {
                Logger.i(TAG, "HTTPVS_CONNECT_SUCCESS");
                mEventListener.onConnectSuccess();
                break;
            }
            case DMPlayerDefine.HTTPVS_CONNECT_FAILED: {
                Logger.i(TAG, "HTTPVS_CONNECT_FAILED");
                mEventListener.onConnectFailed((DMPlayerAPI.FailedInfo) msg.obj);
                break;
            }
            case DMPlayerDefine.HTTPVS_URL_PARSE_START: {
                Logger.i(TAG, "HTTPVS_URL_PARSE_START");
                mEventListener.onUrlParseStart();
                break;
            }
            case DMPlayerDefine.HTTPVS_URL_PARSE_SUCCESS: {
                Logger.i(TAG, "HTTPVS_URL_PARSE_SUCCESS");
                mEventListener.onUrlParseSuccess();
                break;
            }
            case DMPlayerDefine.HTTPVS_URL_PARSE_FAILED: {
                Logger.i(TAG, "HTTPVS_URL_PARSE_FAILED");
                mEventListener.onUrlParseFailed((DMPlayerAPI.FailedInfo) msg.obj);
                break;
            }
            case DMPlayerDefine.HTTPVS_MSG: {
                Logger.i(TAG, "HTTPVS_MSG");
                MsgInfo info = (MsgInfo) msg.obj;
                mEventListener.onMsg(info);
                break;
            }
        }
    }

    /**
     * Fills a Rect with the size that Display.getRectSize reports for the default display.
     */
    protected Rect getScreenRectSize()
    {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Rect outSize = new Rect();
        wm.getDefaultDisplay().getRectSize(outSize);
        return outSize;
    }

    /**
     * Returns the host when UrlHelper parses the URL, and the whole input unchanged when it does
     * not.
     */
    protected String GetUrlDestination(String url)
    {
        String dest = url;
        UrlHelper url_util = UrlHelper.Parse(url);

        if (!url_util.isSuccess()) {
            return dest;
        }
        dest = url_util.getHost();

        return dest;
    }

    /**
     * Checks the host against a fixed list of substrings in order, and the first match wins. The
     * dotted qq pattern needs dots on both sides. Two substrings map to the same label. An
     * unmatched host gives "unknown", or "unknown_hpd" for HPD streams. A URL that does not parse
     * returns an empty string with no suffix.
     */
    protected String GetWebsiteName(String url)
    {
        String WebSiteName = "";
        UrlHelper url_util = UrlHelper.Parse(url);
        if (!url_util.isSuccess()) {
            return WebSiteName;
        }

        String host = url_util.getHost();
        if (host.indexOf("youku") >= 0) {
            WebSiteName = "youku";
        } else if (host.indexOf("iqiyi") >= 0) {
            WebSiteName = "iqiyi";
        } else if (host.indexOf("sohu") >= 0) {
            WebSiteName = "sohu";
        } else if (host.indexOf(".qq.") >= 0) {
            WebSiteName = "qq";
        } else if (host.indexOf("ku6") >= 0) {
            WebSiteName = "ku6";
        } else if (host.indexOf("pptv") >= 0) {
            WebSiteName = "pptv";
        } else if (host.indexOf("tudou") >= 0) {
            WebSiteName = "tudou";
        } else if (host.indexOf("youtube") >= 0) {
            WebSiteName = "youtube";
        } else if (host.indexOf("youtu.be") >= 0) {
            WebSiteName = "youtube";
        } else {
            WebSiteName = "unknown";
        }

        if (mConfig.stream_type == DMPlayerUrlParser.STREAM_TYPE_HPD) {
            WebSiteName += "_hpd";
        }

        return WebSiteName;
    }

    /**
     * Media quality reported in every QoS event; -1 until a subclass sets it. It is written by the
     * subclass and read on the OperateThread.
     */
    private int mYoutubeMediaQuality = -1;

    protected void SetYoutubeMediaQuality(int MediaQuality)
    {
        mYoutubeMediaQuality = MediaQuality;
    }

    private int GetYoutubeMediaQuality()
    {
        return mYoutubeMediaQuality;
    }

    /**
     * Only logs the report. The last value adds eight RTTs to the initial buffering latency, so a
     * latency of 1500 ms with an RTT of 40 ms is printed as 1820.
     */
    protected void PrintKpiInfo(KpiInfo info)
    {
        //Kpi vmos report
        String desc = "Kpi vmos-> \n         "
                + "Mobile_vMos:" + info.Mobile_vMos
                + " Quality_Score:" + info.Quality_Score
                + " Stalling_Score:" + info.Stalling_Score
                + " Loading_Score:" + info.Loading_Score;
        Logger.i(TAG, desc);

        //Kpi report
        desc = "Kpi report-> \n         "
                + "UrlParseLatency:" + info.UrlParseLatency
                + " InitBuffLatency:" + info.InitBuffLatency
                + " InitBuffRecvBytes:" + info.InitBuffRecvBytes
                + " InitBuffAvgRate:" + info.InitBuffAvgRate
                + " \n        "
                + " PlayDuration:" + info.PlayDuration
                + " PlayPhaseRecvBytes:" + info.PlayPhaseRecvBytes
                + " ReBufferCount:" + info.ReBufferCount
                + " ReBufferDuration:" + info.ReBufferDuration
                + " MaxSingleRebuffLatency:" + info.MaxSingleRebuffLatency
                + " \n        "
                + " WholePhaseRecvBytes:" + info.WholePhaseRecvBytes
                + " WholePhaseDuration:" + info.WholePhaseDuration + " rtt:" + info.RTT
                + " video_server_ip:" + info.video_server_ip
                + " video_server_loc:" + info.video_server_loc
                + " \n        "
                + " duration_ms:" + info.duration_ms
                + " video_codec:" + info.video_codec
                + " audio_codec:" + info.audio_codec
                + " video_width:" + info.video_width
                + " video_height:" + info.video_height
                + " \n        "
                + " total_bitrate:" + info.total_bitrate
                + " media_quality:" + info.media_quality
                + " \n        "
                + " video_title:" + info.video_title
                + " \n        "
                + " url:" + info.url
                + " \n        "
                + " ping_loss_rate:" + info.ping_loss_rate
                + " ScreenWidth:" + info.ScreenWidth
                + " ScreenHeight:" + info.ScreenHeight
                + " video_size:" + info.video_size
                + " \n        "
                + " InitBuffMaxRate:" + info.InitBuffMaxRate
                + " WholePhaseMaxRate:" + info.WholePhaseMaxRate
                + " firstReachHopIp:" + info.firstReachHopIp
                + " firstReachHopIpRTT:" + info.firstReachHopIpRTT
                + " \n        "
                + " bitrate_change_count:" + info.bitrate_change_count
                + " bitrate_distribution:" + info.bitrate_distribution
                + " \n        "
                + " InitBuffLatencyUser(+8*rtt):" + (info.InitBuffLatency + 8 * info.RTT);
        Logger.i(TAG, desc);
    }
}
