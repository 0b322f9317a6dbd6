/*
 * Integer codes in three groups: video resolution, codec and codec profile. Each group counts up
 * from zero in steps of one, so values repeat across groups, and only the field that holds a value
 * shows which group it belongs to.
 */
package com.huawei.mlab;

public class vMOSDefine {
	// video resolution
    public static final int VRESOLUTION_360P = 0;
    public static final int VRESOLUTION_480P = 1;
    public static final int VRESOLUTION_720P = 2;
    public static final int VRESOLUTION_1080P = 3;
    public static final int VRESOLUTION_2K = 4;
    public static final int VRESOLUTION_4K = 5;

    //  codec
    public static final int VCODEC_H264 = 0;
    public static final int VCODEC_H265 = 1;
    public static final int VCODEC_VP9 = 2;

    // codec profile
    public static final int PROFILE_BASE = 0;
    public static final int PROFILE_MAIN = 1;
    public static final int PROFILE_HIGH = 2;
}
