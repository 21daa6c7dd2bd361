/*
 * Runs interstitials under Robolectric against a local ad server: an HTML one shown in
 * NMInterstitialActivity and a VAST one played in NMVideoActivity. Each test starts the SDK with
 * app_test, and load() waits for the loaded callback before returning the ad. Shown activities are
 * built from the intent the ad started, so their views, close button and timers can be checked
 * while the test clock is advanced by hand.
 */
package com.welvatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.nm.ad.activity.NMInterstitialActivity;
import com.nm.ad.activity.NMVideoActivity;
import com.nm.api.NMAdSDK;
import com.nm.api.NMInterstitialAd;
import com.nm.api.NMInterstitialAdListener;
import com.nm.example.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {

    private final List<String> events = new ArrayList<>();
    private Activity activity;

    @Before
    public void start() throws Exception {
        Host.startAdServer();
        AdSdkImpl.instance = null;
        // The SDK singleton is cleared, then started again, so every test loads with a fresh SDK.
        NMAdSDK.getInstance().initialize(RuntimeEnvironment.getApplication(), "app_test");
        activity = Host.showActivity();
    }

    private NMInterstitialAd load(String placement) throws Exception {
        NMInterstitialAd ad = new NMInterstitialAd(activity, placement);
        // The helper listener records each callback as its method name, with an error code after
        // it where the callback has one.
        ad.setNMInterstitialAdListener(Host.listener(NMInterstitialAdListener.class, placement, events));
        ad.load();
        Host.runUntil("the interstitial", () -> events.contains("onInterstitialAdLoaded"));
        return ad;
    }

    @Test
    public void htmlInterstitialShowsItsPageClosesAfterThreeSecondsAndOpensItsLink() throws Exception {
        NMInterstitialAd ad = load("inter_html");
        assertTrue(ad.isReady());
        // Records before this index belong to the load, so only the show and click are checked.
        int from = Host.records().size();
        ad.showAd(activity);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(NMInterstitialActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<NMInterstitialActivity> shown = Robolectric.buildActivity(NMInterstitialActivity.class, intent).setup();
        NMInterstitialActivity page = shown.get();
        assertTrue(shadowOf(page.webView).getLastLoadDataWithBaseURL().data.contains("Puzzle Land"));
        assertEquals(View.VISIBLE, page.findViewById(R.id.nm_view_ad_choice).getVisibility());
        // The close button starts hidden and shows after three seconds of the page being up.
        assertEquals(View.GONE, page.closeButton.getVisibility());
        Host.advance(3000);
        assertEquals(View.VISIBLE, page.closeButton.getVisibility());
        // After showing, the ad is no longer ready.
        assertFalse(ad.isReady());

        String link = "https://play.google.com/store/apps/details?id=com.example.puzzle";
        // A store link followed inside the page opens as a new activity rather than in the web
        // view.
        page.webView.getWebViewClient().shouldOverrideUrlLoading(page.webView, link);
        assertEquals(link, shadowOf(page).getNextStartedActivity().getDataString());
        page.closeButton.performClick();
        shown.pause().stop().destroy();
        // Click tracking is sent in the background, so the test waits for it.
        Host.runUntil("the click tracking", () -> Host.events("inter_html", from).contains("click"));
        assertEquals(List.of("show", "click"), Host.events("inter_html", from));
        assertEquals(List.of("onInterstitialAdLoaded", "onInterstitialAdShow", "onInterstitialAdClicked",
                "onInterstitialAdClose"), events);
    }

    @Test
    public void anAdWithoutItsEndCardFailsThenClosesToItsListener() {
        // An AdData with only an id carries no end card, which the HTML interstitial activity
        // needs.
        AdData bare = new AdData();
        bare.adId = "KEY-bare";
        // The activity finds its listener in AdManager by the ad's id, so the listener is
        // registered under that id first.
        AdManager.getInstance().register(bare.adId, Host.listener(VideoAdListener.class, "bare", events));
        Intent intent = new Intent(activity, NMInterstitialActivity.class).putExtra("videoData", bare);
        Robolectric.buildActivity(NMInterstitialActivity.class, intent).setup().destroy();
        // The activity reports the play failure, then the close when it is destroyed.
        assertEquals(List.of("onVideoAdPlayFailed", "onVideoAdClosed"), events);
    }

    @Test
    public void vastInterstitialPlaysInTheVideoActivitySkippableAfterFiveSecondsAndNothingShowsBeforeALoad() throws Exception {
        NMInterstitialAd ad = new NMInterstitialAd(activity, "inter_video");
        ad.setNMInterstitialAdListener(Host.listener(NMInterstitialAdListener.class, "inter_video", events));
        // Showing before any load fails with 1010 and starts nothing, so the next started activity
        // read below is the video's.
        ad.showAd(activity);
        assertEquals(List.of("onInterstitialAdLoadFail 1010"), events);
        events.clear();
        load("inter_video").showAd(activity);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(NMVideoActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<NMVideoActivity> shown = Robolectric.buildActivity(NMVideoActivity.class, intent).setup();
        NMVideoActivity video = shown.get();
        // A 12 s video; at 4 s tapping the counter leaves it up, and at 7 s the same tap hides it,
        // so skipping opens between those points.
        Host.playVideo(video.videoPlayer, 12000);
        Host.advance(4000);
        video.timeView.performClick();
        assertEquals(View.VISIBLE, video.timeView.getVisibility());
        Host.advance(3000);
        video.timeView.performClick();
        assertEquals(View.GONE, video.timeView.getVisibility());
        shown.pause().stop().destroy();
    }
}
