/*
 * Turns player progress and error events into updates on NMVideoActivity: it shows the
 * remaining-time text, switches skipping on or off, and passes progress, position, quarter
 * milestones and playback failure to the activity's adListener. It reads and writes the activity's
 * notReward, lastPosition and timedOut fields directly.
 */
package com.welvatia;

import android.view.View;

import com.nm.ad.activity.NMVideoActivity;
import com.nm.api.NMAdError;

public class VideoAdCallbackAdapter implements PlayerCallback {
    public final NMVideoActivity activity;

    public void onProgress(int percent, int currentPosition, int duration) {
        // Subtraction runs before the string join, so duration 30 and position 12 give "18".
        String dur = duration - currentPosition+"";
        this.activity.timeView.setVisibility(View.VISIBLE);
        // Only when notReward is set is skipping offered, and only once the position passes 5;
        // before that it is switched off again.
        if (!this.activity.notReward) {
            this.activity.timeView.setText(dur);
        } else {
            if(currentPosition > 5) {
                dur += " | "+ this.activity.getString(R.string.nm_video_skip);
                this.activity.timeView.setText(dur);
                NMVideoActivity.setSkipEnabled(this.activity, true);
            } else {
                this.activity.timeView.setText(dur);
                NMVideoActivity.setSkipEnabled(this.activity, false);
            }
        }

        if (this.activity.adListener != null) {
            this.activity.adListener.onVideoAdPlayProgress(percent);
            // An offset is reported only when the position passes the highest one seen, so
            // repeated or earlier positions do not fire again.
            if (currentPosition > this.activity.lastPosition) {
                this.activity.lastPosition = currentPosition;
                this.activity.adListener.onVideoAdPlayOffset(currentPosition);
            }

            // Each milestone fires only on a call whose percent is exactly 25, 50 or 75; if the
            // player skips that value, no milestone fires.
            if (percent == 25)  this.activity.adListener.onVideoAdPlayOneQuarter();
            else if (percent == 50) this.activity.adListener.onVideoAdPlayMiddlePoint();
            else if (percent == 75) this.activity.adListener.onVideoAdPlayThreeQuarter();

        }
    }

    public void onError(String message) {
        // Playback stops on every error; the timedOut flag only limits the failure report, so once
        // it is set, later errors report nothing.
        this.activity.stopPlayback();
        if (!this.activity.timedOut) {
            this.activity.timedOut = true;
            if (this.activity.adListener != null)
                this.activity.adListener.onVideoAdPlayFailed(NMAdError.ERR_VIDEO_PLAY_FAIL, message);
        }
    }

    public VideoAdCallbackAdapter(NMVideoActivity activity) {
        this.activity = activity;
    }
}
