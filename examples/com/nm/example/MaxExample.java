/*
 * Drives the mediation adapter as MAX would: after starting the host's ad server and a visible
 * activity, it initializes the adapter from a server-parameter bundle, then loads and shows an
 * interstitial, a rewarded ad and an ad view, and ends with a failing load and a rewarded show
 * after onDestroy. Every listener is a Host.listener proxy or wraps one, so each callback is
 * printed and its method name appended to the one shared events list. Host.runUntil polls that
 * list while idling the main looper, and each show is issued only after runUntil has seen the
 * matching loaded event.
 */
package com.nm.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.sdk.AppLovinSdk;
import com.nm.ad.activity.NMInterstitialActivity;
import com.nm.ad.activity.NMVideoActivity;
import com.nm.max.adapter.NetMarvelAdsMediationAdapter;
import com.welvatia.AdSdkImpl;
import com.welvatia.AdWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * MAX's part for the mediation adapter: it creates the adapter, starts it with server parameters,
 * loads and shows each format for slots that the replacement ad server holds and prints each call
 * that reaches MAX. Run: mvn -B test -Dtest=MaxExample
 */
@RunWith(RobolectricTestRunner.class)
public class MaxExample {

    /**
     * The parameters MAX hands an adapter: server parameters and, for an ad, its slot.
     */
    public static class Parameters implements MaxAdapterInitializationParameters, MaxAdapterResponseParameters {
        /**
         * Filled in by the test before the object is handed over; the same Parameters type serves
         * both initialize and the load and show calls.
         */
        public final Bundle server = new Bundle();
        /**
         * Returned as the third-party placement id; it is null for the initialization parameters,
         * which have no slot.
         */
        public final String slot;

        public Parameters(String slot) {
            this.slot = slot;
        }

        public Bundle getServerParameters() {
            return server;
        }

        public String getThirdPartyAdPlacementId() {
            return slot;
        }

        /**
         * Always null, so every load in this run carries only a slot and server parameters.
         */
        public String getBidResponse() {
            return null;
        }
    }

    @Test
    public void run() throws Exception {
        Host.startAdServer();
        Activity activity = Host.showActivity();
        List<String> events = new ArrayList<>();
        NetMarvelAdsMediationAdapter adapter = new NetMarvelAdsMediationAdapter(new AppLovinSdk());
        System.out.println("adapter " + adapter.getAdapterVersion() + " for SDK " + adapter.getSdkVersion());

        Parameters start = new Parameters(null);
        start.server.putString("app_id", "app_max");
        start.server.putString("channel", "max-store");
        start.server.putString("debug", "true");
        // The completion callback only prints the status; the code goes straight on without
        // waiting for it.
        adapter.initialize(start, activity, (status, message) -> System.out.println("initialize: " + status));
        AdSdkImpl sdk = AdSdkImpl.getInstance();
        // Reads the SDK singleton so the output shows whether app_id, channel and debug from the
        // bundle reached appId, channel and adDebug.
        System.out.println("SDK initialized=" + sdk.initialized + " appId=" + sdk.appId + " channel=" + sdk.channel + " adDebug=" + sdk.adDebug);

        System.out.println("== interstitial");
        MaxInterstitialAdapterListener interstitial = Host.listener(MaxInterstitialAdapterListener.class, "MAX interstitial", events);
        adapter.loadInterstitialAd(new Parameters("inter_html"), activity, interstitial);
        // Polls up to 500 times with a 20 ms sleep between checks, which is about 10 s, idling the
        // main looper on each pass so that callbacks posted from background threads are delivered.
        Host.runUntil("the interstitial", () -> events.contains("onInterstitialAdLoaded"));
        adapter.showInterstitialAd(new Parameters("inter_html"), activity, interstitial);
        // Robolectric records a started activity but does not launch it, so the intent is taken
        // from the host activity's shadow and built here through create, start and resume.
        ActivityController<NMInterstitialActivity> page =
                Robolectric.buildActivity(NMInterstitialActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        // Feeds the page a link as if the user had followed it inside the ad's web view.
        page.get().webView.getWebViewClient().shouldOverrideUrlLoading(page.get().webView, "https://shop.example/sale");
        Host.advance(3000);
        page.get().closeButton.performClick();
        // Runs the rest of the lifecycle so the ad activity's teardown code runs before the next
        // format starts.
        page.pause().stop().destroy();

        System.out.println("== rewarded");
        MaxRewardedAdapterListener rewarded = Host.listener(MaxRewardedAdapterListener.class, "MAX rewarded", events);
        // This slot carries reward_label and reward_amount in its server bundle, and it is reused
        // for the final show after onDestroy.
        Parameters slot = new Parameters("reward_video");
        slot.server.putString("reward_label", "coins");
        slot.server.putInt("reward_amount", 50);
        adapter.loadRewardedAd(slot, activity, rewarded);
        Host.runUntil("the rewarded ad", () -> events.contains("onRewardedAdLoaded"));
        adapter.showRewardedAd(slot, activity, rewarded);
        ActivityController<NMVideoActivity> video =
                Robolectric.buildActivity(NMVideoActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        Host.playVideo(video.get().videoPlayer, 20000);
        // The video is registered as 20 s long, so 22 s of clock takes playback past its end
        // before close is pressed.
        Host.advance(22000);
        video.get().closeButton.performClick();
        video.pause().stop().destroy();

        System.out.println("== ad view");
        FrameLayout screen = new FrameLayout(activity);
        activity.setContentView(screen);
        List<View> adViews = new ArrayList<>();
        MaxAdViewAdapterListener printing = Host.listener(MaxAdViewAdapterListener.class, "MAX ad view", events);
        // A bare proxy cannot keep the loaded view, so this listener forwards each call to the
        // printing proxy and also stores the view for the steps below.
        adapter.loadAdViewAd(new Parameters("banner_home"), MaxAdFormat.BANNER, activity, new MaxAdViewAdapterListener() {
            public void onAdViewAdLoaded(View adView) {
                printing.onAdViewAdLoaded(adView);
                adViews.add(adView);
            }

            public void onAdViewAdLoadFailed(com.applovin.mediation.adapter.MaxAdapterError error) {
                printing.onAdViewAdLoadFailed(error);
            }

            public void onAdViewAdDisplayed() {
                printing.onAdViewAdDisplayed();
            }

            public void onAdViewAdClicked() {
                printing.onAdViewAdClicked();
            }
        });
        Host.runUntil("the ad view", () -> !adViews.isEmpty());
        // Attaching the view at 300 px high and running a second of clock gives it a place in the
        // visible window; its impression is then awaited as onAdViewAdDisplayed.
        screen.addView(adViews.get(0), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300));
        Host.advance(1000);
        Host.runUntil("the impression", () -> events.contains("onAdViewAdDisplayed"));
        // Assumes the loaded view is a ViewGroup whose first child is the AdWebView; the cast
        // throws otherwise.
        AdWebView banner = (AdWebView) ((ViewGroup) adViews.get(0)).getChildAt(0);
        banner.getWebViewClient().shouldOverrideUrlLoading(banner, "https://shop.example/sale");

        System.out.println("== failures");
        adapter.loadInterstitialAd(new Parameters("inter_none"), activity, interstitial);
        // events still holds the earlier interstitial calls, so this wait ends only on the failure
        // name, which no earlier step added.
        Host.runUntil("the failure", () -> events.contains("onInterstitialAdLoadFailed"));
        adapter.onDestroy();
        // Nothing is awaited after this show, so only what reaches the listener before the test
        // method returns is printed.
        adapter.showRewardedAd(slot, activity, rewarded);
    }
}
