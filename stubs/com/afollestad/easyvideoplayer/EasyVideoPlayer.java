// Stand-in for the EasyVideoPlayer library's view, which no registry here serves: it plays its
// source through android.media.MediaPlayer and tells the callback what happens. It draws no
// controls, so the fullscreen and hide-controls options do nothing.
package com.afollestad.easyvideoplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Only the prepared listener is set on the player, so this stub never calls onBuffering or
 * onCompletion, which the library's view reports from its player.
 */
public class EasyVideoPlayer extends SurfaceView implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener {

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private SurfaceHolder display;
    private EasyVideoCallback callback;
    private boolean prepared;
    private boolean autoPlay;

    public EasyVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
        mediaPlayer.setOnPreparedListener(this);
    }

    public void setSource(Uri source) {
        mediaPlayer.reset();
        prepared = false;
        if (source.toString().isEmpty()) {
            return;
        }
        try {
            mediaPlayer.setDataSource(getContext(), source);
            if (display != null) {
                mediaPlayer.setDisplay(display);
            }
            mediaPlayer.prepareAsync();
            if (callback != null) {
                callback.onPreparing(this);
            }
        } catch (IOException e) {
            if (callback != null) {
                callback.onError(this, e);
            }
        }
    }

    public void setCallback(EasyVideoCallback callback) {
        this.callback = callback;
    }

    public void start() {
        if (prepared) {
            mediaPlayer.start();
            callback.onStarted(this);
        }
    }

    public void pause() {
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            callback.onPaused(this);
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setAutoFullscreen(boolean autoFullscreen) {
    }

    public void setHideControlsOnPlay(boolean hideControlsOnPlay) {
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        callback.onPrepared(this);
        if (autoPlay) {
            start();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        display = holder;
        mediaPlayer.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        display = null;
        mediaPlayer.setDisplay(null);
    }
}
