/*
 * Mutable holder for the inputs of one video, seven values in all: initial buffer time, stalling
 * ratio, play duration, bitrate, and integer codes for resolution, codec and codec profile.
 * vMOS.mCalcVMOSValue_Full takes an array of these objects together with a length. Each getter
 * returns its field unchanged, and each setter stores its argument without checking it.
 */
package com.huawei.mlab;

public class VideoFullInfo {
    /**
     * The fields are package-private, so code in this package can read or write them without the
     * accessors. Until a setter runs, each double holds 0.0 and each int holds 0.
     */
    double initialBufferTime;
    double stallingRatio;
    double videoPlayDuration;
    double videoBitrate;
    int videoResolution;
    int videoCode;
    int videoCodeProfile;

    public double getInitialBufferTime() {
        return initialBufferTime;
    }

    public void setInitialBufferTime(double initialBufferTime) {
        this.initialBufferTime = initialBufferTime;
    }
    public double getStallingRatio() {
        return stallingRatio;
    }
    public void setStallingRatio(double stallingRatio) {
        this.stallingRatio = stallingRatio;
    }
    public double getVideoPlayDuration() {
        return videoPlayDuration;
    }

    public void setVideoPlayDuration(double videoPlayDuration) {
        this.videoPlayDuration = videoPlayDuration;
    }
    public double getVideoBitrate() {
        return videoBitrate;
    }
    public void setVideoBitrate(double videoBitrate) {
        this.videoBitrate = videoBitrate;
    }

    public int getVideoResolution() {
        return videoResolution;
    }

    /**
     * Any int is kept as given, so a value outside the codes defined elsewhere is not rejected
     * here.
     */
    public void setVideoResolution(int videoResolution) {
        this.videoResolution = videoResolution;
    }

    public int getVideoCode() {
        return videoCode;
    }

    public void setVideoCode(int videoCode) {
        this.videoCode = videoCode;
    }

    public int getVideoCodeProfile() {
        return videoCodeProfile;
    }

    public void setVideoCodeProfile(int videoCodeProfile) {
        this.videoCodeProfile = videoCodeProfile;
    }
}
