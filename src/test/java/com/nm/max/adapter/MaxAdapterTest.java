/*
 * Drives the MAX mediation adapter as MAX would, through its initialize, load and show calls,
 * against a local ad server under Robolectric. The listeners are dynamic proxies that record each
 * callback's method name in events and its first argument, if any, in arguments, so one test can
 * check the order of callbacks across several formats. The adapter keeps a static initialized
 * flag, which newProcess resets through reflection along with the SDK singleton, so each test
 * starts as a fresh process would.
 */
package com.nm.max.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener;
import com.applovin.sdk.AppLovinSdk;
import com.nm.ad.activity.NMVideoActivity;
import com.nm.api.NMBannerView;
import com.nm.api.NMInterstitialAd;
import com.nm.example.Host;
import com.nm.example.MaxExample.Parameters;
import com.welvatia.AdSdkImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class MaxAdapterTest {

    private final List<String> events = new ArrayList<>();
    private final List<Object> arguments = new ArrayList<>();
    private final List<MaxAdapter.InitializationStatus> statuses = new ArrayList<>();
    private Activity activity;
    private NetMarvelAdsMediationAdapter adapter;

    @Before
    public void newProcess() throws Exception {
        Host.startAdServer();
        AdSdkImpl.instance = null;
        // The flag is static and private, so reflection is the only way to clear it between tests;
        // without this only the first test would start the SDK.
        Field initialized = NetMarvelAdsMediationAdapter.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        ((AtomicBoolean) initialized.get(null)).set(false);
        activity = Host.showActivity();
        adapter = new NetMarvelAdsMediationAdapter(new AppLovinSdk());
    }

    private void initialize(NetMarvelAdsMediationAdapter adapter, String appId) {
        // Parameters built with null carry no slot; initialize reads app_id, channel and debug
        // from the server bundle.
        Parameters start = new Parameters(null);
        start.server.putString("app_id", appId);
        start.server.putString("channel", "max-store");
        start.server.putString("debug", "true");
        // Each call appends the adapter's reported status, so the order of statuses follows the
        // order of calls.
        adapter.initialize(start, activity, (status, message) -> statuses.add(status));
    }

    private <L> L listener(Class<L> type) {
        // The handler records every method called on the listener; returning null fits the void
        // callbacks these listeners are used for.
        return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            events.add(method.getName());
            // Only the first argument is kept, and calls with none add nothing, so indexes into
            // arguments count only calls that carried a value.
            if (args != null) {
                arguments.add(args[0]);
            }
            return null;
        }));
    }

    private ActivityController<NMVideoActivity> showRewarded(Parameters slot, MaxRewardedAdapterListener listener) throws Exception {
        adapter.loadRewardedAd(slot, activity, listener);
        Host.runUntil("the rewarded ad", () -> events.contains("onRewardedAdLoaded"));
        // Showing starts NMVideoActivity from the activity; the next started intent is used to
        // build it as Android would.
        adapter.showRewardedAd(slot, activity, listener);
        ActivityController<NMVideoActivity> video =
                Robolectric.buildActivity(NMVideoActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        // Feeds the player a 20 s video, so the caller decides how far to advance the clock.
        Host.playVideo(video.get().videoPlayer, 20000);
        return video;
    }

    @Test
    public void adapterStartsOnceAndRunsRewardedAdViewAndInterstitialAds() throws Exception {
        // An empty app id fails to start; the next call with app_max starts the SDK.
        initialize(adapter, "");
        initialize(adapter, "app_max");
        // A second adapter in the same process reports success without restarting, so the SDK
        // keeps app_max and not app_other.
        initialize(new NetMarvelAdsMediationAdapter(new AppLovinSdk()), "app_other");
        AdSdkImpl sdk = AdSdkImpl.getInstance();
        assertEquals(List.of(MaxAdapter.InitializationStatus.INITIALIZED_FAILURE, MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS,
                MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS), statuses);
        assertEquals("app_max", sdk.appId);
        assertEquals("max-store", sdk.channel);
        assertTrue(sdk.adDebug);

        Parameters slot = new Parameters("reward_video");
        slot.server.putString("reward_label", "coins");
        slot.server.putInt("reward_amount", 50);
        // The slot's reward_label and reward_amount become the reward reported to MAX.
        ActivityController<NMVideoActivity> video = showRewarded(slot, listener(MaxRewardedAdapterListener.class));
        // 22 s runs past the 20 s video's end, so completion and the reward come before the
        // activity closes.
        Host.advance(22000);
        video.pause().stop().destroy();
        assertEquals(List.of("onRewardedAdLoaded", "onRewardedAdDisplayed", "onRewardedAdVideoStarted",
                "onRewardedAdVideoCompleted", "onUserRewarded", "onRewardedAdHidden"), events);
        // The reward is the first recorded argument, and its text joins amount and label as 50
        // coins.
        assertEquals("50 coins", arguments.get(0).toString());

        adapter.loadAdViewAd(new Parameters("banner_home"), MaxAdFormat.BANNER, activity, listener(MaxAdViewAdapterListener.class));
        Host.runUntil("the ad view", () -> events.contains("onAdViewAdLoaded"));
        // The ad view's loaded callback is the second call with an argument, and it passes the SDK
        // banner for the requested slot.
        assertEquals("banner_home", ((NMBannerView) arguments.get(1)).getPlacementId());

        MaxInterstitialAdapterListener interstitial = listener(MaxInterstitialAdapterListener.class);
        adapter.loadInterstitialAd(new Parameters("inter_html"), activity, interstitial);
        Host.runUntil("the interstitial", () -> events.contains("onInterstitialAdLoaded"));
        // The adapter's loaded interstitial is private, so it is read through reflection to check
        // what onDestroy does to it.
        Field loaded = NetMarvelAdsMediationAdapter.class.getDeclaredField("interstitialAd");
        loaded.setAccessible(true);
        NMInterstitialAd sdkAd = (NMInterstitialAd) loaded.get(adapter);
        adapter.onDestroy();
        // onDestroy leaves the loaded ad unready, so the show that follows reports a display
        // failure instead of starting an activity.
        assertFalse(sdkAd.isReady());
        adapter.showInterstitialAd(new Parameters("inter_html"), activity, interstitial);
        assertEquals("onInterstitialAdDisplayFailed", events.get(events.size() - 1));
    }

    @Test
    public void sdkErrorsMapToMaxErrors() throws Exception {
        MaxInterstitialAdapterListener listener = listener(MaxInterstitialAdapterListener.class);
        // Loading before initialize must fail with the SDK's not-initialized code.
        adapter.loadInterstitialAd(new Parameters("inter_html"), activity, listener);
        initialize(adapter, "app_max");
        adapter.loadInterstitialAd(new Parameters("inter_none"), activity, listener);
        // No fill from the server arrives later, so the test waits for the second error before the
        // empty slot is tried.
        Host.runUntil("no fill", () -> arguments.size() == 2);
        // The empty slot's error is read right after the call, so it must be delivered before
        // loadInterstitialAd returns.
        adapter.loadInterstitialAd(new Parameters(""), activity, listener);
        // Each pair is the MAX error code and the SDK code carried as its third-party code: 1004
        // before initialize maps to -5205, 1002 for no fill maps to 204, 1003 for an empty slot
        // maps to -5200.
        int[][] expected = {{-5205, 1004}, {204, 1002}, {-5200, 1003}};
        for (int i = 0; i < expected.length; i++) {
            MaxAdapterError error = (MaxAdapterError) arguments.get(i);
            assertEquals(expected[i][0], error.getErrorCode());
            assertEquals(expected[i][1], error.getThirdPartyErrorCode());
        }
    }

    @Test
    public void anEmptySlotFailsOnceInEveryFormat() throws Exception {
        initialize(adapter, "app_max");
        adapter.loadInterstitialAd(new Parameters(""), activity, listener(MaxInterstitialAdapterListener.class));
        adapter.loadRewardedAd(new Parameters(""), activity, listener(MaxRewardedAdapterListener.class));
        adapter.loadAdViewAd(new Parameters(""), MaxAdFormat.BANNER, activity, listener(MaxAdViewAdapterListener.class));
        // A second of clock lets any late callback arrive, so the list proves each format fails
        // once and in call order.
        Host.advance(1000);
        assertEquals(List.of("onInterstitialAdLoadFailed", "onRewardedAdLoadFailed", "onAdViewAdLoadFailed"), events);
    }

    @Test
    public void noRewardOnACloseBeforeTheEnd() throws Exception {
        initialize(adapter, "app_max");
        // Closing the video right after it starts gives hidden with no completion and no reward.
        showRewarded(new Parameters("reward_video"), listener(MaxRewardedAdapterListener.class)).pause().stop().destroy();
        assertEquals(List.of("onRewardedAdLoaded", "onRewardedAdDisplayed", "onRewardedAdVideoStarted", "onRewardedAdHidden"), events);
    }
}
