/*
 * Wraps one video ad controller for a single placement and exposes load, show, readiness and click
 * steps to callers. load() checks SDK state and ids, builds an AdConfig and starts an OfferLoader
 * whose results come back through the controller. The controller reports every event to the
 * VideoAdListener built here. That listener forwards each event to whichever load or show listener
 * the latest load() or showAd() call stored. showAd() registers the controller with AdManager by
 * ad id and then starts NMVideoActivity. adClicked() reports the click and hands the ad's deep
 * link data to PrefsUtil.
 */
package com.nm.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.welvatia.AdConfig;
import com.welvatia.AdSdkImpl;
import com.welvatia.AdData;
import com.welvatia.PrefsUtil;
import com.welvatia.AdManager;
import com.welvatia.DeepLinkHandler;
import com.welvatia.Logger2;
import com.welvatia.OfferLoader;
import com.welvatia.MainThread;
import com.welvatia.VideoAdController;
import com.welvatia.VideoAdListener;
import com.nm.ad.activity.NMVideoActivity;
import com.safedk.android.utils.Logger;

public class NMTaskAd {

    /**
     * Created once in the constructor and never reassigned; every public method works on this
     * controller and its current videoData.
     */
    private final VideoAdController mTaskAdControl;
    /**
     * Replaced by each load() call and read only when a callback arrives, so the results of an
     * earlier load that is still running reach the latest listener.
     */
    private NMTaskAdLoadListener mNMTaskAdLoadListener;
    /**
     * Stays null until showAd() sets it, so playback callbacks before any showAd() call are only
     * logged.
     */
    private NMTaskAdShowListener mNMTaskAdShowListener;

    /**
     * Passed to DeepLinkHandler in adClicked(); the bridge's lambda ignores the flag.
     */
    public interface AdClickListener {
        public void onCallback(boolean isSuccess);
    }

    /**
     * The listener is built before this field is assigned; its methods read the fields only when
     * called, and each still checks mTaskAdControl for null.
     */
    public NMTaskAd(Context context, String placementId) {
        mTaskAdControl = new VideoAdController(context, placementId, getVideoListener());

    }


    public void load(NMTaskAdLoadListener l) {
        mNMTaskAdLoadListener = l;
        if (mTaskAdControl != null) {
            Logger2.logInfoMessage("task loading, id = " + mTaskAdControl.placementId);
            VideoAdController control = mTaskAdControl;
            // Checks run in order: SDK initialized, then appId, then placementId. With the SDK not
            // initialized the result is ERR_SDK_NO_INIT whatever the ids. With appId set and
            // placementId empty it is ERR_PARAMS_ERROR with "placementId is empty".
            if (AdSdkImpl.getInstance().initialized) {
                String errorMsg;
                if (TextUtils.isEmpty(AdSdkImpl.getInstance().appId)) {
                    errorMsg = "appId is empty";
                } else {
                    if (!TextUtils.isEmpty(control.placementId)) {
                        String appId = AdSdkImpl.getInstance().appId;
                        String channel = AdSdkImpl.getInstance().channel;
                        String placementId = control.placementId;
                        boolean adDebug = AdSdkImpl.getInstance().adDebug;
                        // The config combines the SDK's app id, channel and ad debug flag with this
                        // placement and fixed SDK version values.
                        AdConfig.Builder builder = new AdConfig.Builder();
                        builder.appId = appId;
                        builder.channel = channel;
                        builder.placementId = placementId;
                        builder.sdkVersionCode = 19;
                        builder.sdkVersion = "2.5.0";
                        builder.debug = adDebug;
                        builder.adType = 0;
                        AdConfig config = new AdConfig(builder);
                        OfferLoader loader = new OfferLoader(control.context, "https://adx.ads.example/api/v2/offers?serviceid=4", config);
                        // The controller becomes the loader's listener, so loader results return
                        // through the same object load() uses for its own errors.
                        loader.listener = control;
                        // The request runs through MainThread, so load() returns before any result
                        // arrives.
                        MainThread.execute(loader);
                        return;
                    }
                    errorMsg = "placementId is empty";
                }
                // Parameter errors go through the controller rather than straight to l, the same
                // route that loader results take.
                control.onVideoAdLoaderError(NMAdError.ERR_PARAMS_ERROR, errorMsg);
            } else {
                control.onVideoAdLoaderError(NMAdError.ERR_SDK_NO_INIT, "sdk is not initialized");
            }
        } else {
            if (mNMTaskAdLoadListener != null) {
                // l is the same listener that was just stored, so checking the field here is the
                // same as checking l.
                l.onTaskAdLoadFail(new NMAdError(NMAdError.ERR_INTERNAL_ERROR, "control is null"));
            }

        }
    }

    /**
     * Reports an impression to the controller by hand; does nothing without a controller.
     */
    public void reportAdShow() {
        if (mTaskAdControl == null) {
            return;
        }
        mTaskAdControl.onVideoAdPlayShow();
    }

    /**
     * False when there is no controller; otherwise the controller's own readiness.
     */
    public boolean isReady() {
        return mTaskAdControl != null && mTaskAdControl.isAdReady();
    }


    /**
     * The listener is stored first, so later playback callbacks reach it even if this call fails.
     * Not ready gives ERR_INTERNAL_ERROR "ad is not ready"; no controller gives the same code with
     * "control is null".
     */
    public void showAd(Activity activity, NMTaskAdShowListener listener) {

        mNMTaskAdShowListener = listener;
        if (mTaskAdControl != null) {
            if (mTaskAdControl.isAdReady()) {
                Logger2.logInfoMessage("task showing, id = " + mTaskAdControl.placementId);
                VideoAdController control = mTaskAdControl;
                if (control.isAdReady()) {
                    try {
                        // Registration is keyed by the ad id from videoData, which the activity
                        // also receives in the intent. It comes before the activity starts, and it
                        // is removed again if starting fails.
                        AdManager.getInstance().register(control.videoData.adId, control);
                        Intent intent = new Intent(control.context, NMVideoActivity.class);
                        intent.putExtra("videoData", control.videoData);
                        intent.putExtra("isReward", false);
                        safeStartActivity(activity, intent);
                    } catch (Exception e) {
                        // Any exception from building or starting the intent is reported as
                        // ERR_VIDEO_PLAY_FAIL with the exception's message.
                        Logger2.logErrorException(e);
                        AdManager.getInstance().remove(control.videoData.adId);
                        if (mNMTaskAdShowListener != null) {
                            mNMTaskAdShowListener.onTaskAdVideoError(new NMAdError(NMAdError.ERR_VIDEO_PLAY_FAIL, e.getMessage()));
                        }
                    }
                }
            } else {
                if (mNMTaskAdShowListener != null) {
                    mNMTaskAdShowListener.onTaskAdVideoError(new NMAdError(NMAdError.ERR_INTERNAL_ERROR, "ad is not ready"));
                }
            }
        } else {
            if (listener != null) {
                listener.onTaskAdVideoError(new NMAdError(NMAdError.ERR_INTERNAL_ERROR, "control is null"));
            }

        }
    }

    // Logs the call before starting the activity; a null intent is ignored.
    public static void safeStartActivity(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }


    /**
     * Maps each controller callback to the matching load or show listener method, logging with the
     * placement id first. The stop, offset, quarter, midpoint, three-quarter and progress
     * callbacks do nothing.
     */
    private VideoAdListener getVideoListener() {
        return new VideoAdListener() {
            @Override
            public void onVideoAdLoaded(String data) {
                if (mTaskAdControl != null) {
                    Logger2.logInfoMessage("task loaded, id = " + mTaskAdControl.placementId);
                }

                if (mNMTaskAdLoadListener != null) {
                    // The data string is passed on unchanged, even when empty; TaskAdBridge treats
                    // an empty string as a failure.
                    mNMTaskAdLoadListener.onTaskAdLoaded(data);
                }
            }

            @Override
            public void onVideoAdLoaderError(int code, String errorMsg) {
                if (mTaskAdControl != null) {
                    Logger2.logInfoMessage("task error, id = " + mTaskAdControl.placementId + ", error = " + errorMsg);
                }
                if (mNMTaskAdLoadListener != null) {
                    // The code and message from the controller are wrapped unchanged in an
                    // NMAdError.
                    mNMTaskAdLoadListener.onTaskAdLoadFail(new NMAdError(code, errorMsg));
                }


            }

            @Override
            public void onVideoAdClosed() {
                if (mTaskAdControl != null) {
                    Logger2.logInfoMessage("task close, id = " + mTaskAdControl.placementId);
                }

                if (mNMTaskAdShowListener != null) {
                    mNMTaskAdShowListener.onTaskAdClose();
                }
            }

            @Override
            public void onVideoAdPlayStart() {
                if (mNMTaskAdShowListener != null) {
                    mNMTaskAdShowListener.onTaskAdVideoStart();
                }
            }

            @Override
            public void onVideoAdPlayStop() {

            }

            @Override
            public void onVideoAdPlayOffset(int offset) {
            }

            @Override
            public void onVideoAdPlayFailed(int code, String msg) {
                if (mTaskAdControl != null) {
                    Logger2.logInfoMessage("task play failed, id = " + mTaskAdControl.placementId + ", error = " + msg);
                }
                if (mNMTaskAdShowListener != null) {
                    mNMTaskAdShowListener.onTaskAdVideoError(new NMAdError(code, msg));
                }
            }

            @Override
            public void onVideoAdPlayClicked() {
                if (mTaskAdControl != null) {
                    Logger2.logInfoMessage("task click, id = " + mTaskAdControl.placementId);
                }
                if (mNMTaskAdShowListener != null) {
                    mNMTaskAdShowListener.onTaskAdClicked();
                }
            }

            @Override
            public void onVideoAdPlayShow() {
                if (mTaskAdControl != null) {
                    Logger2.logInfoMessage("task show, id = " + mTaskAdControl.placementId);
                }
                if (mNMTaskAdShowListener != null) {
                    mNMTaskAdShowListener.onTaskAdShow();
                }
            }

            @Override
            public void onVideoAdPlayEnd() {
                if (mTaskAdControl != null) {
                    Logger2.logInfoMessage("task play end, id = " + mTaskAdControl.placementId);
                }
                if (mNMTaskAdShowListener != null) {
                    mNMTaskAdShowListener.onTaskAdVideoEnd();
                }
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
            public void onVideoAdPlayProgress(int progress) {

            }
        };
    }


    /**
     * The click is reported to the controller before videoData is checked, so it is reported even
     * when there is no ad data to open.
     */
    public void adClicked(final AdClickListener l) {

        if (mTaskAdControl == null) {
            return;
        }
        mTaskAdControl.onVideoAdPlayClicked();
        AdData adData = mTaskAdControl.videoData;
        if (adData == null) {
            return;
        }
        // Only the first click-through URL is used, and a null or empty list passes null.
        String finalUrl = null;
        if (mTaskAdControl.videoData.clickThroughUrls != null && mTaskAdControl.videoData.clickThroughUrls.size() > 0) {
            finalUrl = mTaskAdControl.videoData.clickThroughUrls.get(0);
        }
        // DeepLinkHandler gets both the controller and the caller's listener. The deep link, first
        // click URL and package name go with it to PrefsUtil.openDeeplinkOrMarket.
        DeepLinkHandler handler = new DeepLinkHandler(mTaskAdControl, l);
        PrefsUtil.openDeeplinkOrMarket(mTaskAdControl.context, adData.deepLink, finalUrl, adData.packageName, handler);

    }

    public void destroy() {
    }
}
