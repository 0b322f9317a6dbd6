/*
 * Loads the native siteparser library once, when the class is first used, and logs any load error.
 * Its native calls go through one shared instance. instance() builds that instance and sets its
 * log level to PSL_DEBUG. release() uninitialises it and drops it, so the next instance() builds a
 * new one.
 */
package cn.tordarel.siteparser;

import android.content.Context;

import com.datatests.common.Logger;

public class Module {
    
    protected static final String TAG = "siteparser";
    public static final int PSL_NONE = -1;
    public static final int PSL_ERROR = 0x00;
    public static final int PSL_WARN = 0x01;
    public static final int PSL_INFO = 0x02;
    public static final int PSL_DEBUG = 0x03;
    public static final int PSL_VERBOSE_DEBUG = 0x04;
    
    public native void setLogLevel(int level);
    public native int init(String packageName, String licence, Context ctx);
    public native void uninit();
    public native String parse(String video_url);
    
    private static Module mModule = null;
    static {
        try {
            System.loadLibrary("siteparser");
        } catch (UnsatisfiedLinkError ule) {
            Logger.e(TAG, "Can't load siteparser library: " + ule);
        } catch (SecurityException se) {
            Logger.e(TAG, "Encountered a security issue when loading siteparser library: " + se);
        }
    }
    
    public static Module instance() {
        if (mModule == null) {
            mModule = new Module();
            mModule.setLogLevel(PSL_DEBUG);
        }
        return mModule;
    }
    
    public static void release() {
        if (mModule == null) {
            return;
        }
        mModule.uninit();
        mModule = null;
    }
    
    /**
     * Forwards to the native init with a fixed key string as the licence and returns its result as
     * is.
     */
    public int init(String packetPath, Context ctx) {
        String key = "YOUR_SITEPARSER_KEY";
        return init(packetPath, key, ctx);
    }
}
