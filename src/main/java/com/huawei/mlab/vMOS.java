package com.huawei.mlab;

public class vMOS {
    static {
        // Loaded once on first use of the class. A missing library throws UnsatisfiedLinkError.
        System.loadLibrary("vMOS_V301");
    }

    /*获取软件库版本信息*/
    public native void print_versions_infomation();

    // begin to calculation ,and return results in vmos
    public native double [] mCalcVMOSValue_Full (VideoFullInfo vMOSArray[], int nLen);
}
