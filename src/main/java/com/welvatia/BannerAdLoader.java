/*
 * Loads a banner ad response, checks that it carries end-card HTML, and registers the container
 * view with a ViewVisibleTracker that holds that response, then tells the NMBannerAdListener that
 * the placement loaded. Results arrive through onItems or onError, and both failure paths go
 * through notifyError. notifyError reports to the response's error URLs when a response exists,
 * then tells the listener. The random key is stamped onto each accepted response, and impressedIds
 * starts out empty here.
 */
package com.welvatia;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import com.nm.api.NMAdError;
import com.nm.api.NMBannerAdListener;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BannerAdLoader implements OfferListener {

  public final Context context;
  public final String key;
  public final ViewGroup container;
  public ViewVisibleTracker<AdResponse> visibleTracker;
  public AdResponse adData;
  public NMBannerAdListener listener;
  public final List<String> impressedIds;
  public String placementId;

  public BannerAdLoader(Context context, ViewGroup container) {
    // The key differs for each loader instance because it comes from a random UUID.
    this.key = "KEY-" + UUID.randomUUID().toString();
    this.impressedIds = new ArrayList<>();
    this.context = context;
    this.container = container;
  }

  @Override
  public void onError(int errorCode, String error) {
    Logger2.logErrorMessage("load failure: " + error);
    notifyError(errorCode, error);
  }

  public boolean isAdReady() {
    // An ad counts as ready only when a response was kept and its expired flag is false.
    return adData != null && !adData.expired;
  }

  public void notifyError(final int code, final String message) {
    // Error tracking needs a response, so failures that happen before any response reach only the
    // listener.
    if (adData != null) {
      EventTracker.getInstance()
          .track("load-error,adData", EventTracker.getInstance()
              .buildErrorPayload(adData.loadErrorUrls, String.valueOf(message)));
    }
    if (listener != null) {
      listener.onError(new NMAdError(code, message));
    }
  }

  @Override
  public void onItems(List<AdResponse> result) {
    // Only the first item is used, and the list must hold at least one, since get(0) throws on an
    // empty list.
    adData = result.get(0);
    if (adData.endCardInfo == null || TextUtils.isEmpty(adData.endCardInfo.text)) {
      String errorMsg = "load success,check failure,reason:html is null";
      Logger2.logErrorMessage(errorMsg);
      notifyError(NMAdError.ERR_INTERNAL_ERROR, errorMsg);
      return;
    }
    adData.key = key;
    // A new tracker is built whenever a container exists, replacing any earlier one; with no
    // container, one is built only if none exists yet.
    if (visibleTracker == null || container != null) {
      ViewVisibleTracker<AdResponse> tracker = new ViewVisibleTracker<>(context);
      visibleTracker = tracker;
      tracker.listener = new ViewVisibleTracker.VisibilityListener<AdResponse>() {
        @Override
        public BannerAdLoader getOwner() {
          return BannerAdLoader.this;
        }
      };
      View view = container;
      AdResponse data = adData;
      if (data == null) {
        tracker.attach(view.getContext(), view);
        ViewVisibleTracker.TrackedView<AdResponse> info = tracker.trackedViews.get(view);
        if (info == null) {
          info = new ViewVisibleTracker.TrackedView<>();
          tracker.trackedViews.put(view, info);
          tracker.scheduleCheck();
        }
        long counter = (info.timestamp = tracker.lastRunTime) + 1L;
        tracker.lastRunTime = counter;
        // every 50 tracked views, drop stale entries
        if (counter % 50L == 0L) {
          tracker.removeExpired(counter - 50L);
        }
      } else {
        SparseIntArray ids = ViewVisibleTracker.identityTags;
        if (ids != null) {
          // Links the view to its listener by identity hash, and does so only when the shared
          // identityTags array exists.
          ids.put(System.identityHashCode(view), System.identityHashCode(tracker.listener));
        }
        ViewVisibleTracker.TrackedView<AdResponse> info = tracker.trackedViews.get(view);
        // The first sighting of the view adds an entry and schedules a visibility check; a repeat
        // sighting only swaps in the new response.
        if (info == null) {
          info = new ViewVisibleTracker.TrackedView<>();
          info.data = data;
          tracker.trackedViews.put(view, info);
          tracker.scheduleCheck();
        } else {
          info.data = data;
        }
        info.timestamp = tracker.lastRunTime;
        tracker.attach(view.getContext(), view);
        // Each registration stamps the entry with the old run counter and then advances it; when
        // lastRunTime was 49, the counter becomes 50 and removeExpired is called with 0.
        long counter = tracker.lastRunTime + 1L;
        tracker.lastRunTime = counter;
        if (counter % 50L == 0L) {
          tracker.removeExpired(counter - 50L);
        }
      }
    }
    if (listener != null) {
      listener.onAdLoaded(placementId);
    }
  }
}
