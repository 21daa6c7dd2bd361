/*
 * Runs task ads end to end against the local ad server. Before each test, the server is started,
 * the SDK is reset and initialized, and a host activity is shown. Each test loads a placement
 * through NMTaskAd, then clicks or shows it. It checks the intents started on the activity, the
 * listener callbacks and the tracking events the server logged. The shared lists collect listener
 * output across these steps.
 */
package com.welvatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.nm.ad.activity.NMVideoActivity;
import com.nm.api.NMAdError;
import com.nm.api.NMAdSDK;
import com.nm.api.NMTaskAd;
import com.nm.api.NMTaskAdLoadListener;
import com.nm.api.NMTaskAdShowListener;
import com.nm.example.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TaskAdTest {

    /**
     * Holds the load result, as JSON or "failed <code>", and later the names of show-listener
     * callbacks. load clears it.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Holds one boolean per click, as handed to the adClicked callback.
     */
    private final List<Boolean> outcomes = new ArrayList<>();
    private Activity activity;

    @Before
    public void start() throws Exception {
        Host.startAdServer();
        AdSdkImpl.instance = null;
        NMAdSDK.getInstance().initialize(RuntimeEnvironment.getApplication(), "app_test");
        activity = Host.showActivity();
    }

    /**
     * Returns once either load callback has added an entry, so callers read the outcome from
     * events.get(0).
     */
    private NMTaskAd load(String placement) throws Exception {
        events.clear();
        NMTaskAd task = new NMTaskAd(activity, placement);
        task.load(new NMTaskAdLoadListener() {
            public void onTaskAdLoaded(String jsonData) {
                events.add(jsonData);
            }

            public void onTaskAdLoadFail(NMAdError errorCode) {
                events.add("failed " + errorCode.getErrorCode());
            }
        });
        Host.runUntil("the task ad", () -> !events.isEmpty());
        return task;
    }

    @Test
    public void taskAdLoadsAsJsonReportsItsShowOpensItsDeepLinkAndPlaysItsVideo() throws Exception {
        NMTaskAd task = load("task_daily");
        JSONObject ad = new JSONObject(events.get(0));
        assertEquals("examplegame://task/daily", ad.getString("deepLink"));
        assertEquals("com.example.game", ad.getString("packageName"));
        assertEquals("https://ads.example/media/video.mp4", ad.getString("mediaFile"));
        // The record count before the clicks lets Host.events(placement, from) see only tracking
        // sent afterwards.
        int from = Host.records().size();
        task.reportAdShow();
        // The click starts the deep link on the host activity and hands true to the callback.
        task.adClicked(outcomes::add);
        assertEquals("examplegame://task/daily", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(List.of(true), outcomes);
        // Deep-link tracking is sent asynchronously, so the test waits for it before checking that
        // show, click and deeplink all reached the server.
        Host.runUntil("the deep link tracking", () -> Host.events("task_daily", from).contains("deeplink"));
        assertTrue(Host.events("task_daily", from).containsAll(List.of("show", "click", "deeplink")));

        // A fresh ad is loaded for the video path, so the clicked ad's state plays no part.
        NMTaskAd video = load("task_daily");
        events.clear();
        // The listener from Host.listener records callback names into events, which were just
        // cleared.
        video.showAd(activity, Host.listener(NMTaskAdShowListener.class, "task", events));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(NMVideoActivity.class.getName(), intent.getComponent().getClassName());
        // The screen is rebuilt from the exact intent the SDK started, and setup takes it through
        // create, start and resume.
        ActivityController<NMVideoActivity> shown = Robolectric.buildActivity(NMVideoActivity.class, intent).setup();
        // The video is played with a 10000 ms length and clicked 1000 ms in. Advancing 10000 ms
        // more runs past its end, after which the landing container must hold a LandCenterAppView.
        Host.playVideo(shown.get().videoPlayer, 10000);
        Host.advance(1000);
        shown.get().videoPlayer.performClick();
        Host.advance(10000);
        assertTrue(shown.get().landContainer.getChildAt(0) instanceof LandCenterAppView);
        // Destroying the activity is what produces onTaskAdClose, the last expected callback.
        shown.pause().stop().destroy();
        assertEquals(List.of("onTaskAdShow", "onTaskAdVideoStart", "onTaskAdClicked", "onTaskAdVideoEnd", "onTaskAdClose"), events);
    }

    @Test
    public void aFailingDeepLinkIsTrackedThenTheStoreOpensAndTheOutcomeIsHandedOnOnceAndNoLinkFails() throws Exception {
        NMTaskAd task = load("task_store");
        int from = Host.records().size();
        task.adClicked(outcomes::add);
        assertEquals("https://play.google.com/store/apps/details?id=com.example.game",
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(List.of(true), outcomes);
        // Three tracking events are expected. Their arrival order is not fixed, so the test sorts
        // them before comparing.
        Host.runUntil("the tracking", () -> Host.events("task_store", from).size() == 3);
        List<String> tracked = Host.events("task_store", from);
        Collections.sort(tracked);
        assertEquals(List.of("click", "deeplink-fail", "vast-click"), tracked);

        // The "task_nolink" ad has no link to open, so its click must report false.
        NMTaskAd none = load("task_nolink");
        outcomes.clear();
        none.adClicked(outcomes::add);
        assertEquals(List.of(false), outcomes);
    }
}
