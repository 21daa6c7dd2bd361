/*
 * Rewarded video ad that wraps a VideoAdLoader created with true as its last argument and forwards
 * its events to an NMRewardVideoAdListener. The reward is granted only on the loader's play-end
 * event, right after onRewardedVideoAdPlayEnd, so a failure or a close before the end gives no
 * reward. The listener's play-start callback is driven by the loader's show event, and the
 * loader's own start event is ignored. Set the listener, call load, wait for
 * onRewardedVideoAdLoaded, then call showAd.
 */
package com.nm.api;

import android.app.Activity;
import android.content.Context;

import com.welvatia.Logger2;
import com.welvatia.VideoAdListener;
import com.welvatia.VideoAdLoader;

public class NMRewardVideoAd {
    /**
     * May be null; each callback checks it, so events raised with no listener set are dropped,
     * including the reward.
     */
    private NMRewardVideoAdListener mNMRewardVideoAdListener;
    /**
     * Final and assigned once in the constructor; it is still null while the VideoAdLoader
     * constructor runs.
     */
    private final VideoAdLoader mVideoAdControl;

    public void destroy() {
        // The loader is destroyed before the listener is cleared, so any callback the loader
        // raises during destroy can still reach the listener.
        mVideoAdControl.destroy();
        mNMRewardVideoAdListener = null;
    }

    /**
     * 设置广告事件监听回调
     * <p>
     * 在设置监听回调后，调用 {@link NMRewardVideoAd#load()} 方法进行广告加载请求
     * @param listener 广告事件回调
     * */
    public void setMNRewardVideoAdListener(NMRewardVideoAdListener listener) {
        // Replacing the listener at any time takes effect at the next callback, because the
        // adapter reads this field each time.
        this.mNMRewardVideoAdListener = listener;
    }

    /**
     * 开始进行广告加载
     * <p>
     * 必须在调用本方法之前调用 {@link NMRewardVideoAd#setMNRewardVideoAdListener(NMRewardVideoAdListener)} 方法设置事件监听回调，
     * 否则广告加载成功后不能收到状态回调
     * */
    public void load() {
        if (this.mVideoAdControl != null) {
            Logger2.logInfoMessage("rewardVideo loading, id = " + this.mVideoAdControl.placementId);
            // Loading is asynchronous; the result arrives through onVideoAdLoaded or
            // onVideoAdLoaderError in the adapter.
            this.mVideoAdControl.loadAd();
        } else if (this.mNMRewardVideoAdListener != null) {
            // Reported as ERR_INTERNAL_ERROR (1010) through the load-failure callback.
            this.mNMRewardVideoAdListener.onRewardedVideoAdFailed(new NMAdError(NMAdError.ERR_INTERNAL_ERROR, "control is null"));
        }
    }

    /**
     * 开始展示广告视图
     * @param activity 展示广告的 Activity 上下文
     * */
    public void showAd(Activity activity) {
        if (this.mVideoAdControl != null) {
            // Showing an ad that is not ready reports onRewardedVideoAdPlayFailed with 1010 and
            // starts nothing.
            if (this.mVideoAdControl.isAdReady()) {
                Logger2.logInfoMessage("rewardVideo showing, id = " + this.mVideoAdControl.placementId);
                this.mVideoAdControl.showAd(activity);
            } else if (this.mNMRewardVideoAdListener != null) {
                this.mNMRewardVideoAdListener.onRewardedVideoAdPlayFailed(new NMAdError(NMAdError.ERR_INTERNAL_ERROR, "ad is not ready"));
            }
        } else if (this.mNMRewardVideoAdListener != null) {
            // A missing loader during show is reported as a playback failure, the same callback as
            // the not-ready case.
            this.mNMRewardVideoAdListener.onRewardedVideoAdPlayFailed(new NMAdError(NMAdError.ERR_INTERNAL_ERROR, "control is null"));
        }
    }

    public NMRewardVideoAd(Context context, String placementId) {
        // The loader's listener is built before mVideoAdControl is set; the null checks in the
        // callbacks keep the logging from failing if an event fires during construction.
        this.mVideoAdControl = new VideoAdLoader(context, placementId, getVideoListener(), true);
    }

    /**
     * Adapter from loader events to listener events; the start, progress, offset, quartile and
     * stop events are ignored.
     */
    private VideoAdListener getVideoListener() {
        return new VideoAdListener() {

            // Left empty because the listener's play-start callback is driven by onVideoAdPlayShow
            // below.
            @Override
            public void onVideoAdPlayStart() {
            }

            @Override
            public void onVideoAdPlayProgress(int offset) {
            }

            @Override
            public void onVideoAdPlayOffset(int offset) {
            }

            @Override
            public void onVideoAdPlayOneQuarter() {
            }

            @Override
            public void onVideoAdPlayMiddlePoint() {
            }

            @Override
            public void onVideoAdPlayThreeQuarter() {
            }

            @Override
            public void onVideoAdPlayStop() {
            }

            @Override
            public void onVideoAdPlayEnd() {
                if (NMRewardVideoAd.this.mVideoAdControl != null) {
                    Logger2.logInfoMessage("rewardVideo play end, id = " + NMRewardVideoAd.this.mVideoAdControl.placementId);
                }
                if (NMRewardVideoAd.this.mNMRewardVideoAdListener != null) {
                    // Only completed playback reaches this point; the order is end first and then
                    // onReward, and both are skipped if no listener is set at that moment.
                    NMRewardVideoAd.this.mNMRewardVideoAdListener.onRewardedVideoAdPlayEnd();
                    NMRewardVideoAd.this.mNMRewardVideoAdListener.onReward();
                }
            }

            @Override
            public void onVideoAdPlayFailed(int errorCode, String errorMsg) {
                if (NMRewardVideoAd.this.mVideoAdControl != null) {
                    Logger2.logInfoMessage("rewardVideo play failure, id = " + NMRewardVideoAd.this.mVideoAdControl.placementId + ", error = " + errorMsg);
                }
                if (NMRewardVideoAd.this.mNMRewardVideoAdListener != null) {
                    // The loader's code and message are passed through unchanged as an NMAdError.
                    NMRewardVideoAd.this.mNMRewardVideoAdListener.onRewardedVideoAdPlayFailed(new NMAdError(errorCode, errorMsg));
                }
            }

            @Override
            public void onVideoAdClosed() {
                if (NMRewardVideoAd.this.mVideoAdControl != null) {
                    Logger2.logInfoMessage("rewardVideo close, id = " + NMRewardVideoAd.this.mVideoAdControl.placementId);
                }
                if (NMRewardVideoAd.this.mNMRewardVideoAdListener != null) {
                    // Closing does not grant the reward; only the play-end path above calls
                    // onReward.
                    NMRewardVideoAd.this.mNMRewardVideoAdListener.onRewardedVideoAdClosed();
                }
            }

            // The loaded data string is not forwarded; the listener only learns that the ad is
            // ready.
            @Override
            public void onVideoAdLoaded(String data) {
                if (NMRewardVideoAd.this.mVideoAdControl != null) {
                    Logger2.logInfoMessage("rewardVideo loaded, id = " + NMRewardVideoAd.this.mVideoAdControl.placementId);
                }
                if (NMRewardVideoAd.this.mNMRewardVideoAdListener != null) {
                    NMRewardVideoAd.this.mNMRewardVideoAdListener.onRewardedVideoAdLoaded();
                }
            }

            @Override
            public void onVideoAdLoaderError(int errorCode, String errorMsg) {
                if (NMRewardVideoAd.this.mVideoAdControl != null) {
                    Logger2.logInfoMessage("rewardVideo error, id = " + NMRewardVideoAd.this.mVideoAdControl.placementId + ", error = " + errorMsg);
                }
                if (NMRewardVideoAd.this.mNMRewardVideoAdListener != null) {
                    // Load errors use onRewardedVideoAdFailed, while show and playback errors use
                    // onRewardedVideoAdPlayFailed.
                    NMRewardVideoAd.this.mNMRewardVideoAdListener.onRewardedVideoAdFailed(new NMAdError(errorCode, errorMsg));
                }
            }

            @Override
            public void onVideoAdPlayClicked() {
                if (NMRewardVideoAd.this.mVideoAdControl != null) {
                    Logger2.logInfoMessage("rewardVideo click, id = " + NMRewardVideoAd.this.mVideoAdControl.placementId);
                }
                if (NMRewardVideoAd.this.mNMRewardVideoAdListener != null) {
                    NMRewardVideoAd.this.mNMRewardVideoAdListener.onRewardedVideoAdPlayClicked();
                }
            }

            @Override
            public void onVideoAdPlayShow() {
                if (NMRewardVideoAd.this.mVideoAdControl != null) {
                    Logger2.logInfoMessage("rewardVideo show, id = " + NMRewardVideoAd.this.mVideoAdControl.placementId);
                }
                if (NMRewardVideoAd.this.mNMRewardVideoAdListener != null) {
                    // The show event is what the listener receives as onRewardedVideoAdPlayStart.
                    NMRewardVideoAd.this.mNMRewardVideoAdListener.onRewardedVideoAdPlayStart();
                }
            }
        };
    }

    /**
     * 广告视图是否已经加载完毕准备就绪
     * @return true 已经加载完毕，广告可展示
     *         false 广告未加载、加载失败
     * */
    public boolean isReady() {
        // showAd uses this same readiness check before it plays the ad.
        return this.mVideoAdControl != null && this.mVideoAdControl.isAdReady();
    }
}
