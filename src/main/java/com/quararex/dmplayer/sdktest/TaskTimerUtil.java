/*
 * Runs doTask once on a background thread when a timeout has passed since a start time, checking
 * the clock every 100 ms. Start replaces any running timer thread, ResetStartTime pushes the
 * deadline back, and Stop sets a volatile flag and joins the thread. doTask is empty in this
 * class.
 */
package com.quararex.dmplayer.sdktest;

import android.util.Log;

import com.datatests.common.Logger;

public class TaskTimerUtil {
    private String TAG = "TaskTimerUtil";

    private int mIntervalMs = 100;
    private int mTimeoutMs = 1000 * 10;
    private long mStartTimeMs = 0;

    /**
     * The flag is volatile so that the worker loop sees a Stop made from another thread.
     */
    public volatile boolean mStopFlag = false;

    private TaskThread mTaskThread = null;

    /**
     * The timeout is counted from this call. Example: Start(10000) runs the task about 10 s later
     * unless Stop or ResetStartTime is called first.
     */
    public void Start( int timeout_ms ) {
        if( mTaskThread != null ) {
            Stop();
        }

        mTimeoutMs = timeout_ms;
        mStartTimeMs = System.currentTimeMillis();

        mStopFlag = false;
        mTaskThread = new TaskThread();
        mTaskThread.start();
    }

    public void Stop() {
        if( mTaskThread == null ) {
            return;
        }

        // The loop checks the flag after each sleep, so the join waits up to about one interval,
        // or for doTask if it is already running.
        mStopFlag = true;
        try{
            mTaskThread.join();
        }catch( Exception err){
            Log.e(TAG, "TaskThread stop failed. msg:"+err.getMessage() );
        }

        mTaskThread = null;
    }

    public void doTask() {

    }

    /**
     * Restarts the countdown. With a 10000 ms timeout and a reset 8000 ms in, the task runs about
     * 18000 ms after the first start.
     */
    public void ResetStartTime() {
        mStartTimeMs = System.currentTimeMillis();
    }

    private class TaskThread extends Thread {
        @Override
        public void run()
        {
            long cur_time_ms = 0;

            Logger.i(TAG, "TaskThread running...");

            while(!mStopFlag) {

                cur_time_ms = System.currentTimeMillis();
                // The time is checked before sleeping, so a timeout of 0 or less runs the task on
                // the first pass.
                if( cur_time_ms - mStartTimeMs >= mTimeoutMs ) {
                    // the task runs only when the timeout is reached
                    doTask();
                    break;
                }

                try{
                    Thread.sleep(mIntervalMs);
                }catch(Exception err){
                    Log.e(TAG, "TaskThread sleep failed. msg:"+err.getMessage() );
                    // An interrupted sleep ends the loop without running the task.
                    break;
                }
            }

            mTaskThread = null;
            Logger.i(TAG, "TaskThread finish");
        }
    }
}
