package io.vov.vitamio;

import android.content.Context;

/**
 * Stand-in for Vitamio's library loader (Vitamio is not served by any registry). The stand-in
 * plays through android.media.MediaPlayer, so there are no native libraries to unpack.
 */
public class Vitamio {
    /**
     * Always true in this stub, unlike Vitamio, which reports whether its native libraries have
     * been unpacked yet.
     */
    public static boolean isInitialized(Context context) {
        return true;
    }
}
