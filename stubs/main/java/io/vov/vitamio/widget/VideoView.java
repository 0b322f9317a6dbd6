/*
 * setBufferSize and setVideoLayout have empty bodies in this stub, unlike Vitamio's VideoView,
 * which passes the buffer size on to its player and resizes the surface for the chosen layout and
 * aspect ratio.
 */
package io.vov.vitamio.widget;

import android.content.Context;
import android.net.Uri;
import android.view.SurfaceView;

import io.vov.vitamio.MediaPlayer;

/**
 * Stand-in for Vitamio's VideoView (Vitamio is not served by any registry): a SurfaceView that
 * plays the given path through android.media.MediaPlayer, starts once prepared, and forwards the
 * platform player's callbacks to the Vitamio listeners.
 */
public class VideoView extends SurfaceView {
    private android.media.MediaPlayer mPlayer = null;
    private MediaPlayer mMediaPlayer = null;
    private boolean mPrepared = false;
    private float mLeftVolume = 1.0f;
    private float mRightVolume = 1.0f;

    private MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener;
    private MediaPlayer.OnPreparedListener mOnPreparedListener;
    private MediaPlayer.OnInfoListener mOnInfoListener;
    private MediaPlayer.OnErrorListener mOnErrorListener;
    private MediaPlayer.OnCompletionListener mOnCompletionListener;

    public VideoView(Context context) {
        super(context);
    }

    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener l) {
        mOnBufferingUpdateListener = l;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        mOnPreparedListener = l;
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener l) {
        mOnInfoListener = l;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
        mOnErrorListener = l;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        mOnCompletionListener = l;
    }

    /**
     * The platform player has no buffer size setting; it buffers by itself.
     */
    public void setBufferSize(int bufSize) {
    }

    /**
     * The stand-in draws no layout modes; the surface keeps its own size.
     */
    public void setVideoLayout(int layout, float aspectRatio) {
    }

    public void setVideoPath(String path) {
        setVideoURI(Uri.parse(path));
    }

    /**
     * Releases any current player; a null uri leaves the view empty. A source the platform
     * player refuses is reported through the error listener.
     */
    public void setVideoURI(Uri uri) {
        stopPlayback();
        if (uri == null) {
            return;
        }
        mPlayer = new android.media.MediaPlayer();
        mMediaPlayer = new MediaPlayer(mPlayer);
        mPlayer.setOnBufferingUpdateListener((mp, percent) -> {
            if (mOnBufferingUpdateListener != null) {
                mOnBufferingUpdateListener.onBufferingUpdate(mMediaPlayer, percent);
            }
        });
        mPlayer.setOnInfoListener((mp, what, extra) ->
                mOnInfoListener != null && mOnInfoListener.onInfo(mMediaPlayer, what, extra));
        mPlayer.setOnErrorListener((mp, what, extra) ->
                mOnErrorListener != null && mOnErrorListener.onError(mMediaPlayer, what, extra));
        mPlayer.setOnCompletionListener(mp -> {
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(mMediaPlayer);
            }
        });
        mPlayer.setOnPreparedListener(mp -> {
            mPrepared = true;
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(mMediaPlayer);
            }
            mp.start();
        });
        try {
            mPlayer.setDisplay(getHolder());
            mPlayer.setVolume(mLeftVolume, mRightVolume);
            mPlayer.setDataSource(uri.toString());
            mPlayer.prepareAsync();
        } catch (Exception e) {
            if (mOnErrorListener != null) {
                mOnErrorListener.onError(mMediaPlayer, android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
        }
    }

    public void stopPlayback() {
        if (mPlayer != null) {
            // The platform player's stop() throws while it is still preparing or in its error
            // state; it is released all the same.
            try {
                mPlayer.stop();
            } catch (IllegalStateException e) {
                // nothing to stop
            }
            mPlayer.release();
            mPlayer = null;
            mMediaPlayer = null;
            mPrepared = false;
        }
    }

    public boolean isPlaying() {
        return mPrepared && mPlayer.isPlaying();
    }

    public long getCurrentPosition() {
        return mPrepared ? mPlayer.getCurrentPosition() : 0;
    }

    public int getVideoWidth() {
        return mPrepared ? mPlayer.getVideoWidth() : 0;
    }

    public int getVideoHeight() {
        return mPrepared ? mPlayer.getVideoHeight() : 0;
    }

    public void setVolume(float leftVolume, float rightVolume) {
        mLeftVolume = leftVolume;
        mRightVolume = rightVolume;
        if (mPlayer != null) {
            mPlayer.setVolume(leftVolume, rightVolume);
        }
    }
}
