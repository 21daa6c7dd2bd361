/*
 * Loads NMBannerView placements from a local ad server under Robolectric and checks what the
 * banner listener and the tracking server see. load() builds a fresh banner with a listener that
 * turns each callback into a short string, then waits for the first one, so each check reads a
 * single load's answer. The show and click records are read from Host's records starting at an
 * index taken before the banner is shown, so tracking from earlier steps is left out.
 */
package com.welvatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.nm.ad.view.AdChoiceView;
import com.nm.api.NMAdError;
import com.nm.api.NMAdSDK;
import com.nm.api.NMBannerAdListener;
import com.nm.api.NMBannerView;
import com.nm.example.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {

    private final List<String> events = new ArrayList<>();
    private Activity activity;

    @Before
    public void start() throws Exception {
        Host.startAdServer();
        AdSdkImpl.instance = null;
        activity = Host.showActivity();
    }

    private NMBannerView load(String placement) throws Exception {
        // Clearing here lets load be called several times in one test, each check seeing only its
        // own load.
        events.clear();
        NMBannerView banner = new NMBannerView(activity);
        banner.setBannerAdListener(new NMBannerAdListener() {
            public void adClicked() {
                events.add("clicked");
            }

            public void adImpression() {
                events.add("impression");
            }

            public void onAdLoaded(String adUnitId) {
                events.add("loaded " + adUnitId);
            }

            public void onError(NMAdError adError) {
                events.add("error " + adError.getErrorCode());
            }
        });
        banner.setPlacementId(placement);
        banner.loadAd();
        // Waits for any callback, success or error, since every load ends in one of them.
        Host.runUntil("the answer", () -> !events.isEmpty());
        return banner;
    }

    @Test
    public void bannerIsShownOnceWhenSeenAndOpensItsLink() throws Exception {
        NMAdSDK.getInstance().initialize(RuntimeEnvironment.getApplication(), "app_test");
        NMBannerView banner = load("banner_home");
        assertEquals(List.of("loaded banner_home"), events);
        assertTrue(banner.isReady());

        // Records before this index belong to the load, so only the display's tracking is counted.
        int from = Host.records().size();
        activity.setContentView(banner);
        // The impression needs the banner attached and laid out; a second of clock lets that
        // happen.
        Host.advance(1000);
        Host.runUntil("the impression", () -> events.contains("impression"));
        AdWebView page = (AdWebView) banner.getChildAt(0);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Spring sale"));
        // The page must not read local files, whether by file access or through file URLs.
        assertFalse(page.getSettings().getAllowFileAccess() || page.getSettings().getAllowFileAccessFromFileURLs()
                || page.getSettings().getAllowUniversalAccessFromFileURLs());
        // The ad choice view is added after the page, at index 1.
        assertTrue(banner.getChildAt(1) instanceof AdChoiceView);
        // Once shown, the banner is no longer ready, so the same load cannot be shown twice.
        assertFalse(banner.isReady());

        // A link followed inside the page opens as a new activity with that URL instead of loading
        // in the banner.
        page.getWebViewClient().shouldOverrideUrlLoading(page, "https://shop.example/sale");
        assertEquals("https://shop.example/sale", shadowOf(activity).getNextStartedActivity().getDataString());
        // A fresh layout and another second must not count the banner again: the records stay one
        // show then one click.
        banner.requestLayout();
        Host.advance(1000);
        Host.runUntil("the click tracking", () -> Host.events("banner_home", from).contains("click"));
        assertEquals(List.of("show", "click"), Host.events("banner_home", from));
        assertEquals(List.of("loaded banner_home", "impression", "clicked"), events);
    }

    @Test
    public void loadChecksTheSdkThenThePlacementThenTheFillThenTheHtml() throws Exception {
        // Before the SDK starts, even an empty placement fails with 1004, so the SDK is checked
        // first.
        load("");
        assertEquals(List.of("error 1004"), events);
        NMAdSDK.getInstance().initialize(RuntimeEnvironment.getApplication(), "app_test");
        load("");
        // After initialize, the empty placement fails with 1003, then no fill gives 1002 and an ad
        // without HTML gives 1010.
        assertEquals(List.of("error 1003"), events);
        load("banner_none");
        assertEquals(List.of("error 1002"), events);
        load("banner_nohtml");
        assertEquals(List.of("error 1010"), events);
    }
}
