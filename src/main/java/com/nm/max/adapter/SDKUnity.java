/*
 * Static entry points, called from Unity code, that forward debug, channel and init settings to
 * the NM SDK singleton and the task-ad calls to the shared TaskAdBridge instance. Failures to show
 * a task ad are sent back to Unity as TaskAdShowFailure events through UnityMessenger.
 */
package com.nm.max.adapter;

import com.nm.api.NMAdSDK;
import com.nm.max.DebugLog;
import com.nm.max.UnityMessenger;
import com.nm.max.TaskAdBridge;
import com.nm.max.UnityTaskAdShowListener;
import com.unity3d.player.UnityPlayer;

public class SDKUnity {

    /**
     * The flag is stored on the bridge as well as passed to the NM SDK, so both read the same
     * setting.
     */
    public static void setLogDebug(boolean logDebug) {
        DebugLog.log("logDebug = " + logDebug);
        TaskAdBridge bridge = TaskAdBridge.instance;
        bridge.logDebug = logDebug;
        NMAdSDK.getInstance().setLogDebug(logDebug);
    }
    public static void setAdDebug(boolean isDebugAD) {
        NMAdSDK.getInstance().setAdDebug(isDebugAD);
    }

    public static void setChannel(String channel) {
        NMAdSDK.getInstance().setChannel(channel);
    }

    public static void init(String mediaId) {
        TaskAdBridge bridge = TaskAdBridge.instance;
        bridge.initSdk(mediaId);
    }

    public static void loadTaskAd(String slotId) {
        TaskAdBridge bridge = TaskAdBridge.instance;
        bridge.loadTaskAd(slotId);
    }

    public static void reportAdShow() {
        TaskAdBridge bridge = TaskAdBridge.instance;
        // Does nothing when no task ad has been loaded yet.
        if (bridge.taskAd != null) {
            bridge.taskAd.reportAdShow();
        }
    }

    public static void showAd() {
        TaskAdBridge bridge = TaskAdBridge.instance;
        // The activity is checked before readiness, so a missing activity is reported even when no
        // ad is loaded; both failures send the same event name with different data.
        if (UnityPlayer.currentActivity == null) {
            UnityMessenger.sendEventWithData("TaskAdShowFailure", "activity is null");
            return;
        } else if (bridge.taskAd == null || !bridge.taskAd.isReady()) {
            UnityMessenger.sendEventWithData("TaskAdShowFailure", "activity is no ready");
            return;
        }

        // The show listener is tied to the bridge so it can report show events for the bridge's
        // task ad.
        bridge.taskAd.showAd(UnityPlayer.currentActivity, new UnityTaskAdShowListener(bridge));
    }

    public static void adClicked() {
        // Click handling is left entirely to the bridge.
        TaskAdBridge bridge = TaskAdBridge.instance;
        bridge.clickTaskAd();
    }
}
