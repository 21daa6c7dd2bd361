/*
 * Callbacks a banner reports through: load success or failure, impression and click.
 */
package com.nm.api;

/**
 * 一个 Banner 广告的广告事件回调
 * */
public interface NMBannerAdListener {
    void adClicked();
    void adImpression();

    void onAdLoaded(String adUnitId);
    void onError(NMAdError adError);
}
