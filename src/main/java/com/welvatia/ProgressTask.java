/*
 * Timer task that refreshes a video player's progress display. run fires on the Timer's thread and
 * posts updateProgress through MainThread.postMain. updateProgress reads the position and duration
 * from the shared PlayerManager MediaPlayer and pushes a percentage plus whole seconds to the
 * NMVideoPlayer.
 */
package com.welvatia;

import android.media.MediaPlayer;

import com.nm.ad.widget.video.NMVideoPlayer;

import java.util.TimerTask;

public class ProgressTask extends TimerTask {

    public final NMVideoPlayer player;

    public ProgressTask(NMVideoPlayer player) {
        this.player = player;
    }

    @Override
    public void run() {
        MainThread.postMain(new Runnable() {
            @Override
            public void run() {
                updateProgress(player);
            }
        });
    }

    public static void updateProgress(NMVideoPlayer player) {
        try {
            // Nothing happens unless playState is 2; other states leave the display as it is.
            if (player.playState == 2) {
                int duration = 0;
                int position = 0;
                MediaPlayer mediaPlayer = PlayerManager.getInstance().player;
                if (null != mediaPlayer) {
                    try {
                        // Each read falls back to 0 on error, and a failed duration read leads to
                        // resetProgress below.
                        position = mediaPlayer.getCurrentPosition();
                    } catch (Exception e) {
                        position = 0;
                    }
                }
                mediaPlayer = PlayerManager.getInstance().player;
                if (null != mediaPlayer) {
                    try {
                        duration = mediaPlayer.getDuration();
                    } catch (Exception e) {
                        duration = 0;
                    }
                }
                if (duration == 0) {
                    player.resetProgress();
                } else {
                    // Times are in milliseconds: position 45000 of 120000 gives rate round(37.5) =
                    // 38, with 45 s played of 120 s. Seconds are truncated.
                    int rate = Math.round(100.0f * position / duration);
                    int totalPlayed = position / 1000;
                    int totalDuration = duration / 1000;
                    player.updateProgress(rate, totalPlayed, totalDuration);
                }
            }
        } catch (Exception e) {
            Logger2.logErrorException(e);
        }
    }

}
