/*
 * Holds initial-buffer values behind getter and setter pairs with no checks; the two strings start
 * empty and the numbers at zero.
 */
package com.huawei.steadyspeed;

/**
 * Stand-in for the steady-speed library's DataInfo (not served by any registry): the initial
 * buffer facts PlayerBase records for SteadySpeedClient, with the getters and setters it calls.
 */
public class DataInfo {
    private long firstBufRxBytesFromCreate;
    private long startCreatetime;
    private int initialBufferSizeUserDefined;
    private String websiteName = "";
    private String pingNumBytesVideoServerAvgRTT = "";
    private long create_to_play_time;

    public long getFirstBufRxBytesFromCreate() {
        return firstBufRxBytesFromCreate;
    }

    public void setFirstBufRxBytesFromCreate(long firstBufRxBytesFromCreate) {
        this.firstBufRxBytesFromCreate = firstBufRxBytesFromCreate;
    }

    public long getStartCreatetime() {
        return startCreatetime;
    }

    public void setStartCreatetime(long startCreatetime) {
        this.startCreatetime = startCreatetime;
    }

    public int getInitialBufferSizeUserDefined() {
        return initialBufferSizeUserDefined;
    }

    public void setInitialBufferSizeUserDefined(int initialBufferSizeUserDefined) {
        this.initialBufferSizeUserDefined = initialBufferSizeUserDefined;
    }

    public String getWebsiteName() {
        return websiteName;
    }

    public void setWebsiteName(String websiteName) {
        this.websiteName = websiteName;
    }

    public String getPingNumBytesVideoServerAvgRTT() {
        return pingNumBytesVideoServerAvgRTT;
    }

    public void setPingNumBytesVideoServerAvgRTT(String pingNumBytesVideoServerAvgRTT) {
        this.pingNumBytesVideoServerAvgRTT = pingNumBytesVideoServerAvgRTT;
    }

    public long getCreate_to_play_time() {
        return create_to_play_time;
    }

    public void setCreate_to_play_time(long create_to_play_time) {
        this.create_to_play_time = create_to_play_time;
    }
}
