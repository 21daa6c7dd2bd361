/*
 * Turns show-listener callbacks into Unity events: show, click, video end and close become
 * TaskAdShowSuccess, TaskAdShowClick, TaskAdShowComplete and TaskAdLoadClose. Video start and
 * video errors send nothing. The constructor does not keep the bridge it is given.
 */
package com.nm.max;

import com.nm.api.NMAdError;
import com.nm.api.NMTaskAdShowListener;

public class UnityTaskAdShowListener implements NMTaskAdShowListener {
    public UnityTaskAdShowListener(TaskAdBridge bridge) {
    }

    @Override
    public void onTaskAdShow() {
        UnityMessenger.sendEvent("TaskAdShowSuccess");
    }

    @Override
    public void onTaskAdClicked() {
        UnityMessenger.sendEvent("TaskAdShowClick");
    }

    @Override
    public void onTaskAdVideoStart() {
    }

    @Override
    public void onTaskAdVideoEnd() {
        UnityMessenger.sendEvent("TaskAdShowComplete");
    }

    @Override
    public void onTaskAdVideoError(NMAdError result) {
    }

    @Override
    public void onTaskAdClose() {
        UnityMessenger.sendEvent("TaskAdLoadClose");
    }
}
