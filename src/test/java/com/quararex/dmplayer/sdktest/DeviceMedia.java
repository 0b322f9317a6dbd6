/*
 * Fakes the device media stack for Robolectric: install registers a media info provider that
 * starts fetch on each data source, plus a create listener that gives each player the video size
 * and remembers it in lastPlayer.
 */
package com.quararex.dmplayer.sdktest;

import android.media.MediaPlayer;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

/**
 * Plays the device's part for the tests and the example: the platform media player knows every
 * stream (a duration and a video size) and, as the device's media stack would, fetches it from its
 * URL while it plays, so the traffic counters move.
 */
public class DeviceMedia {
    /**
     * Volatile because the create listener can run on a thread other than the one the test reads
     * from.
     */
    public static volatile MediaPlayer lastPlayer;

    public static void install(int durationMs, int width, int height) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // dataSource is read by field name from the source object, so the provider depends on
            // that private field.
            fetch(ReflectionHelpers.getField(source, "dataSource"));
            return new ShadowMediaPlayer.MediaInfo(durationMs, 0);
        });
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            ReflectionHelpers.setField(shadow, "videoWidth", width);
            ReflectionHelpers.setField(shadow, "videoHeight", height);
            lastPlayer = player;
        });
    }

    /**
     * Starts a thread that reads the URL to its end and discards the bytes, and returns the thread
     * so that the caller can join it to wait.
     */
    public static Thread fetch(String url) {
        Thread thread = new Thread(() -> {
            try (InputStream in = new URL(url).openStream()) {
                byte[] buffer = new byte[16384];
                while (in.read(buffer) >= 0) {
                    // the bytes are only received
                }
            } catch (Exception e) {
                // A failed fetch is only printed, so the caller sees no exception.
                System.out.println("fetch failed. url:" + url + " msg:" + e);
            }
        });
        thread.start();
        return thread;
    }

    /** The machine's traceroute binary. */
    public static String traceroute() {
        // /usr/sbin and /sbin are appended after PATH, so they are searched last.
        String path = System.getenv("PATH") + File.pathSeparator + "/usr/sbin:/sbin";
        for (String dir : path.split(File.pathSeparator)) {
            File file = new File(dir, "traceroute");
            if (file.canExecute()) {
                return file.getPath();
            }
        }
        // With no match the bare name is returned, left for the command search to resolve.
        return "traceroute";
    }
}
