/*
 * Plays one video through the shared PlayerManager. start releases whatever that manager holds and
 * makes this view its owner with a PlayerWrapper listener. It swaps in a fresh texture view
 * beneath the cover and spinner and starts a self-reposting timer that runs ProgressTask. pause,
 * resume, stop and setVolume all act on the manager's single MediaPlayer, so only the current
 * owner's video is really controlled. The timer must be stopped before the player is released,
 * which stop, releaseAllVideos and onPlaybackStopped each do first.
 */
package com.nm.ad.widget.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.welvatia.AspectTextureView;
import com.welvatia.Logger2;
import com.welvatia.PlayerCallback;
import com.welvatia.PlayerManager;
import com.welvatia.PlayerWrapper;
import com.welvatia.ProgressTask;

/**
 * The video view of NMVideoActivity. It hands its source to PlayerManager, which plays it on this
 * view's texture once the texture's surface is there, and reports the progress every second
 * while the state is 2. States: 1 preparing, 2 playing, 3 buffering, 5 complete, 6 error.
 */
public class NMVideoPlayer extends FrameLayout {

    /**
     * start sets this to 1, and resume only acts in states 1 and 2.
     */
    public int playState;
    public int progress;
    /**
     * Read by resume: without it neither branch starts the player.
     */
    public boolean prepared;
    public boolean paused;
    /**
     * Kept by setVolume so the choice is recorded even when no player exists yet.
     */
    public boolean soundOn = true;
    public boolean hideCoverOnStart = true;
    public boolean hideLoadingOnStart = true;
    public String dataSource;
    public PlayerCallback callback;
    public AspectTextureView textureView;
    public final ImageView coverView;
    public final ProgressBar loadingView;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ProgressTask progressTask = new ProgressTask(this);
    /**
     * Posts itself again 1000 ms after each run, so once posted it keeps ticking until
     * stopProgressTimer removes it.
     */
    private final Runnable progressTimer = new Runnable() {
        @Override
        public void run() {
            progressTask.run();
            handler.postDelayed(this, 1000L);
        }
    };

    public NMVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        coverView = new ImageView(context);
        loadingView = new ProgressBar(context);
        // The cover fills the frame and the spinner is centred. The texture view is inserted later
        // at index 0, so it draws beneath both.
        addView(coverView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(loadingView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public static void setPlayState(NMVideoPlayer player, int playState) {
        player.playState = playState;
    }

    public static void setPrepared(NMVideoPlayer player, boolean prepared) {
        player.prepared = prepared;
    }

    /**
     * Stops whatever PlayerManager plays and forgets its view.
     */
    public static void releaseAllVideos() {
        // The old owner's timer is stopped before the player goes, so no tick reads a released
        // player. Clearing owner afterwards means a later stop() from that view no longer matches
        // and releases nothing.
        PlayerManager manager = PlayerManager.getInstance();
        if (manager.owner != null) {
            manager.owner.stopProgressTimer();
        }
        manager.releasePlayer();
        manager.owner = null;
        manager.listener = null;
    }

    public void setCoverViewSwitch(boolean on) {
        coverView.setVisibility(on ? VISIBLE : GONE);
    }

    public void setProgressViewSwitch(boolean on) {
        loadingView.setVisibility(on ? VISIBLE : GONE);
    }

    public void setVideoPath(String path, PlayerCallback callback) {
        this.dataSource = path;
        this.callback = callback;
    }

    public void start() {
        PlayerManager manager = PlayerManager.getInstance();
        // Any player another view started is released first, since the manager holds one player at
        // a time.
        manager.releasePlayer();
        manager.listener = new PlayerWrapper(this);
        manager.dataSource = dataSource;
        manager.owner = this;
        // Each start builds a new texture view, and the previous one is removed so only one is
        // ever in the frame.
        if (textureView != null) {
            removeView(textureView);
        }
        textureView = new AspectTextureView(getContext());
        textureView.setSurfaceTextureListener(manager.surfaceListener);
        // Index 0 keeps the video below the cover and loading views.
        addView(textureView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        setPlayState(this, 1);
        // Removing before posting keeps repeated start calls from running two timer chains at
        // once.
        handler.removeCallbacks(progressTimer);
        handler.post(progressTimer);
    }

    public void stop() {
        stopProgressTimer();
        // Releases only while this view is still the owner, so stopping an old view cannot end
        // another view's video.
        if (PlayerManager.getInstance().owner == this) {
            PlayerManager.getInstance().releasePlayer();
        }
    }

    public void pause() {
        MediaPlayer player = PlayerManager.getInstance().player;
        // MediaPlayer can throw IllegalStateException from isPlaying or pause in some states. The
        // catch only logs, and then the timer keeps running.
        try {
            if (player != null && player.isPlaying()) {
                player.pause();
                stopProgressTimer();
            }
        } catch (Exception e) {
            Logger2.logErrorException(e);
        }
    }

    public void resume() {
        PlayerManager manager = PlayerManager.getInstance();
        MediaPlayer player = manager.player;
        try {
            if (player != null && prepared && playState == 1) {
                // Prepared while paused: start it as preparedListener would have.
                manager.preparedListener.onPrepared(player);
            } else if (player != null && prepared && playState == 2 && !player.isPlaying()) {
                // State 2 with the player not playing means pause() stopped it. Starting again
                // restarts the timer, and the callbacks are removed first so only one chain runs.
                player.start();
                handler.removeCallbacks(progressTimer);
                handler.post(progressTimer);
            }
        } catch (Exception e) {
            Logger2.logErrorException(e);
        }
    }

    public void setVolume(boolean on) {
        soundOn = on;
        MediaPlayer player = PlayerManager.getInstance().player;
        if (player != null) {
            // Both channels get 1 or 0 together; there is no partial volume.
            player.setVolume(on ? 1f : 0f, on ? 1f : 0f);
        }
    }

    public void stopProgressTimer() {
        handler.removeCallbacks(progressTimer);
    }

    /**
     * Stops the ticks and hides the spinner, but leaves the cover and the player as they are.
     */
    public void onPlaybackStopped() {
        stopProgressTimer();
        loadingView.setVisibility(GONE);
    }

    public void resetProgress() {
        progress = 0;
    }

    /**
     * progress always takes the percent; the callback, when set, also gets the position and
     * duration.
     */
    public void updateProgress(int percent, int position, int duration) {
        progress = percent;
        if (callback != null) {
            callback.onProgress(percent, position, duration);
        }
    }
}
