package io.vov.vitamio;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Vitamio's Metadata (Vitamio is not served by any registry): the values the
 * stand-in MediaPlayer can tell, by Vitamio's integer keys. A missing key reads as "" or 0.
 */
public class Metadata {
    public static final int VIDEO_FRAME_RATE = 21;
    public static final int AUDIO_CODEC = 23;
    public static final int VIDEO_CODEC = 24;

    private final Map<Integer, String> mValues = new HashMap<Integer, String>();

    void put(int key, String value) {
        if (value != null) {
            mValues.put(key, value);
        }
    }

    public String getString(int key) {
        String value = mValues.get(key);
        return value == null ? "" : value;
    }

    public double getDouble(int key) {
        try {
            return Double.parseDouble(getString(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public int getInt(int key) {
        return (int) getDouble(key);
    }
}
