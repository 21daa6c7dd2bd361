/*
 * Events of an interstitial ad: load result, show, video start, end and error, click and close;
 * both error callbacks carry an NMAdError.
 */
package com.nm.api;

/**
 * 一个 Interstitial 广告的广告事件回调
 * */
public interface NMInterstitialAdListener {
    void onInterstitialAdClicked();
    void onInterstitialAdClose();
    void onInterstitialAdLoadFail(NMAdError adError);
    void onInterstitialAdLoaded();
    void onInterstitialAdShow();
    void onInterstitialAdVideoEnd();
    void onInterstitialAdVideoError(NMAdError adError);
    void onInterstitialAdVideoStart();
}
