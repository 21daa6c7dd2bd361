/*
 * Runs the Unity bridge under Robolectric by calling the SDKUnity entry points the game would
 * call, then reading the messages UnityPlayer recorded, each shaped as ImpController.Method(args).
 * start resets the shared singletons and the message list, so no test sees another's SDK, task ad
 * or messages. methods() strips each message down to its method name, so the tests compare the
 * order of callbacks without their payloads.
 */
package com.nm.max;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.nm.ad.activity.NMVideoActivity;
import com.nm.example.Host;
import com.nm.max.adapter.SDKUnity;
import com.unity3d.player.UnityPlayer;
import com.welvatia.AdSdkImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {

    private Activity game;

    @Before
    public void start() throws Exception {
        Host.startAdServer();
        AdSdkImpl.instance = null;
        // The bridge is one shared instance; clearing its task ad and log flag keeps a earlier
        // test's state out.
        TaskAdBridge.instance.taskAd = null;
        TaskAdBridge.instance.logDebug = false;
        UnityPlayer.messages.clear();
        game = Host.showActivity();
        // The bridge reads Unity's current activity, so it must be set before init.
        UnityPlayer.currentActivity = game;
        SDKUnity.init("app_unity");
    }

    private static List<String> methods() {
        List<String> methods = new ArrayList<>();
        for (String message : UnityPlayer.messages) {
            // Cuts from the end of the ImpController. prefix up to the first parenthesis, so
            // ImpController.TaskAdLoadFailure(activity is null) gives TaskAdLoadFailure.
            methods.add(message.substring("ImpController.".length(), message.indexOf('(')));
        }
        return methods;
    }

    private static void load(int loads) throws InterruptedException {
        SDKUnity.loadTaskAd("task_daily");
        // Waits for a count rather than for presence, so the second load waits for a second
        // success and not the first one already recorded.
        Host.runUntil("the task ad", () -> methods().stream().filter("TaskAdLoadSuccess"::equals).count() == loads);
    }

    @Test
    public void gameRunsATaskAdThroughTheBridge() throws Exception {
        SDKUnity.setLogDebug(true);
        // Showing before any load must fail; this is why TaskAdShowFailure comes first in the list
        // checked at the end.
        SDKUnity.showAd();
        load(1);
        // Message 1 is the first load success; JSONObject escapes each slash as a backslash and
        // slash, so the deep link appears escaped inside the payload.
        assertTrue(UnityPlayer.messages.get(1).contains("\"deepLink\":\"examplegame:\\/\\/task\\/daily\""));
        SDKUnity.reportAdShow();
        SDKUnity.adClicked();
        // The click opens the ad's deep link from the game's activity.
        assertEquals("examplegame://task/daily", shadowOf(game).getNextStartedActivity().getDataString());
        load(2);
        SDKUnity.showAd();
        ActivityController<NMVideoActivity> video =
                Robolectric.buildActivity(NMVideoActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        // A 10 s video and 11 s of clock take it past its end, so completion is reported before
        // the activity closes.
        Host.playVideo(video.get().videoPlayer, 10000);
        Host.advance(11000);
        video.pause().stop().destroy();
        assertEquals(List.of("TaskAdShowFailure", "TaskAdLoadSuccess", "TaskAdShowClick", "TaskAdLoadSuccess",
                "TaskAdShowSuccess", "TaskAdShowComplete", "TaskAdLoadClose"), methods());
        // With debug logging on, each of the seven bridge messages is also logged under the Unity
        // tag.
        assertEquals(7, ShadowLog.getLogsForTag("Unity").stream().filter(log -> log.msg.contains("ImpController")).count());
    }

    @Test
    public void initAndLoadWaitOnceHalfASecondForUnitysActivity() throws Exception {
        UnityPlayer.currentActivity = null;
        // init runs with no activity, and half a second on, the test goes on to load.
        SDKUnity.init("app_unity");
        Host.advance(500);

        SDKUnity.loadTaskAd("task_daily");
        // The activity appears after the load call, yet the load still succeeds, so a missing
        // activity is not failed at once.
        UnityPlayer.currentActivity = game;
        Host.advance(500);
        Host.runUntil("the task ad", () -> methods().contains("TaskAdLoadSuccess"));

        UnityPlayer.currentActivity = null;
        SDKUnity.loadTaskAd("task_daily");
        // With the activity left null through 5 s, the load fails and the reason is passed as the
        // message argument.
        Host.advance(5000);
        assertEquals(List.of("TaskAdLoadSuccess", "TaskAdLoadFailure"), methods());
        assertEquals("ImpController.TaskAdLoadFailure(activity is null)", UnityPlayer.messages.get(1));
    }
}
