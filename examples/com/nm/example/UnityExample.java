/*
 * Drives SDKUnity as a game would, with UnityPlayer.currentActivity pointing at a shown activity:
 * init, a show before any load, a task ad whose show and click are reported, a second task ad
 * shown as a video, and a last load with no current activity. await polls UnityPlayer.messages for
 * an ImpController.<method>( message newer than the last one heard, and printLog prints only the
 * Unity-tagged log lines not printed before, so both rely on counters kept across calls.
 */
package com.nm.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.nm.ad.activity.NMVideoActivity;
import com.nm.max.adapter.SDKUnity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Unity's part for the bridge: a game's calls into SDKUnity, in a game's order, with the
 * UnitySendMessage stand-in printing each message that reaches Unity, and the "Unity" log lines.
 * Run: mvn -B test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    /**
     * How many Unity-tagged log items have been printed; printLog starts from this index on every
     * call.
     */
    private int logged;
    /**
     * Index of the first message in UnityPlayer.messages not yet examined, so a message already
     * matched cannot end a later wait.
     */
    private int heard;

    @Test
    public void run() throws Exception {
        Host.startAdServer();
        Activity game = Host.showActivity();
        UnityPlayer.currentActivity = game;

        SDKUnity.setLogDebug(true);
        SDKUnity.setChannel("unity-store");
        SDKUnity.init("app_unity");
        SDKUnity.showAd();
        printLog();

        SDKUnity.loadTaskAd("task_daily");
        await("TaskAdLoadSuccess");
        SDKUnity.reportAdShow();
        SDKUnity.adClicked();
        await("TaskAdShowClick");
        System.out.println("game started: " + shadowOf(game).getNextStartedActivity().getData());

        SDKUnity.loadTaskAd("task_daily");
        await("TaskAdLoadSuccess");
        SDKUnity.showAd();
        ActivityController<NMVideoActivity> video =
                Robolectric.buildActivity(NMVideoActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        Host.playVideo(video.get().videoPlayer, 10000);
        Host.advance(11000);
        video.get().closeButton.performClick();
        video.pause().stop().destroy();
        printLog();

        // With no current activity nothing is awaited; half a second of clock runs and the log
        // shows what the bridge did with the load.
        UnityPlayer.currentActivity = null;
        SDKUnity.loadTaskAd("task_daily");
        Host.advance(500);
        printLog();
    }

    private void await(String method) throws InterruptedException {
        Host.runUntil(method, () -> UnityPlayer.messages.subList(heard, UnityPlayer.messages.size()).stream()
                .anyMatch(message -> message.startsWith("ImpController." + method + "(")));
        heard = UnityPlayer.messages.size();
        printLog();
    }

    private void printLog() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity").subList(logged, ShadowLog.getLogsForTag("Unity").size())) {
            System.out.println("log Unity: " + item.msg);
            logged++;
        }
    }
}
