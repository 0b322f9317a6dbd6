package io.vov.vitamio;

import android.media.MediaFormat;
import android.view.SurfaceHolder;

/**
 * Stand-in for Vitamio's MediaPlayer (Vitamio is not served by any registry). It wraps an
 * android.media.MediaPlayer, which the stand-in VideoView drives.
 */
public class MediaPlayer {
    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(MediaPlayer mp, int percent);
    }

    public interface OnInfoListener {
        boolean onInfo(MediaPlayer mp, int what, int extra);
    }

    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mp);
    }

    public interface OnCompletionListener {
        void onCompletion(MediaPlayer mp);
    }

    public interface OnErrorListener {
        boolean onError(MediaPlayer mp, int what, int extra);
    }

    private final android.media.MediaPlayer mPlayer;

    /**
     * Vitamio's own MediaPlayer is built from a Context and decodes through its native libraries;
     * this stub only forwards to the platform player it is handed.
     */
    public MediaPlayer(android.media.MediaPlayer player) {
        mPlayer = player;
    }

    public void setDisplay(SurfaceHolder holder) {
        mPlayer.setDisplay(holder);
    }

    /**
     * The codecs and frame rate of the platform player's tracks, as far as it tells them.
     */
    public Metadata getMetadata() {
        Metadata metadata = new Metadata();
        android.media.MediaPlayer.TrackInfo[] tracks = mPlayer.getTrackInfo();
        for (int i = 0; tracks != null && i < tracks.length; i++) {
            MediaFormat format = tracks[i].getFormat();
            if (format == null) {
                continue;
            }
            if (tracks[i].getTrackType() == android.media.MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO) {
                metadata.put(Metadata.VIDEO_CODEC, format.getString(MediaFormat.KEY_MIME));
                if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                    metadata.put(Metadata.VIDEO_FRAME_RATE, String.valueOf(format.getInteger(MediaFormat.KEY_FRAME_RATE)));
                }
            } else if (tracks[i].getTrackType() == android.media.MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                metadata.put(Metadata.AUDIO_CODEC, format.getString(MediaFormat.KEY_MIME));
            }
        }
        return metadata;
    }
}
