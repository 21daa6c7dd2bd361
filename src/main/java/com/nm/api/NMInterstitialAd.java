/*
 * Interstitial ad that wraps a VideoAdLoader created with false as its last argument and turns its
 * VideoAdListener callbacks into NMInterstitialAdListener calls. The expected order of calls is:
 * set the listener, call load, wait for onInterstitialAdLoaded, then call showAd with an Activity.
 * The listener field is read afresh at each callback, so it can be replaced at any time, and once
 * destroy clears it the events are dropped. Each forwarded event is also logged with the placement
 * ID.
 */
package com.nm.api;

import android.app.Activity;
import android.content.Context;

import com.welvatia.Logger2;
import com.welvatia.VideoAdListener;
import com.welvatia.VideoAdLoader;

public class NMInterstitialAd {
    /**
     * May be null; every path that reports something checks it first, so events raised while no
     * listener is set are simply lost.
     */
    private NMInterstitialAdListener mNMInterstitialAdListener;
    /**
     * Final and assigned once in the constructor; it is still null while the VideoAdLoader
     * constructor runs.
     */
    private final VideoAdLoader mVideoAdControl;

    public void destroy() {
        // The loader is destroyed before the listener is cleared, so any callback the loader
        // raises during destroy can still reach the listener.
        mVideoAdControl.destroy();
        mNMInterstitialAdListener = null;
    }

    /**
     * 设置广告事件监听回调
     * <p>
     * 在设置监听回调后，调用 {@link NMInterstitialAd#load()} 方法进行广告加载请求
     * @param listener 广告事件回调
     * */
    public void setNMInterstitialAdListener(NMInterstitialAdListener listener) {
        this.mNMInterstitialAdListener = listener;
    }

    /**
     * 开始进行广告加载
     * <p>
     * 必须在调用本方法之前调用 {@link NMInterstitialAd#setNMInterstitialAdListener(NMInterstitialAdListener)} 方法设置事件监听回调，
     * 否则广告加载成功后不能收到状态回调
     * */
    public void load() {
        if (this.mVideoAdControl != null) {
            Logger2.logInfoMessage("ins loading, id = " + this.mVideoAdControl.placementId);
            // Loading is asynchronous; the outcome arrives through onVideoAdLoaded or
            // onVideoAdLoaderError in the adapter below.
            this.mVideoAdControl.loadAd();
        } else if (this.mNMInterstitialAdListener != null) {
            // Reported as ERR_INTERNAL_ERROR (1010) through the load-failure callback.
            this.mNMInterstitialAdListener.onInterstitialAdLoadFail(new NMAdError(NMAdError.ERR_INTERNAL_ERROR, "control is null"));
        }
    }

    /**
     * 开始展示广告视图
     * @param activity 展示广告的 Activity 上下文
     * */
    public void showAd(Activity activity) {
        if (this.mVideoAdControl != null) {
            // showAd before the ad is ready does not load anything; the caller gets
            // onInterstitialAdLoadFail with 1010, not a video error.
            if (this.mVideoAdControl.isAdReady()) {
                Logger2.logInfoMessage("ins showing, id = " + this.mVideoAdControl.placementId);
                this.mVideoAdControl.showAd(activity);
            } else if (this.mNMInterstitialAdListener != null) {
                this.mNMInterstitialAdListener.onInterstitialAdLoadFail(new NMAdError(NMAdError.ERR_INTERNAL_ERROR, "ad is not ready"));
            }
        } else if (this.mNMInterstitialAdListener != null) {
            // In contrast to the not-ready case above, a missing loader during show is reported as
            // a video error.
            this.mNMInterstitialAdListener.onInterstitialAdVideoError(new NMAdError(NMAdError.ERR_INTERNAL_ERROR, "control is null"));
        }
    }

    public NMInterstitialAd(Context context, String placementId) {
        // getVideoListener runs before the field is assigned; the adapter reads mVideoAdControl
        // through the outer instance, and its null checks keep the logging from failing if a
        // callback fires during construction.
        this.mVideoAdControl = new VideoAdLoader(context, placementId, getVideoListener(), false);
    }

    /**
     * Adapter from loader events to listener events; the progress, offset, quartile and stop
     * events are ignored.
     */
    private VideoAdListener getVideoListener() {
        return new VideoAdListener() {

            @Override
            public void onVideoAdPlayStart() {
                // Forwarded as onInterstitialAdVideoStart; an interstitial grants no reward at the
                // end of playback.
                if (NMInterstitialAd.this.mNMInterstitialAdListener != null) {
                    NMInterstitialAd.this.mNMInterstitialAdListener.onInterstitialAdVideoStart();
                }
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
                if (NMInterstitialAd.this.mVideoAdControl != null) {
                    Logger2.logInfoMessage("ins play end, id = " + NMInterstitialAd.this.mVideoAdControl.placementId);
                }
                if (NMInterstitialAd.this.mNMInterstitialAdListener != null) {
                    NMInterstitialAd.this.mNMInterstitialAdListener.onInterstitialAdVideoEnd();
                }
            }

            // The loader's error code and message are passed through unchanged, for example code
            // 1007 arrives as an NMAdError with code 1007.
            @Override
            public void onVideoAdPlayFailed(int errorCode, String errorMsg) {
                if (NMInterstitialAd.this.mVideoAdControl != null) {
                    Logger2.logInfoMessage("ins play failed, id = " + NMInterstitialAd.this.mVideoAdControl.placementId + ", error = " + errorMsg);
                }
                if (NMInterstitialAd.this.mNMInterstitialAdListener != null) {
                    NMInterstitialAd.this.mNMInterstitialAdListener.onInterstitialAdVideoError(new NMAdError(errorCode, errorMsg));
                }
            }

            @Override
            public void onVideoAdClosed() {
                if (NMInterstitialAd.this.mVideoAdControl != null) {
                    Logger2.logInfoMessage("ins close, id = " + NMInterstitialAd.this.mVideoAdControl.placementId);
                }
                if (NMInterstitialAd.this.mNMInterstitialAdListener != null) {
                    NMInterstitialAd.this.mNMInterstitialAdListener.onInterstitialAdClose();
                }
            }

            // The loaded data string is only a signal here; the listener receives no payload.
            @Override
            public void onVideoAdLoaded(String data) {
                if (NMInterstitialAd.this.mVideoAdControl != null) {
                    Logger2.logInfoMessage("ins loaded, id = " + NMInterstitialAd.this.mVideoAdControl.placementId);
                }
                if (NMInterstitialAd.this.mNMInterstitialAdListener != null) {
                    NMInterstitialAd.this.mNMInterstitialAdListener.onInterstitialAdLoaded();
                }
            }

            // Loader errors are reported as load failures and keep the loader's own code and
            // message.
            @Override
            public void onVideoAdLoaderError(int errorCode, String errorMsg) {
                if (NMInterstitialAd.this.mVideoAdControl != null) {
                    Logger2.logInfoMessage("ins error, id = " + NMInterstitialAd.this.mVideoAdControl.placementId + ", error = " + errorMsg);
                }
                if (NMInterstitialAd.this.mNMInterstitialAdListener != null) {
                    NMInterstitialAd.this.mNMInterstitialAdListener.onInterstitialAdLoadFail(new NMAdError(errorCode, errorMsg));
                }
            }

            @Override
            public void onVideoAdPlayClicked() {
                if (NMInterstitialAd.this.mVideoAdControl != null) {
                    Logger2.logInfoMessage("ins click, id = " + NMInterstitialAd.this.mVideoAdControl.placementId);
                }
                if (NMInterstitialAd.this.mNMInterstitialAdListener != null) {
                    NMInterstitialAd.this.mNMInterstitialAdListener.onInterstitialAdClicked();
                }
            }

            // A show event from the loader becomes onInterstitialAdShow, which is separate from
            // the video-start callback.
            @Override
            public void onVideoAdPlayShow() {
                if (NMInterstitialAd.this.mVideoAdControl != null) {
                    Logger2.logInfoMessage("ins show, id = " + NMInterstitialAd.this.mVideoAdControl.placementId);
                }
                if (NMInterstitialAd.this.mNMInterstitialAdListener != null) {
                    NMInterstitialAd.this.mNMInterstitialAdListener.onInterstitialAdShow();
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
        // Both load and showAd rely on this same readiness check from the loader.
        return this.mVideoAdControl != null && this.mVideoAdControl.isAdReady();
    }
}
