/*
 * Implements DMPlayerAPI.EventListener by passing every callback to on, which appends the event
 * name to names and keeps its info object under that name. Recording and has hold the recorder's
 * lock, while info reads a concurrent map, so callbacks from player threads and reads from the
 * test thread can overlap. await drives Robolectric's main looper in 10 ms steps, so events posted
 * there are delivered while the test waits. Both onInitFailed overloads record under the same
 * name.
 */
package com.quararex.dmplayer.sdktest;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The app's listener for the tests and the example: keeps, and may print, every event in order. */
public class EventRecorder implements DMPlayerAPI.EventListener {
    /**
     * Every event name in arrival order, repeats kept; has and toString read it under the
     * recorder's lock.
     */
    public final List<String> names = new ArrayList<String>();
    /**
     * Only the latest info for each name is kept, so a repeated event replaces the earlier one,
     * and null infos are not stored.
     */
    private final Map<String, Object> infos = new ConcurrentHashMap<String, Object>();
    private final boolean print;

    public EventRecorder(boolean print) {
        this.print = print;
    }

    private synchronized void on(String name, Object info) {
        names.add(name);
        if (info != null) {
            infos.put(name, info);
        }
        if (print) {
            StringBuilder line = new StringBuilder(name);
            // Only public fields are printed, found by reflection, and an event without info
            // prints its bare name.
            for (Field field : info == null ? new Field[0] : info.getClass().getFields()) {
                try {
                    line.append(' ').append(field.getName()).append('=').append(field.get(info));
                } catch (IllegalAccessException e) {
                    line.append(' ').append(field.getName()).append("=?");
                }
            }
            System.out.println(line);
        }
    }

    public synchronized boolean has(String name) {
        return names.contains(name);
    }

    /**
     * An unchecked cast to whatever type the caller assigns, so a wrong type fails there with
     * ClassCastException, and an unknown name gives null.
     */
    @SuppressWarnings("unchecked")
    public <T> T info(String name) {
        return (T) infos.get(name);
    }

    /** Runs the main looper, its clock in step with real time, until the event or the time limit. */
    public boolean await(String name, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        // The deadline is checked against wall time, so the limit stays real even though the
        // looper clock is advanced separately.
        while (!has(name) && System.currentTimeMillis() < end) {
            // Advancing the main looper's clock by 10 ms runs callbacks posted to it, including
            // delayed ones that fall due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                // Sleeping the same 10 ms keeps the looper clock roughly in step with real time,
                // which background threads still follow.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early, and the result then depends only on whether
                // the event has already come.
                break;
            }
        }
        // Checked once more so that an event arriving right at the deadline still counts.
        return has(name);
    }

    public synchronized String toString() {
        return names.toString();
    }

    /**
     * Callbacks without info record a null, so info(name) gives null for them.
     */
    @Override public void onInited() { on("onInited", null); }
    @Override public void onInitFailed(DMPlayerAPI.FailedInfo info) { on("onInitFailed", info); }
    @Override public void onInitFailed(DMPlayerAPI.YoutubeInitFailedInfo info) { on("onInitFailed", info); }
    @Override public void onUrlParseStart() { on("onUrlParseStart", null); }
    @Override public void onUrlParseSuccess() { on("onUrlParseSuccess", null); }
    @Override public void onUrlParseFailed(DMPlayerAPI.FailedInfo info) { on("onUrlParseFailed", info); }
    @Override public void onDNSStart(DMPlayerAPI.dnsstart_info info) { on("onDNSStart", info); }
    @Override public void onDNSSuccess(DMPlayerAPI.dnssucc_info info) { on("onDNSSuccess", info); }
    @Override public void onDNSFailed(DMPlayerAPI.dnsfail_info info) { on("onDNSFailed", info); }
    @Override public void onConnectStart() { on("onConnectStart", null); }
    @Override public void onConnectSuccess() { on("onConnectSuccess", null); }
    @Override public void onConnectFailed(DMPlayerAPI.FailedInfo info) { on("onConnectFailed", info); }
    @Override public void onSendGet(DMPlayerAPI.send_get_info info) { on("onSendGet", info); }
    @Override public void onSendGetFailed(DMPlayerAPI.FailedInfo info) { on("onSendGetFailed", info); }
    @Override public void onFirstDataArrived() { on("onFirstDataArrived", null); }
    @Override public void onReproductionStart(DMPlayerAPI.ReproductionStartInfo info) { on("onReproductionStart", info); }
    @Override public void onReproductionStartFailed(DMPlayerAPI.ReproductionStartFailedInfo info) { on("onReproductionStartFailed", info); }
    @Override public void onQosArrived(DMPlayerAPI.QosInfo info) { on("onQosArrived", info); }
    @Override public void onRecvFinish(DMPlayerAPI.RecvFinishInfo info) { on("onRecvFinish", info); }
    @Override public void onRecvDrop(DMPlayerAPI.RecvDropInfo info) { on("onRecvDrop", info); }
    @Override public void onPlayQosArrived(DMPlayerAPI.PlayQosInfo info) { on("onPlayQosArrived", info); }
    @Override public void onReBufferingStart() { on("onReBufferingStart", null); }
    @Override public void onReBufferingEnd() { on("onReBufferingEnd", null); }
    @Override public void onPlayFinish() { on("onPlayFinish", null); }
    @Override public void onQuit() { on("onQuit", null); }
    @Override public void onMsg(DMPlayerAPI.MsgInfo info) { on("onMsg", info); }
    @Override public void onSegReport(DMPlayerAPI.SegInfo info) { on("onSegReport", info); }
    @Override public void onKPISReport(DMPlayerAPI.KpiInfo info) { on("onKPISReport", info); }
}
