/*
 * Connects AppLovin MAX mediation to the NM ads SDK for interstitial, rewarded and ad-view
 * (banner) formats. Initialization is shared by every adapter instance through the static flag and
 * status, and later calls only report the stored status. Each load method builds an NM ad object
 * and attaches a listener that turns NM callbacks into the matching MAX listener calls, with NM
 * errors passed through toMaxError. Interstitial and rewarded ads are kept in instance fields so
 * the show methods can check readiness and display them, and onDestroy releases them; banners are
 * handed to MAX when they load.
 */
package com.nm.max.adapter;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.adapter.MaxAdViewAdapter;
import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.MaxInterstitialAdapter;
import com.applovin.mediation.adapter.MaxRewardedAdapter;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.mediation.adapters.MediationAdapterBase;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkUtils;
import com.nm.api.NMAdError;
import com.nm.api.NMAdSDK;
import com.nm.api.NMBannerAdListener;
import com.nm.api.NMBannerView;
import com.nm.api.NMInterstitialAd;
import com.nm.api.NMInterstitialAdListener;
import com.nm.api.NMRewardVideoAd;
import com.nm.api.NMRewardVideoAdListener;

import java.util.concurrent.atomic.AtomicBoolean;

public class NetMarvelAdsMediationAdapter extends MediationAdapterBase implements MaxInterstitialAdapter, MaxRewardedAdapter, MaxAdViewAdapter
{

    /**
     * Static, so one initialization attempt covers all adapter instances; it is set back to false
     * on each early failure in initialize so a later call can retry.
     */
    private static final AtomicBoolean initialized = new AtomicBoolean();

    private static final String APP_KEY = "app_id";

    private static final String CHANNEL_KEY = "channel";

    private static final String DEBUG_KEY = "debug";

    /**
     * Static outcome passed to every initialize call that reaches the final report, including
     * calls that skip the setup branch.
     */
    private static MaxAdapter.InitializationStatus status;

    /**
     * Set by loadInterstitialAd, read by showInterstitialAd and released by onDestroy; each new
     * load replaces the reference.
     */
    private NMInterstitialAd interstitialAd;

    /**
     * Set by loadRewardedAd, read by showRewardedAd and released by onDestroy; each new load
     * replaces the reference.
     */
    private NMRewardVideoAd rewardedAd;


    public NetMarvelAdsMediationAdapter(final AppLovinSdk sdk) {
        super(sdk);
    }

    /**
     * Builds a fresh listener per load that forwards load, show, click and close events to MAX;
     * the three video callbacks forward nothing.
     */
    private NMInterstitialAdListener getNMInterstitialAdListener(final String placementId, final MaxInterstitialAdapterListener listener) {
        return new NMInterstitialAdListener() {
            @Override
            public void onInterstitialAdLoaded() {
                log("Interstitial ad loaded: " + placementId);
                listener.onInterstitialAdLoaded();
            }

            @Override
            public void onInterstitialAdLoadFail(NMAdError adError) {
                // The NM code and message go into the MAX error, so a no-fill from NM reaches MAX
                // as NO_FILL.
                final MaxAdapterError maxAdapterError = toMaxError(adError.getErrorCode(), adError.getErrorMsg());
                log("Interstitial ad (" + placementId + ") failed to load with error: " + maxAdapterError);
                listener.onInterstitialAdLoadFailed(maxAdapterError);
            }

            @Override
            public void onInterstitialAdShow() {
                log("NM ads interstitial ad impression.");
                listener.onInterstitialAdDisplayed();
            }

            @Override
            public void onInterstitialAdClicked() {
                log("NM ads interstitial ad clicked.");
                listener.onInterstitialAdClicked();
            }

            @Override
            public void onInterstitialAdClose() {
                log("NM ads interstitial ad closed.");
                // MAX is told the ad was hidden only when NM reports the close.
                listener.onInterstitialAdHidden();
            }

            @Override
            public void onInterstitialAdVideoStart() {

            }

            @Override
            public void onInterstitialAdVideoEnd() {

            }

            @Override
            public void onInterstitialAdVideoError(NMAdError adError) {

            }
        };
    }

    private NMRewardVideoAdListener getNMRewardVideoAdListener(final String placementId, final MaxRewardedAdapterListener listener) {
        // A one-element array lets the anonymous listener change the flag; a new array per load
        // means a completed video from one ad never rewards another.
        final boolean[] rewarded = new boolean[1];
        return new NMRewardVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                log("Rewarded ad loaded: " + placementId);
                listener.onRewardedAdLoaded();
            }

            @Override
            public void onRewardedVideoAdFailed(NMAdError error) {
                final MaxAdapterError maxAdapterError = toMaxError(error.getErrorCode(), error.getErrorMsg());
                log("Rewarded ad (" + placementId + ") failed to load with error: " + maxAdapterError);
                listener.onRewardedAdLoadFailed(maxAdapterError);
            }

            @Override
            public void onRewardedVideoAdPlayStart() {
                log("Rewarded ad displayed: " + placementId);
                listener.onRewardedAdDisplayed();
                // Both displayed and video-started are reported from the single NM play-start
                // event, in that order.
                listener.onRewardedAdVideoStarted();
            }

            @Override
            public void onRewardedVideoAdPlayClicked() {
                log("Rewarded ad clicked: " + placementId);
                listener.onRewardedAdClicked();
            }

            @Override
            public void onRewardedVideoAdPlayFailed(NMAdError error) {
                final MaxAdapterError maxAdapterError = toMaxError(error.getErrorCode(), error.getErrorMsg());
                log("Rewarded ad failed to display: " + placementId);
                // A playback failure is sent as a display failure, not a load failure.
                listener.onRewardedAdDisplayFailed(maxAdapterError);
            }

            @Override
            public void onRewardedVideoAdPlayEnd() {
                log("Rewarded ad video completed: " + placementId);
                listener.onRewardedAdVideoCompleted();
                log("Rewarded user with reward.");
                // The reward is only recorded here and delivered later in onRewardedVideoAdClosed.
                rewarded[0] = true;
            }

            @Override
            public void onRewardedVideoAdClosed() {
                log("Rewarded ad hidden: " + placementId);

                // The reward is granted on close if the video completed or the base class says the
                // user should always be rewarded; onUserRewarded fires before onRewardedAdHidden.
                if (rewarded[0] || shouldAlwaysRewardUser()) {
                    // getReward returns what configureReward set in showRewardedAd.
                    final MaxReward reward = getReward();
                    log("Rewarded user with reward: " + reward);
                    listener.onUserRewarded(reward);
                }

                listener.onRewardedAdHidden();
            }

            // Not used for rewarding; the reward depends only on the play-end flag.
            @Override
            public void onReward() {

            }
        };
    }

    // Maps NM SDK error codes onto MAX adapter errors, keeping the original code and message
    private static MaxAdapterError toMaxError(int code, String msg) {
        // Codes not listed below stay UNSPECIFIED, for example ERR_PARAMS_ERROR from the
        // empty-slot checks in the load methods.
        MaxAdapterError adapterError = MaxAdapterError.UNSPECIFIED;
        switch (code) {
            case NMAdError.ERR_NO_FILL:
                adapterError = MaxAdapterError.NO_FILL;
                break;
            case NMAdError.ERR_SERVER:
                adapterError= MaxAdapterError.BAD_REQUEST;
                break;
            case NMAdError.ERR_SDK_NO_INIT:
                adapterError= MaxAdapterError.NOT_INITIALIZED;
                break;
        }
        // The MAX code and message come from the mapped constant, while the NM code and message
        // are kept as the third-party details.
        return new MaxAdapterError(adapterError.getErrorCode(), adapterError.getErrorMessage(), code, msg);
    }


    @Override
    public String getAdapterVersion() {
        return "2.5.0.0";
    }

    @Override
    public String getSdkVersion() {
        return NMAdSDK.getInstance().getSDKVersion();
    }

    @Override
    public void initialize(MaxAdapterInitializationParameters parameters, Activity activity, MaxAdapter.OnCompletionListener onCompletionListener) {
        // Only the first call gets past here. Every other call skips straight to reporting the
        // stored status. A first call that fails reports the failure and lets the next call try.
        if (initialized.compareAndSet(false, true)) {
            status = MaxAdapter.InitializationStatus.INITIALIZING;
            // The returned consent state is not used.
            getWrappingSdk().getConfiguration().getConsentDialogState();

            final Bundle serverParameters = parameters.getServerParameters();
            // The app id comes from the MAX server parameters; a missing key and an empty string
            // both fail the check below.
            final String id = serverParameters.getString(APP_KEY);
            if (TextUtils.isEmpty(id)) {
                initialized.set(false);
                onCompletionListener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_FAILURE, "app id is empty");
                return;
            }
            // A null channel is passed through unchanged.
            NMAdSDK.getInstance().setChannel(serverParameters.getString(CHANNEL_KEY));
            // Ad debug mode is on only when the debug parameter is exactly "true"; a missing key
            // turns it off.
            NMAdSDK.getInstance().setAdDebug("true".equals(serverParameters.getString(DEBUG_KEY)));
            log("Initializing NM ads SDK with app id: " + id);
            // This check runs after channel and debug have already been applied to the SDK
            // singleton, so those settings remain even when initialization fails here.
            if (activity == null){
                e("Failed to init nm ads sdk due to empty activity.");
                initialized.set(false);
                onCompletionListener.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_FAILURE, "activity is null");
                return;
            }

            // The application context is passed instead of the activity.
            NMAdSDK.getInstance().initialize(activity.getApplicationContext(), id);

            // Success is recorded as soon as the SDK initialize call returns, without waiting for
            // any SDK callback.
            status = MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS;
        } else {
            log("NM ads sdk attempted initialization already - marking initialization as completed");
        }

        // Reached by both branches; the early returns above report their failure themselves.
        onCompletionListener.onCompletion(status, null);
    }

    @Override
    public void loadAdViewAd(MaxAdapterResponseParameters parameters, MaxAdFormat adFormat, Activity activity, MaxAdViewAdapterListener listener) {
        String bidResponse = parameters.getBidResponse();
        String placementId = parameters.getThirdPartyAdPlacementId();
        // The early failure is reported only when a listener is present; with a null listener
        // loading continues with the empty id.
        if (TextUtils.isEmpty(placementId) && listener != null) {
            // An empty ad-view slot is reported as NO_FILL, whereas the interstitial and rewarded
            // checks use ERR_PARAMS_ERROR, which maps to UNSPECIFIED.
            final MaxAdapterError error = toMaxError(NMAdError.ERR_NO_FILL, "empty adView slot display ad.");
            listener.onAdViewAdLoadFailed(error);
            return;
        }
        log("Loading " + (AppLovinSdkUtils.isValidString(bidResponse) ? "bidding " : "") + adFormat.getLabel() + " ad for slot id \"" + placementId + "\"...");

        // The banner view is not kept in a field, so onDestroy does not release it; MAX receives
        // it through onAdViewAdLoaded.
        NMBannerView bannerView = new NMBannerView(activity);
        bannerView.setPlacementId(placementId);
        bannerView.setBannerAdListener(new NMBannerAdListener() {

            @Override
            public void adImpression() {
                listener.onAdViewAdDisplayed();
            }

            @Override
            public void adClicked() {
                listener.onAdViewAdClicked();
            }

            // The placementId parameter shadows the outer one and is not used.
            @Override
            public void onAdLoaded(String placementId) {
                listener.onAdViewAdLoaded(bannerView);
            }

            // Every NM banner error is reported to MAX as a load failure.
            @Override
            public void onError(NMAdError adError) {
                final MaxAdapterError maxAdapterError = toMaxError(adError.getErrorCode(), adError.getErrorMsg());
                listener.onAdViewAdLoadFailed(maxAdapterError);
            }
        });
        bannerView.loadAd();
    }

    @Override
    public void loadInterstitialAd(MaxAdapterResponseParameters parameters, Activity activity, MaxInterstitialAdapterListener listener) {
        final String placementId = parameters.getThirdPartyAdPlacementId();
        // As with ad views, the check stops the load only when a listener is present.
        if (TextUtils.isEmpty(placementId) && listener != null) {
            final MaxAdapterError error = toMaxError(NMAdError.ERR_PARAMS_ERROR, "empty interstitial slot.");
            listener.onInterstitialAdLoadFailed(error);
            return;
        }
        String bidResponse = parameters.getBidResponse();
        log("Loading " + (AppLovinSdkUtils.isValidString(bidResponse) ? "bidding " : "") + "interstitial ad with slot id " + placementId);

        // The new ad replaces any earlier one without destroying it first.
        interstitialAd = new NMInterstitialAd(activity, placementId);
        interstitialAd.setNMInterstitialAdListener(getNMInterstitialAdListener(placementId, listener));
        interstitialAd.load();
    }

    @Override
    public void loadRewardedAd(MaxAdapterResponseParameters parameters, Activity activity, MaxRewardedAdapterListener listener) {
        final String placementId = parameters.getThirdPartyAdPlacementId();
        if (TextUtils.isEmpty(placementId) && listener != null) {
            final MaxAdapterError error = toMaxError(NMAdError.ERR_PARAMS_ERROR, "empty reward video slot.");
            listener.onRewardedAdLoadFailed(error);
            return;
        }
        String bidResponse = parameters.getBidResponse();
        log("Loading " + (AppLovinSdkUtils.isValidString(bidResponse) ? "bidding " : "") + "rewarded ad with slot id " + placementId);

        rewardedAd = new NMRewardVideoAd(activity, placementId);
        // Each load gets its own listener, and with it a fresh reward flag.
        rewardedAd.setMNRewardVideoAdListener(getNMRewardVideoAdListener(placementId, listener));
        rewardedAd.load();
    }

    @Override
    public void onDestroy() {
        // Each field is destroyed and then set to null, so a later show call falls into the
        // display-failure branch.
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
            log("Destroy interstitial ad.");
        }
        if (rewardedAd != null) {
            rewardedAd.destroy();
            rewardedAd = null;
            log("Destroy reward video ad.");
        }
    }


    @Override
    public void showInterstitialAd(MaxAdapterResponseParameters parameters, Activity activity, MaxInterstitialAdapterListener listener) {
        // Showing needs a loaded ad that the SDK reports as ready; a missing or unready ad is
        // reported as a display failure mapped to NO_FILL.
        if (interstitialAd != null && interstitialAd.isReady()) {
            log("Showing interstitial ad with slot id " + parameters.getThirdPartyAdPlacementId());
            interstitialAd.showAd(activity);
        } else {
            if (listener != null){
                listener.onInterstitialAdDisplayFailed(toMaxError(NMAdError.ERR_NO_FILL, "empty interstitial display ad."));
            }
        }
    }

    @Override
    public void showRewardedAd(MaxAdapterResponseParameters parameters, Activity activity, MaxRewardedAdapterListener listener) {
        if (this.rewardedAd != null && this.rewardedAd.isReady()) {
            log("Showing rewarded ad for slot id " + parameters.getThirdPartyAdPlacementId());
            // The reward is configured before showing so the close callback can deliver it through
            // getReward.
            configureReward(parameters);
            rewardedAd.showAd(activity);
        } else {
            // With a null listener the failed show is silently dropped.
            if (listener != null){
                listener.onRewardedAdDisplayFailed(toMaxError(NMAdError.ERR_NO_FILL, "empty reward video display ad."));
            }
        }
    }


}
