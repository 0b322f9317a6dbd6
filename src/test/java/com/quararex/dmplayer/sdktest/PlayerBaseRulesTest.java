/*
 * Checks PlayerBase's stop and limit rules without any network. Each case starts a bare PlayerBase
 * and marks the stages it should appear to have reached by setting PlayerContext flags through
 * reflection. It then either calls StopTest or runs the operate thread until the player stops
 * itself. The player posts its events to the main looper, so they are read only after that looper
 * is idled. The test compares their names and the reason codes in their infos. Limits are
 * triggered by moving recorded timestamps back instead of waiting.
 */
package com.quararex.dmplayer.sdktest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quararex.dmplayer.util.DMGlobalData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerBaseRulesTest {
    /**
     * Replaced by every playerAt call, so events and info lookups always refer to the most
     * recently built player.
     */
    private EventRecorder events;

    /** A started test whose context has reached the given stages (PlayerContext mState names). */
    private PlayerBase playerAt(DMPlayerAPI.StartTestInfo info, String... stages) {
        events = new EventRecorder(false);
        PlayerBase player = new PlayerBase(RuntimeEnvironment.getApplication(), events, 10001);
        player.StartTest(info);
        for (String stage : stages) {
            // Each name becomes a boolean field, e.g. "DNSStart" sets mStateDNSStart; they are set
            // after StartTest and stand for stages the player has passed.
            ReflectionHelpers.setField(player.mPlayerContext, "mState" + stage, true);
        }
        return player;
    }

    /**
     * Stages in the order a test passes them, up to the first data; upTo appends later ones, e.g.
     * upTo("ReproductionStart") gives these ten plus that one.
     */
    private static final String[] UP_TO_FIRST_DATA = {"Inited", "UrlParseStart", "UrlParseSuccess", "TestStart",
            "DNSStart", "DNSSuccess", "ConnectStart", "ConnectSuccess", "SendGetCmd", "FirstDataArrived"};

    private static String[] upTo(String... more) {
        List<String> stages = new ArrayList<String>(Arrays.asList(UP_TO_FIRST_DATA));
        Collections.addAll(stages, more);
        return stages.toArray(new String[0]);
    }

    private List<String> stopAt(String... stages) {
        PlayerBase player = playerAt(new DMPlayerAPI.StartTestInfo(), stages);
        // Called twice, and each expected list has a single outcome, so the second StopTest must
        // post nothing more.
        player.StopTest();
        player.StopTest();
        // Events are posted to the main looper, so they are only recorded once it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        return events.names;
    }

    @Test
    public void stopTestBeforeReproductionFailsTheStageThatDidNotComplete() {
        // The last stage started without its success flag is the one that fails: with no stages it
        // is init, and with UrlParseStart but no UrlParseSuccess it is URL parsing.
        assertEquals(Arrays.asList("onInitFailed"), stopAt());
        assertEquals(Arrays.asList("onUrlParseFailed"), stopAt("Inited", "UrlParseStart"));
        assertEquals(Arrays.asList("onDNSFailed"), stopAt("Inited", "UrlParseStart", "UrlParseSuccess", "DNSStart"));
        assertEquals(Arrays.asList("onConnectFailed"), stopAt("Inited", "UrlParseStart", "UrlParseSuccess", "DNSStart",
                "DNSSuccess", "ConnectStart"));
        assertEquals(Arrays.asList("onSendGetFailed"), stopAt("Inited", "UrlParseStart", "UrlParseSuccess", "DNSStart",
                "DNSSuccess", "ConnectStart", "ConnectSuccess"));
        assertEquals(Arrays.asList("onReproductionStartFailed"), stopAt(UP_TO_FIRST_DATA));
        assertEquals(1002, ((DMPlayerAPI.ReproductionStartFailedInfo) events.info("onReproductionStartFailed")).reason);
        // Between two stages there is nothing to fail: a message of type 40 tells the reason.
        assertEquals(Arrays.asList("onMsg"), stopAt("Inited"));
        DMPlayerAPI.MsgInfo msg = events.info("onMsg");
        assertEquals(40, msg.type);
        assertEquals(1002, msg.code);
    }

    @Test
    public void stopTestWhileReceivingDropsAndAfterReceivingFinishes() {
        // Once reproduction has started, a stop gives a KPI report and then a drop with reason
        // -101, or a finish if receiving had already stopped.
        assertEquals(Arrays.asList("onKPISReport", "onRecvDrop"), stopAt(upTo("ReproductionStart")));
        assertEquals(-101, ((DMPlayerAPI.RecvDropInfo) events.info("onRecvDrop")).reason);
        assertEquals(Arrays.asList("onKPISReport", "onPlayFinish"), stopAt(upTo("ReproductionStart", "ReceiveStoped")));
    }

    /** Runs the operate thread until the test stops itself, and returns the events it posted. */
    private List<String> runLimit(PlayerBase player) throws InterruptedException {
        player.StartOperateThread();
        // The join gives the thread 5 seconds; the assert then proves it stopped on a limit rather
        // than the join timing out.
        player.mOperateThread.join(5000);
        assertTrue(player.mPlayerContext.mStateTestStop);
        shadowOf(Looper.getMainLooper()).idle();
        // QoS events come at intervals, so their number depends on timing and they are removed
        // before comparing.
        events.names.removeAll(Arrays.asList("onQosArrived", "onPlayQosArrived"));
        return events.names;
    }

    private static DMPlayerAPI.StartTestInfo limits(int playtime, boolean psCall, int mediaPlayTime, int bufferingTime,
                                                      boolean bufferingPercent, int bufferingCounts) {
        // Tests pass 0 for the limits they are not checking.
        DMPlayerAPI.StartTestInfo info = new DMPlayerAPI.StartTestInfo();
        info.playtime_ms = playtime;
        info.ps_call = psCall;
        info.media_play_time_ms = mediaPlayTime;
        info.buffering_time_ms = bufferingTime;
        info.use_buffering_percent = bufferingPercent;
        info.buffering_counts = bufferingCounts;
        return info;
    }

    @Test
    public void prebufferTimeoutFailsReproductionStartWithReason4() throws Exception {
        PlayerBase player = playerAt(new DMPlayerAPI.StartTestInfo(), UP_TO_FIRST_DATA);
        // Moving the start back by the whole timeout makes it due at the operate thread's first
        // check.
        player.mPlayerContext.mTimeStampTestStart = System.currentTimeMillis() - player.mConfig.prebuffer_timeout_ms;

        assertTrue(runLimit(player).contains("onReproductionStartFailed"));
        assertEquals(4, ((DMPlayerAPI.ReproductionStartFailedInfo) events.info("onReproductionStartFailed")).reason);
    }

    @Test
    public void playtimeLimitDropsOrFinishesWithPsCall() throws Exception {
        PlayerBase player = playerAt(limits(1000, false, 0, 0, false, 0), upTo("ReproductionStart"));
        // Backdating by 1000 ms matches the playtime limit. Without ps_call this gives a drop with
        // reason 4, and with it a receive finish. Before reproduction start it gives a failure
        // with reason 1000.
        player.mPlayerContext.mTimeStampTestStart -= 1000;
        assertEquals(Arrays.asList("onKPISReport", "onRecvDrop"), runLimit(player));
        assertEquals(4, ((DMPlayerAPI.RecvDropInfo) events.info("onRecvDrop")).reason);

        player = playerAt(limits(1000, true, 0, 0, false, 0), upTo("ReproductionStart"));
        player.mPlayerContext.mTimeStampTestStart -= 1000;
        assertEquals(Arrays.asList("onRecvFinish", "onKPISReport", "onPlayFinish"), runLimit(player));

        player = playerAt(limits(1000, false, 0, 0, false, 0), UP_TO_FIRST_DATA);
        player.mPlayerContext.mTimeStampTestStart -= 1000;
        assertEquals(Arrays.asList("onReproductionStartFailed"), runLimit(player));
        assertEquals(1000, ((DMPlayerAPI.ReproductionStartFailedInfo) events.info("onReproductionStartFailed")).reason);
    }

    @Test
    public void mediaPlayTimeLimitDropsWithReason4() throws Exception {
        PlayerBase player = playerAt(limits(0, false, 1000, 0, false, 0), upTo("ReproductionStart"));
        // Media play time is counted from mTimeStampReproductionStart, so that is the stamp moved
        // back.
        player.mPlayerContext.mTimeStampReproductionStart -= 1000;

        assertEquals(Arrays.asList("onKPISReport", "onRecvDrop"), runLimit(player));
        assertEquals(4, ((DMPlayerAPI.RecvDropInfo) events.info("onRecvDrop")).reason);
    }

    @Test
    public void bufferingTimeLimitDropsWithReason4OrAsPercentWith5() throws Exception {
        for (boolean percent : new boolean[] {false, true}) {
            PlayerBase player = playerAt(limits(0, false, 0, 1000, percent, 0), upTo("ReproductionStart", "ReBuffering"));
            // Buffering time counts from the last rebuffering begin, and the open rebuffering is
            // ended before the drop; the percent option only changes the reason from 4 to 5.
            player.mPlayerContext.mTimeStampReBufferingBeginLast -= 1000;

            assertEquals(Arrays.asList("onReBufferingEnd", "onKPISReport", "onRecvDrop"), runLimit(player));
            assertEquals(percent ? 5 : 4, ((DMPlayerAPI.RecvDropInfo) events.info("onRecvDrop")).reason);
        }
    }

    @Test
    public void bufferingCountLimitDropsWithReason6() throws Exception {
        PlayerBase player = playerAt(limits(0, false, 0, 0, false, 1), upTo("ReproductionStart"));
        // One real rebuffering begin reaches the count limit of 1, so reason 6 follows its start
        // and end events.
        player.ProcessReBufferingBegin();

        assertEquals(Arrays.asList("onReBufferingStart", "onReBufferingEnd", "onKPISReport", "onRecvDrop"), runLimit(player));
        assertEquals(6, ((DMPlayerAPI.RecvDropInfo) events.info("onRecvDrop")).reason);
    }

    @Test
    public void startTestKeepsOnlyStreamType1Or2() {
        DMPlayerAPI.StartTestInfo info = new DMPlayerAPI.StartTestInfo();
        info.stream_type = 2;
        playerAt(info);
        // Config.Instance() is shared, so each StartTest overwrites it; 2 is kept and 0 becomes 1.
        assertEquals(2, Config.Instance().stream_type);
        info.stream_type = 0;
        playerAt(info);
        assertEquals(1, Config.Instance().stream_type);
    }

    @Test
    public void constructionOpensTheSelfLog() throws Exception {
        File log = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ipc2/DMPlayer.log");
        // Set before the constructor, which opens this log and writes the version line into it.
        DMGlobalData.self_log_filename = log.getPath();

        playerAt(new DMPlayerAPI.StartTestInfo());

        String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        assertTrue(text, text.contains("I/PlayerBase: " + DMPlayerDefine.VERSION));
        assertTrue(text, text.contains("StartTest"));
    }
}
