/*
 * Receives a video ad's load outcome and its playback events, from start through progress, offsets
 * and quarter milestones to end, failure, click and close; VideoAdCallbackAdapter sends the
 * progress, offset, milestone and failure events.
 */
package com.welvatia;

public interface VideoAdListener {
    void onVideoAdLoaded(String data);

    void onVideoAdLoaderError(int code, String message);

    void onVideoAdPlayStart();
    void onVideoAdPlayProgress(int percent);
    void onVideoAdPlayShow();
    void onVideoAdPlayStop();

    void onVideoAdPlayEnd();
    void onVideoAdPlayFailed(int code, String message);
    void onVideoAdPlayClicked();

    void onVideoAdPlayOffset(int position);

    void onVideoAdClosed();

    void onVideoAdPlayOneQuarter();
    void onVideoAdPlayMiddlePoint();
    void onVideoAdPlayThreeQuarter();
}
