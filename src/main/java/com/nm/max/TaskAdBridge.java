/*
 * Exposes task ad init, load and click to a Unity game through one shared instance. Results go
 * back as ImpController messages through UnityMessenger. If Unity has no current activity yet,
 * init and load retry once after 500 ms on the main looper. Loading runs on the activity's UI
 * thread and replaces the taskAd that clickTaskAd uses.
 */
package com.nm.max;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.nm.api.NMAdError;
import com.nm.api.NMAdSDK;
import com.nm.api.NMTaskAd;
import com.nm.api.NMTaskAdLoadListener;
import com.unity3d.player.UnityPlayer;

public class TaskAdBridge {
    public static final TaskAdBridge instance = new TaskAdBridge();
    /**
     * Read by DebugLog; it defaults to false, so logging stays off until this is set.
     */
    public boolean logDebug;
    public NMTaskAd taskAd;
    /**
     * Created lazily on the main looper and shared by the init and load retries.
     */
    public Handler mainHandler;

    private void initSdkNow(String appId) {
        final Activity unityActivity = UnityPlayer.currentActivity;
        if (unityActivity == null) {
            DebugLog.log("init failure, activity is null");
            return;
        }
        NMAdSDK.getInstance().initialize(unityActivity.getApplicationContext(), appId);
        DebugLog.log("init success");
    }

    /**
     * If Unity has no current activity yet, init runs once more after 500 ms on the main looper,
     * with no further retries; without an activity then, init is skipped.
     */
    public void initSdk(String appId) {
        Activity unityActivity = UnityPlayer.currentActivity;
        if (unityActivity != null) {
            NMAdSDK.getInstance().initialize(unityActivity.getApplicationContext(), appId);
            DebugLog.log("init success");
            return;
        }
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.postDelayed(() -> initSdkNow(appId), 500);
    }

    /**
     * With no activity now, loading retries once after 500 ms. If there is still no activity then,
     * loadTaskAdOnUi reports "activity is null" as TaskAdLoadFailure.
     */
    public void loadTaskAd(String placementId) {
        Activity unityActivity = UnityPlayer.currentActivity;
        if (unityActivity != null) {
            loadTaskAdOnUi(unityActivity, placementId);
            return;
        }
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.postDelayed(() -> loadTaskAdNow(placementId), 500);
    }

    private void loadTaskAdNow(String placementId) {
        loadTaskAdOnUi(UnityPlayer.currentActivity, placementId);
    }

    public final void loadTaskAdOnUi(final Activity activity, final String placementId) {
        if (activity == null) {
            UnityMessenger.sendEventWithData("TaskAdLoadFailure", "activity is null");
            return;
        }
        // NMTaskAd is constructed and loaded on the activity's UI thread.
        activity.runOnUiThread(() -> createAndLoadTaskAd(activity,placementId));
    }

    public void clickTaskAd() {
        if (taskAd == null) {
            return;
        }

        // TaskAdShowClick is sent whatever flag the callback receives.
        taskAd.adClicked(result -> UnityMessenger.sendEvent("TaskAdShowClick"));
    }

    private void createAndLoadTaskAd(Activity activity, String placementId) {
        // Each load replaces the previous ad, so clickTaskAd acts on the one created last here.
        taskAd = new NMTaskAd(activity, placementId);
        taskAd.load(new NMTaskAdLoadListener() {
            @Override
            public void onTaskAdLoaded(String s) {
                // An empty or null JSON string is reported as TaskAdLoadFailure with "json is
                // null" instead of success.
                if (!TextUtils.isEmpty(s)) {
                    UnityMessenger.sendEventWithData("TaskAdLoadSuccess", s);
                } else {
                    UnityMessenger.sendEventWithData("TaskAdLoadFailure","json is null");
                }
            }

            @Override
            public void onTaskAdLoadFail(NMAdError result) {
                UnityMessenger.sendEventWithData("TaskAdLoadFailure", result.getErrorMsg());
            }
        });
    }
}
