/*
 * Walks one app session through the public SDK under Robolectric: it initializes NMAdSDK, waits
 * until the ad server has recorded a start report for this device, then runs the banner,
 * interstitial, rewarded-video and task-ad scenarios in that order. Each scenario shows its own
 * activity, loads through Host.listener proxies that print every call and append the method name
 * to a local events list, and waits on that list with Host.runUntil. Shows are driven by taking
 * the started intent from an activity's shadow, building the ad activity with Robolectric, then
 * clicking views and advancing the main looper's clock. Tracking is checked by noting
 * Host.records().size() before an action and reading Host.events for the placement from that index
 * on.
 */
package com.nm.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.nm.ad.view.AdChoiceView;
import com.nm.api.NMAdSDK;
import com.nm.api.NMBannerAdListener;
import com.nm.api.NMBannerView;
import com.nm.api.NMInterstitialAd;
import com.nm.api.NMInterstitialAdListener;
import com.nm.api.NMRewardVideoAd;
import com.nm.api.NMRewardVideoAdListener;
import com.nm.api.NMTaskAd;
import com.nm.api.NMTaskAdLoadListener;
import com.nm.api.NMTaskAdShowListener;
import com.nm.ad.activity.NMInterstitialActivity;
import com.nm.ad.activity.NMVideoActivity;
import com.welvatia.AdData;
import com.welvatia.AdSdkImpl;
import com.welvatia.AdWebView;
import com.welvatia.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


import java.util.ArrayList;
import java.util.List;

/**
 * An app using the SDK, run under Robolectric against the replacement ad server: it prints what
 * happens. Run: mvn -B test -Dtest=SdkExample
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    @Test
    public void run() throws Exception {
        Host.startAdServer();
        Application app = RuntimeEnvironment.getApplication();

        System.out.println("== start the SDK");
        NMAdSDK sdk = NMAdSDK.getInstance();
        sdk.setLogDebug(true);
        sdk.setAdDebug(true);
        sdk.setChannel("example-store");
        sdk.initialize(app, "app_demo");
        AdSdkImpl state = AdSdkImpl.getInstance();
        System.out.println("SDK " + sdk.getSDKVersion() + " initialized=" + state.initialized
                + " appId=" + state.appId + " deviceId=" + state.deviceId);
        // Reads back the device id the SDK kept under b_id in its preferences file, next to the
        // deviceId printed above.
        System.out.println("device id kept in preferences: "
                + app.getSharedPreferences("pref_nm_lib_data", Context.MODE_PRIVATE).getString("b_id", null));
        // The start report arrives on the server in the background, so startReport is polled until
        // a matching record exists; each poll fetches the server's full record list again.
        Host.runUntil("the start report", () -> startReport() != null);
        System.out.println("ad server recorded the start: " + startReport());

        // The scenarios reuse the same SDK singleton and server, and each one shows a fresh
        // activity of its own.
        banner();
        interstitial();
        rewardedVideo();
        taskAd();
    }

    private void taskAd() throws Exception {
        System.out.println("== task ad");
        Activity activity = Host.showActivity();
        List<String> events = new ArrayList<>();
        NMTaskAd task = new NMTaskAd(activity, "task_daily");
        NMTaskAdShowListener showListener = Host.listener(NMTaskAdShowListener.class, "task show", events);
        // The show is issued before any load, so the output records what an unloaded task ad
        // reports to its show listener.
        task.showAd(activity, showListener);
        task.load(Host.listener(NMTaskAdLoadListener.class, "task load", events));
        Host.runUntil("the task ad", () -> events.contains("onTaskAdLoaded"));
        // Records kept from here on belong to this show; with 12 records already stored,
        // Host.events reads subList(12, size) and skips the start report and the earlier
        // scenarios.
        int from = Host.records().size();
        task.reportAdShow();
        task.adClicked(success -> System.out.println("task click: link opened=" + success));
        // The click is expected to have started an activity from the host activity; its action and
        // data show the link that was opened.
        Intent link = shadowOf(activity).getNextStartedActivity();
        System.out.println("started: " + link.getAction() + " " + link.getData());
        Host.runUntil("the click tracking", () -> Host.events("task_daily", from).contains("deeplink"));
        System.out.println("ad server recorded: " + Host.events("task_daily", from));

        // A second task ad for the same placement; events is cleared so the wait below can only
        // end on this ad's load, while the earlier show listener is reused for its show.
        NMTaskAd video = new NMTaskAd(activity, "task_daily");
        events.clear();
        video.load(Host.listener(NMTaskAdLoadListener.class, "task load", events));
        Host.runUntil("the task ad", () -> events.contains("onTaskAdLoaded"));
        video.showAd(activity, showListener);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        System.out.println("started: " + intent.getComponent().getShortClassName());
        ActivityController<NMVideoActivity> shown = Robolectric.buildActivity(NMVideoActivity.class, intent).setup();
        // A 10 s video: the player is clicked 2 s in, then 10 s more run the clock past the end
        // before close is pressed.
        Host.playVideo(shown.get().videoPlayer, 10000);
        Host.advance(2000);
        shown.get().videoPlayer.performClick();
        Host.advance(10000);
        shown.get().closeButton.performClick();
        shown.pause().stop().destroy();

        // A load with an empty placement; nothing waits for it, so its listener output appears
        // only if the call comes while the test is still running.
        new NMTaskAd(activity, "").load(Host.listener(NMTaskAdLoadListener.class, "task ''", events));
    }

    private void rewardedVideo() throws Exception {
        System.out.println("== rewarded video");
        Activity activity = Host.showActivity();
        List<String> events = new ArrayList<>();
        NMRewardVideoAd reward = new NMRewardVideoAd(activity, "reward_video");
        reward.setMNRewardVideoAdListener(Host.listener(NMRewardVideoAdListener.class, "rewarded", events));
        reward.load();
        Host.runUntil("the rewarded video", () -> events.contains("onRewardedVideoAdLoaded"));
        // Loaded is awaited first and the cached .mp4 separately, so the run does not assume the
        // file is in place when the load is reported.
        Host.runUntil("the cached video", () -> cachedVideos(activity).length > 0);
        System.out.println("cached in " + activity.getCacheDir().getName() + ": " + String.join(", ", cachedVideos(activity)));

        int from = Host.records().size();
        reward.showAd(activity);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The show passes the parsed ad to the video activity as the videoData extra, which is
        // printed before the activity is built.
        AdData ad = intent.getParcelableExtra("videoData");
        System.out.println("parsed ad: " + ad.mediaFile + " " + ad.mediaWidth + "x" + ad.mediaHeight
                + ", click-through " + ad.clickThroughUrls + ", cover " + ad.coverImage.url);
        System.out.println("  start " + ad.playStartUrls + "\n  quartiles " + ad.quarterPlayUrls + " " + ad.halfPlayUrls
                + " " + ad.threeQuarterPlayUrls + "\n  complete " + ad.playCompleteUrls + "\n  offsets "
                + ad.offsetTrackers.size() + "\n  mute " + ad.muteUrls + " unmute " + ad.unmuteUrls);
        ActivityController<NMVideoActivity> shown = Robolectric.buildActivity(NMVideoActivity.class, intent).setup();
        NMVideoActivity video = shown.get();
        System.out.println("playing " + video.videoPlayer.dataSource);
        // The video is 20 s long; after 3 s the time view is read, and two presses of the voice
        // button print the sound state after each toggle.
        Host.playVideo(video.videoPlayer, 20000);
        Host.advance(3000);
        System.out.println("time view: " + video.timeView.getText());
        video.voiceButton.performClick();
        System.out.println("voice button: sound " + (video.videoPlayer.soundOn ? "on" : "off"));
        video.voiceButton.performClick();
        System.out.println("voice button: sound " + (video.videoPlayer.soundOn ? "on" : "off"));
        video.videoPlayer.performClick();
        // A click on the playing video starts an activity from the video activity itself, so the
        // intent is read from that activity's shadow.
        Intent click = shadowOf(video).getNextStartedActivity();
        System.out.println("started: " + click.getAction() + " " + click.getData());
        Host.advance(12000);
        System.out.println("time view: " + video.timeView.getText());
        // Together with the earlier 3 s and 12 s this reaches 22 s, past the 20 s duration, and
        // then the landing web view is sought in landContainer.
        Host.advance(7000);
        System.out.println("landing: " + shadowOf(find(video.landContainer, AdWebView.class)).getLastLoadDataWithBaseURL().data);
        System.out.println("close button shown: " + (video.closeButton.getVisibility() == View.VISIBLE));
        video.closeButton.performClick();
        shown.pause().stop().destroy();
        // The complete event is sent in the background after the activity closes, so it is polled
        // for.
        Host.runUntil("the complete tracking", () -> Host.events("reward_video", from).contains("complete"));
        System.out.println("ad server recorded: " + Host.events("reward_video", from));

        System.out.println("== video interstitial, not rewarded");
        NMInterstitialAd skippable = new NMInterstitialAd(activity, "inter_video");
        skippable.setNMInterstitialAdListener(Host.listener(NMInterstitialAdListener.class, "video interstitial", events));
        skippable.load();
        Host.runUntil("the video interstitial", () -> events.contains("onInterstitialAdLoaded"));
        int skipFrom = Host.records().size();
        skippable.showAd(activity);
        shown = Robolectric.buildActivity(NMVideoActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        video = shown.get();
        // A 12 s video whose time view is read at 4 s and 7 s; the click on the time view at 7 s
        // is treated as a skip, and the server is polled for the skip event.
        Host.playVideo(video.videoPlayer, 12000);
        Host.advance(4000);
        System.out.println("time view at 4 s: " + video.timeView.getText());
        Host.advance(3000);
        System.out.println("time view at 7 s: " + video.timeView.getText());
        video.timeView.performClick();
        Host.advance(1000);
        System.out.println("skipped, close button shown: " + (video.closeButton.getVisibility() == View.VISIBLE));
        shown.pause().stop().destroy();
        Host.runUntil("the skip tracking", () -> Host.events("inter_video", skipFrom).contains("skip"));
        System.out.println("ad server recorded: " + Host.events("inter_video", skipFrom));

        // Each placement gets its own listener; events is cleared after the listener is set and
        // before the load, so the wait sees only that placement's calls.
        for (String placement : new String[]{"reward_broken", "reward_webm"}) {
            NMRewardVideoAd failing = new NMRewardVideoAd(activity, placement);
            failing.setMNRewardVideoAdListener(Host.listener(NMRewardVideoAdListener.class, "rewarded '" + placement + "'", events));
            events.clear();
            failing.load();
            // Matched by prefix because the listener appends the error code to the method name.
            Host.runUntil("the failure", () -> events.stream().anyMatch(e -> e.startsWith("onRewardedVideoAdFailed")));
        }
    }

    /**
     * Names ending in .mp4 directly in the activity's cache directory, used both to wait for the
     * download and to print the file names.
     */
    private static String[] cachedVideos(Activity activity) {
        return activity.getCacheDir().list((dir, name) -> name.endsWith(".mp4"));
    }

    private void interstitial() throws Exception {
        System.out.println("== interstitial");
        Activity activity = Host.showActivity();
        List<String> events = new ArrayList<>();
        NMInterstitialAd html = new NMInterstitialAd(activity, "inter_html");
        html.setNMInterstitialAdListener(Host.listener(NMInterstitialAdListener.class, "interstitial", events));
        // As with the task ad, a show before load prints what an unloaded interstitial reports.
        html.showAd(activity);
        html.load();
        Host.runUntil("the interstitial", () -> events.contains("onInterstitialAdLoaded"));
        System.out.println("isReady=" + html.isReady());

        int from = Host.records().size();
        html.showAd(activity);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        System.out.println("started: " + intent.getComponent().getShortClassName());
        ActivityController<NMInterstitialActivity> shown = Robolectric.buildActivity(NMInterstitialActivity.class, intent).setup();
        NMInterstitialActivity page = shown.get();
        System.out.println("page: " + shadowOf(page.webView).getLastLoadDataWithBaseURL().data);
        System.out.println("ad-choice mark shown: " + (page.findViewById(R.id.nm_view_ad_choice).getVisibility() == View.VISIBLE));
        System.out.println("close button shown: " + (page.closeButton.getVisibility() == View.VISIBLE));
        // The close button's visibility is read before and after 3 s of clock, so the output shows
        // whether it appears after a delay.
        Host.advance(3000);
        System.out.println("close button shown after 3 s: " + (page.closeButton.getVisibility() == View.VISIBLE));
        // A store link given to the page's web view client; the intent it starts is read from the
        // page's shadow, including its target package.
        page.webView.getWebViewClient().shouldOverrideUrlLoading(page.webView, "https://play.google.com/store/apps/details?id=com.example.puzzle");
        Intent link = shadowOf(page).getNextStartedActivity();
        System.out.println("started: " + link.getAction() + " " + link.getData() + " in " + link.getPackage());
        page.closeButton.performClick();
        shown.pause().stop().destroy();
        Host.runUntil("the click tracking", () -> Host.events("inter_html", from).contains("click"));
        System.out.println("ad server recorded: " + Host.events("inter_html", from));
        // Read again after the show so the output shows whether a shown interstitial still counts
        // as ready.
        System.out.println("isReady after the show=" + html.isReady());

        NMInterstitialAd video = new NMInterstitialAd(activity, "inter_video");
        video.setNMInterstitialAdListener(Host.listener(NMInterstitialAdListener.class, "video interstitial", events));
        events.clear();
        video.load();
        Host.runUntil("the video interstitial", () -> events.contains("onInterstitialAdLoaded"));
        // Only the video source chosen for this interstitial is printed; the activity is torn down
        // without playing.
        video.showAd(activity);
        intent = shadowOf(activity).getNextStartedActivity();
        System.out.println("started: " + intent.getComponent().getShortClassName());
        ActivityController<NMVideoActivity> player = Robolectric.buildActivity(NMVideoActivity.class, intent).setup();
        System.out.println("video: " + player.get().videoPlayer.dataSource);
        player.pause().stop().destroy();

        NMInterstitialAd none = new NMInterstitialAd(activity, "inter_none");
        none.setNMInterstitialAdListener(Host.listener(NMInterstitialAdListener.class, "interstitial 'inter_none'", events));
        events.clear();
        none.load();
        // Host.listener appends the error code when the first argument is an NMAdError, so this
        // waits for code 1002 exactly.
        Host.runUntil("the error", () -> events.contains("onInterstitialAdLoadFail 1002"));
    }

    private void banner() throws Exception {
        System.out.println("== banner");
        Activity activity = Host.showActivity();
        FrameLayout screen = new FrameLayout(activity);
        activity.setContentView(screen);
        NMBannerView banner = new NMBannerView(activity);
        List<String> events = new ArrayList<>();
        banner.setBannerAdListener(Host.listener(NMBannerAdListener.class, "banner", events));
        banner.setPlacementId("banner_home");
        banner.loadAd();
        // Any call ends the wait, whether the banner loaded or failed; isReady then shows which.
        Host.runUntil("the banner", () -> !events.isEmpty());
        System.out.println("isReady=" + banner.isReady());

        int from = Host.records().size();
        // The banner is attached at 300 px high and a second of clock is run, after which its
        // impression is awaited as adImpression.
        screen.addView(banner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300));
        Host.advance(1000);
        Host.runUntil("the impression", () -> events.contains("adImpression"));
        AdWebView page = find(banner, AdWebView.class);
        System.out.println("in the banner: " + page.getClass().getSimpleName() + " with "
                + shadowOf(page).getLastLoadDataWithBaseURL().data);
        System.out.println("in the banner: " + find(banner, AdChoiceView.class).getClass().getSimpleName());
        Host.runUntil("the show tracking", () -> Host.events("banner_home", from).contains("show"));
        System.out.println("ad server recorded: " + Host.events("banner_home", from));

        page.getWebViewClient().shouldOverrideUrlLoading(page, "https://shop.example/sale");
        Intent started = shadowOf(activity).getNextStartedActivity();
        System.out.println("started: " + started.getAction() + " " + started.getData());
        Host.runUntil("the click tracking", () -> Host.events("banner_home", from).contains("click"));
        System.out.println("ad server recorded: " + Host.events("banner_home", from));

        // Both placements get their own errors list, so each wait ends on that banner's first
        // callback only.
        for (String placement : new String[]{"banner_none", ""}) {
            NMBannerView other = new NMBannerView(activity);
            List<String> errors = new ArrayList<>();
            other.setBannerAdListener(Host.listener(NMBannerAdListener.class, "banner '" + placement + "'", errors));
            other.setPlacementId(placement);
            other.loadAd();
            Host.runUntil("the error", () -> !errors.isEmpty());
        }
    }

    /**
     * Depth-first search that tests the view itself before its children, in child order, and
     * returns the first instance of type; null when the subtree has none, so a banner holding an
     * AdWebView inside a nested group still yields that web view.
     */
    private static <V extends View> V find(View view, Class<V> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first record whose kind is start and whose deviceid equals the SDK's current
     * device id, or null if the server has none yet.
     */
    private static JSONObject startReport() {
        for (JSONObject record : Host.records()) {
            if ("start".equals(record.optString("kind"))
                    && AdSdkImpl.getInstance().deviceId.equals(record.optString("deviceid"))) {
                return record;
            }
        }
        return null;
    }
}
