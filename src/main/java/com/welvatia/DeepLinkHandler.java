package com.welvatia;

import com.nm.api.NMTaskAd;

/**
 * A task ad click's link outcome: tracks the deep link's success or failure and tells the click
 * listener once, on the deep link's success or else on the store or browser link's result.
 */
public class DeepLinkHandler implements DeepLinkCallback {

    public final VideoAdController controller;
    public final NMTaskAd.AdClickListener listener;
    public boolean delivered;

    public DeepLinkHandler(VideoAdController controller, NMTaskAd.AdClickListener listener) {
        this.controller = controller;
        this.listener = listener;
    }

    @Override
    public void onDeepLinkResult(boolean isSucceed, String message) {
        AdData data = controller.videoData;
        if (isSucceed) {
            if (data != null) {
                EventTracker.getInstance().track("deepLink success", data.deepLinkSuccessUrls);
            }
            deliver(true);
        } else if (data != null) {
            EventTracker.getInstance().track("deepLink failure",
                    EventTracker.getInstance().merge(data.deepLinkFailureUrls, message));
        }
    }

    @Override
    public void onOpenResult(boolean isSucceed, int type) {
        deliver(isSucceed);
    }

    private void deliver(boolean isSucceed) {
        if (!delivered && listener != null) {
            delivered = true;
            listener.onCallback(isSucceed);
        }
    }
}
