/*
 * Writes each message to logcat and, while a log file is open, appends a timestamped line to that
 * file as well. open swaps the file and write appends one flushed line, and both hold the class
 * lock, so lines from different threads never interleave or reach a writer that is being replaced.
 */
package com.datatests.common;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logs through android.util.Log and, once open() has opened it, appends each line to the self log
 * file. Safe to call from any thread.
 */
public class Logger {
    private static final String TAG = "Logger";

    private static Writer mWriter = null;
    private static final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    public static synchronized void open(String path, boolean append) {
        // Closing first means that reopening, even the same path, never leaves the earlier writer
        // open.
        close();
        try {
            File parent = new File(path).getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            mWriter = new FileWriter(path, append);
        } catch (IOException e) {
            // On failure mWriter stays null, so file output is off and only logcat receives
            // messages.
            Log.e(TAG, "open log file failed. path:" + path + " msg:" + e);
        }
    }

    /**
     * Called only from open, and relies on the class lock that open holds.
     */
    private static void close() {
        if (mWriter == null) {
            return;
        }
        try {
            mWriter.close();
        } catch (IOException e) {
            Log.e(TAG, "close log file failed. msg:" + e);
        }
        mWriter = null;
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
        write("I", tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
        write("W", tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
        write("E", tag, msg);
    }

    private static synchronized void write(String level, String tag, String msg) {
        if (mWriter == null) {
            return;
        }
        try {
            // The shared SimpleDateFormat is not thread-safe, so it is used only under this lock;
            // flushing every line keeps the file current even if the process dies.
            mWriter.write(mDateFormat.format(new Date()) + " " + level + "/" + tag + ": " + msg + "\n");
            mWriter.flush();
        } catch (IOException e) {
            Log.e(TAG, "write log file failed. msg:" + e);
        }
    }
}
