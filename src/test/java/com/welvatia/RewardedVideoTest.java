/*
 * Runs rewarded videos under Robolectric against a local ad server, through load, caching of the
 * media file, playback in NMVideoActivity, tracking and reward. loadAndShow loads the reward_video
 * slot, waits until both the loaded callback and the cached file exist, then either keeps the file
 * or deletes it to force playback from the network, and builds the activity the show starts. Tests
 * feed the player a video of a set length with Host.playVideo and advance the clock to reach
 * quartiles, the end, timeouts and the end card. Tracking checks read records after an index taken
 * first, so only that test's requests count.
 */
package com.welvatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.View;

import com.nm.ad.activity.NMVideoActivity;
import com.nm.api.NMAdSDK;
import com.nm.api.NMRewardVideoAd;
import com.nm.api.NMRewardVideoAdListener;
import com.nm.example.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class RewardedVideoTest {

    private final List<String> events = new ArrayList<>();
    private Activity activity;

    @Before
    public void start() throws Exception {
        Host.startAdServer();
        AdSdkImpl.instance = null;
        NMAdSDK.getInstance().initialize(RuntimeEnvironment.getApplication(), "app_test");
        activity = Host.showActivity();
    }

    private ActivityController<NMVideoActivity> loadAndShow(boolean cached) throws Exception {
        events.clear();
        NMRewardVideoAd ad = new NMRewardVideoAd(activity, "reward_video");
        ad.setMNRewardVideoAdListener(Host.listener(NMRewardVideoAdListener.class, "reward", events));
        ad.load();
        Host.runUntil("the rewarded video", () -> events.contains("onRewardedVideoAdLoaded"));
        // The cache file name is fixed for this slot's media, so its presence shows the download
        // finished.
        File cache = new File(activity.getCacheDir(), "-1407160191.mp4");
        Host.runUntil("the cached video", cache::exists);
        if (!cached) {
            // Deleting the file after it was written makes the show fall back to the network URL.
            cache.delete();
        }
        ad.showAd(activity);
        return Robolectric.buildActivity(NMVideoActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
    }

    @Test
    public void cachedRewardedVideoPlaysTracksRewardsAndLands() throws Exception {
        int from = Host.records().size();
        ActivityController<NMVideoActivity> shown = loadAndShow(true);
        NMVideoActivity video = shown.get();
        assertTrue(video.videoPlayer.dataSource.endsWith("/cache/-1407160191.mp4"));
        // With the file cached, no loading overlay is built.
        assertNull(video.loadingView.container);
        Host.playVideo(video.videoPlayer, 20000);
        Host.advance(3000);
        // Three seconds into a 20 s video the countdown reads 18.
        assertEquals("18", video.timeView.getText().toString());
        video.voiceButton.performClick();
        // Two taps mute then unmute, giving one mute and one unmute record.
        video.voiceButton.performClick();
        // Tapping the video opens the store link, recorded as both click and vast-click.
        video.videoPlayer.performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.example.puzzle",
                shadowOf(video).getNextStartedActivity().getDataString());
        // 19 s more runs past the end, where the end card page is shown and the close button
        // appears.
        Host.advance(19000);
        assertTrue(shadowOf((AdWebView) video.landContainer.getChildAt(0)).getLastLoadDataWithBaseURL().data.contains("Install"));
        assertEquals(View.VISIBLE, video.closeButton.getVisibility());
        video.closeButton.performClick();
        shown.pause().stop().destroy();
        assertEquals(List.of("onRewardedVideoAdLoaded", "onRewardedVideoAdPlayStart", "onRewardedVideoAdPlayClicked",
                "onRewardedVideoAdPlayEnd", "onReward", "onRewardedVideoAdClosed"), events);
        Host.runUntil("the complete tracking", () -> Host.events("reward_video", from).contains("complete"));
        List<String> tracked = Host.events("reward_video", from);
        // Tracking requests can arrive in any order, so they are sorted before the comparison;
        // progress records carry their offsets, here 5 s and 10 s.
        Collections.sort(tracked);
        assertEquals(List.of("click", "complete", "firstQuartile", "impression", "midpoint", "mute", "progress@00:00:05",
                "progress@00:00:10", "show", "start", "thirdQuartile", "unmute", "vast-click"), tracked);
    }

    @Test
    public void aRewardedVideoCantBeSkippedAndClosingBeforeTheEndGivesNoReward() throws Exception {
        ActivityController<NMVideoActivity> shown = loadAndShow(true);
        NMVideoActivity video = shown.get();
        Host.playVideo(video.videoPlayer, 20000);
        // Seven seconds in, tapping the counter leaves it up: unlike the interstitial, a rewarded
        // video cannot be skipped.
        Host.advance(7000);
        video.timeView.performClick();
        assertEquals(View.VISIBLE, video.timeView.getVisibility());
        shown.pause().stop().destroy();
        // Closing before the end gives neither play end nor reward.
        assertEquals(List.of("onRewardedVideoAdLoaded", "onRewardedVideoAdPlayStart", "onRewardedVideoAdClosed"), events);
    }

    @Test
    public void uncachedVideoLoadsFromTheNetworkAndFailsOnceAfterTenSeconds() throws Exception {
        // Taken before loading, so the 10 s timeout can be placed from the activity's start.
        long created = SystemClock.uptimeMillis();
        NMVideoActivity network = loadAndShow(false).get();
        assertEquals("https://ads.example/media/video.mp4", network.videoPlayer.dataSource);
        // Without a cached file the player streams the network URL and shows the loading overlay.
        assertNotNull(network.loadingView.container);
        events.clear();
        // The clock runs on while the activity comes up: the timeout counts from its start.
        Host.advance(created + 9900 - SystemClock.uptimeMillis());
        assertEquals(List.of(), events);
        Host.advance(100);
        // At 10 s with no prepared video, play fails with 1007.
        assertEquals(List.of("onRewardedVideoAdPlayFailed 1007"), events);
        // A later player error adds no second failure, so the failure is reported once.
        PlayerManager.getInstance().onPlayError("late");
        assertEquals(List.of("onRewardedVideoAdPlayFailed 1007"), events);
    }

    @Test
    public void aVideoPreparedWhilePausedPlaysWhenTheAppComesBack() throws Exception {
        ActivityController<NMVideoActivity> shown = loadAndShow(true);
        // The video is prepared while the activity is paused; it must start once the activity
        // resumes.
        shown.pause();
        Host.playVideo(shown.get().videoPlayer, 20000);
        Host.advance(1000);
        shown.resume();
        // 21 s after resuming passes the end of the 20 s video, so the play end must have been
        // reported.
        Host.advance(21000);
        assertTrue(events.contains("onRewardedVideoAdPlayEnd"));
    }

    @Test
    public void aPlayingVideoPausedAndResumedTracksTheResumeOnce() throws Exception {
        int from = Host.records().size();
        ActivityController<NMVideoActivity> shown = loadAndShow(true);
        Host.playVideo(shown.get().videoPlayer, 20000);
        Host.advance(3000);
        // One pause and resume three seconds in must give a single resume record.
        shown.pause().resume();
        Host.runUntil("the resume tracking", () -> Host.events("reward_video", from).contains("resume"));
        // Another second guards against a delayed second resume record.
        Host.advance(1000);
        assertEquals(1, Collections.frequency(Host.events("reward_video", from), "resume"));
    }

    @Test
    public void theVoiceButtonShowsOnceTheVideoPlays() throws Exception {
        NMVideoActivity video = loadAndShow(true).get();
        // The voice button stays hidden until playback starts.
        assertEquals(View.GONE, video.voiceButton.getVisibility());
        Host.playVideo(video.videoPlayer, 20000);
        Host.advance(1000);
        assertEquals(View.VISIBLE, video.voiceButton.getVisibility());
    }

    @Test
    public void aVideoThatEndsBetweenTwoSecondsTracksItsLastOffset() throws Exception {
        int from = Host.records().size();
        NMVideoActivity video = loadAndShow(true).get();
        // A 20.5 s video passes the 00:00:20 offset only in its last half second, and that offset
        // must still be tracked.
        Host.playVideo(video.videoPlayer, 20500);
        Host.advance(21000);
        Host.runUntil("the last offset", () -> Host.events("reward_video", from).contains("progress@00:00:20"));
    }

    @Test
    public void displayTypeTwoFillsTheParentWithTheVideo() throws Exception {
        NMVideoActivity video = loadAndShow(true).get();
        // A short advance lets the player lay out, so its measured size is known.
        Host.advance(100);
        AspectTextureView texture = video.videoPlayer.textureView;
        texture.videoWidth = 1280;
        texture.videoHeight = 720;
        // 1280 by 720 with display type 2, measured within the player's size, must take the
        // player's full height instead of keeping the video's aspect.
        texture.displayType = 2;
        int height = video.videoPlayer.getMeasuredHeight();
        texture.measure(View.MeasureSpec.makeMeasureSpec(video.videoPlayer.getMeasuredWidth(), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        assertEquals(height, texture.getMeasuredHeight());
    }

    @Test
    public void aVideoDownloadThatBreaksOffIsNotKeptAsTheCache() throws Exception {
        int from = Host.records().size();
        NMRewardVideoAd ad = new NMRewardVideoAd(activity, "reward_cut");
        ad.setMNRewardVideoAdListener(Host.listener(NMRewardVideoAdListener.class, "cut", events));
        ad.load();
        // The server records a cut kind when it breaks off this slot's download; the test waits
        // for both that and the loaded callback.
        Host.runUntil("the broken download", () -> events.contains("onRewardedVideoAdLoaded")
                && Host.records().stream().skip(from).anyMatch(r -> "cut".equals(r.optString("kind"))));
        AtomicBoolean downloaded = new AtomicBoolean();
        // Waits until a task posted to the background has run before showing.
        MainThread.postBackground(() -> downloaded.set(true));
        Host.runUntil("the download's end", downloaded::get);
        ad.showAd(activity);
        NMVideoActivity video = Robolectric.buildActivity(NMVideoActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // The broken download is not kept as the cache, so the player streams the network URL.
        assertEquals("https://ads.example/media/video.mp4?cut=1", video.videoPlayer.dataSource);
    }

    @Test
    public void aBrokenVastOfferFailsWith1006() throws Exception {
        NMRewardVideoAd ad = new NMRewardVideoAd(activity, "reward_broken");
        ad.setMNRewardVideoAdListener(Host.listener(NMRewardVideoAdListener.class, "broken", events));
        ad.load();
        Host.runUntil("the failure", () -> !events.isEmpty());
        // A broken VAST offer ends the load with 1006 as the only callback.
        assertEquals(List.of("onRewardedVideoAdFailed 1006"), events);
    }
}
