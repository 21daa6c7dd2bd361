/*
 * Events of a rewarded video ad. onReward arrives right after onRewardedVideoAdPlayEnd; load
 * errors go to onRewardedVideoAdFailed, and show and playback errors go to
 * onRewardedVideoAdPlayFailed.
 */
package com.nm.api;

/**
 * 一个 RewardVideo 广告的广告事件回调
 * */
public interface NMRewardVideoAdListener {
        void onReward();
        void onRewardedVideoAdClosed();
        void onRewardedVideoAdFailed(NMAdError adError);
        void onRewardedVideoAdLoaded();
        void onRewardedVideoAdPlayClicked();
        void onRewardedVideoAdPlayEnd();
        void onRewardedVideoAdPlayFailed(NMAdError adError);
        void onRewardedVideoAdPlayStart();
}
