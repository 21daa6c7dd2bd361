/*
 * Requests a video or interstitial ad for one placement, turns the response into an AdData that an
 * activity can show, and relays playback events to the caller's VideoAdListener while firing the
 * ad's tracking URLs. loadAd validates SDK state and parameters, then hands an OfferLoader to
 * MainThread. The response comes back through onItems, which either passes VAST XML to
 * PrefsUtil.requestVast with handleLoadResult as the callback, or builds the AdData from the
 * end-card HTML and caches a preloaded AdWebView. showAd registers this loader with AdManager
 * under the ad id and starts the activity; destroy undoes both the registration and the cached web
 * view.
 */
package com.welvatia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.nm.ad.activity.NMInterstitialActivity;
import com.nm.ad.activity.NMVideoActivity;
import com.nm.api.NMAdError;
import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 *  视频广告加载器
 */
public class VideoAdLoader implements OfferListener, VideoAdListener {

  /**
   * Showable ad data; it is set once a response is accepted and cleared by destroy or by a failed
   * VAST result.
   */
  public AdData videoData;
  /**
   * The raw response, kept for its tracking URLs and for the fields copied in handleLoadResult.
   */
  public AdResponse adData;
  public final String key;
  public final Context context;
  public final String placementId;
  public final VideoAdListener listener;
  /**
   * When true, the request uses adType 0, otherwise 1; the flag is also passed to the shown
   * activity.
   */
  public final boolean isReward;

  public VideoAdLoader(Context context, String placementId, VideoAdListener listener,
      boolean isReward) {
    key = "KEY-" + UUID.randomUUID().toString();
    this.context = context;
    this.placementId = placementId;
    this.listener = listener;
    this.isReward = isReward;
  }

  /**
   * Request the ad data.
   */
  public void loadAd() {
    // Checks run in this order: the SDK is initialized; an unshown ad is already held, which
    // reports loaded at once without a request; then appId and placementId are non-empty.
    if (!AdSdkImpl.getInstance().initialized) {
      onVideoAdLoaderError(NMAdError.ERR_SDK_NO_INIT, "sdk is not initialized");
      return;
    }
    if (isAdReady()) {
      notifyLoaded();
      return;
    }
    String appId = AdSdkImpl.getInstance().appId;
    if (TextUtils.isEmpty(appId)) {
      onVideoAdLoaderError(NMAdError.ERR_PARAMS_ERROR, "appId is empty");
      return;
    }
    if (TextUtils.isEmpty(placementId)) {
      onVideoAdLoaderError(NMAdError.ERR_PARAMS_ERROR, "placementId is empty");
      return;
    }
    String channel = AdSdkImpl.getInstance().channel;
    boolean debugMode = AdSdkImpl.getInstance().adDebug;
    AdConfig.Builder builder = new AdConfig.Builder();
    builder.appId = appId;
    builder.channel = channel;
    builder.placementId = placementId;
    // The version code and name are fixed values sent with every request.
    builder.sdkVersionCode = 19;
    builder.sdkVersion = "2.5.0";
    builder.debug = debugMode;
    builder.adType = isReward ? 0 : 1;
    AdConfig config = new AdConfig(builder);
    OfferLoader adRequester = new OfferLoader(context, config);
    adRequester.listener = this;
    // The request is handed to MainThread. Results come back to this loader through onItems or
    // onError.
    MainThread.execute(adRequester);
  }

  /**
   * @return 广告是否已经准备好
   */
  public boolean isAdReady() {
    // shown is set in onVideoAdPlayShow, so after one display the ad is no longer ready and loadAd
    // requests a new one.
    return videoData != null && !videoData.shown;
  }

  /**
   * Invoke the listener callback.
   */
  public void notifyLoaded() {
    if (listener != null) {
      // Passes null as the data, unlike onVideoAdLoaded, which forwards what it receives.
      listener.onVideoAdLoaded(null);
    }
  }

  /**
   * Show ad page.
   */
  public void showAd(Activity activity) {
    // Without a ready ad the call returns silently, and no callback fires.
    if (!isAdReady()) {
      return;
    }
    try {
      // Pairs this loader with the ad id in AdManager; destroy removes the pairing.
      AdManager.getInstance().register(videoData.adId, this);
      Intent intent = new Intent();
      // Without end-card HTML the video activity is used; with it, the interstitial activity.
      Class<?> clazz = videoData.endCardInfo == null
          || TextUtils.isEmpty(videoData.endCardInfo.text)
          ? NMVideoActivity.class : NMInterstitialActivity.class;
      intent.setClass(context, clazz);
      intent.putExtra("videoData", videoData);
      intent.putExtra("isReward", isReward);
      safeStartActivity(activity, intent);
    } catch (Exception e) {
      Logger2.logErrorException(e);
    }
  }

  /**
   * Releases the loaded ad: its registration, its cached end card and its data.
   */
  public void destroy() {
    if (videoData != null) {
      AdManager.getInstance().remove(videoData.adId);
      AdWebView webView;
      WebViewCache cache = WebViewCache.getInstance();
      // Access to the cache's map is guarded by its lock, as in onItems.
      synchronized (cache.lock) {
        webView = cache.webViews.remove(videoData.adId);
      }
      if (webView != null) {
        webView.destroy();
      }
    }
    // Both fields are cleared even when nothing was loaded, so isAdReady is false afterward and a
    // later loadAd sends a fresh request.
    videoData = null;
    adData = null;
  }

  @Override
  public void onVideoAdLoaderError(int errorCode, String message) {
    // Error URLs from videoData take precedence over those of the raw response, and only one set
    // is reported per error.
    if (videoData != null) {
      EventTracker.getInstance()
          .track("load-error,videoUIData", EventTracker.getInstance()
              .buildErrorPayload(videoData.loadErrorUrls, String.valueOf(message)));
    } else if (adData != null) {
      EventTracker.getInstance()
          .track("load-error,adData", EventTracker.getInstance()
              .buildErrorPayload(adData.loadErrorUrls, String.valueOf(message)));
    }
    if (listener != null) {
      listener.onVideoAdLoaderError(errorCode, message);
    }
  }

  private void handleLoadResult(boolean success, AdData videoUIData, String
      errorMsg, int errCode) {
    // Copies fields from adData, so this must run only after onItems has set adData. A failure
    // brings no data, and videoData is then cleared.
    if (videoUIData != null) {
      videoUIData.adChoice = adData.adChoice;
      videoUIData.companionAd = adData.companionAd;
      videoUIData.landingHtml = adData.landingHtml;
    }
    this.videoData = videoUIData;
    if (success) {
      Logger2.logInfoMessage("load success");
      notifyLoaded();
    } else {
      Logger2.logErrorMessage("load success,check failure,reason:" + errorMsg);
      Logger2.logErrorMessage("load success,check failure" + adData.vastXml);
      onVideoAdLoaderError(errCode, errorMsg);
    }
  }

  /**
   * Failures of the OfferLoader request are logged and then take the same path as other load
   * errors.
   */
  @Override
  public void onError(final int code, final String message) {
    Logger2.logErrorMessage("load failure: " + message);
    onVideoAdLoaderError(code, message);
  }

  @Override
  public void onItems(List<AdResponse> result) {
    // Only the first item is used, and get(0) throws on an empty list.
    adData = result.get(0);
    // VAST responses finish asynchronously in handleLoadResult, and the end-card check below
    // applies only to non-VAST responses.
    if (!TextUtils.isEmpty(adData.vastXml)) {
      PrefsUtil.requestVast(context, adData, key, this::handleLoadResult);
      return;
    }
    if (adData.endCardInfo == null || TextUtils.isEmpty(adData.endCardInfo.text)) {
      String errorMsg = "load success,check failure,reason:content is null";
      Logger2.logErrorMessage(errorMsg);
      onVideoAdLoaderError(NMAdError.ERR_INTERNAL_ERROR, errorMsg);
      return;
    }
    Logger2.logInfoMessage("load success");
    videoData = new AdData();
    videoData.adId = key;
    videoData.endCardInfo = adData.endCardInfo;
    videoData.adChoice = adData.adChoice;
    if (adData.showUrls != null) {
      // Tracking lists are copied into new lists, so later changes to the response's lists do not
      // reach videoData.
      videoData.showUrls = new ArrayList<>();
      videoData.showUrls.addAll(adData.showUrls);
    }
    if (adData != null && adData.clickUrls != null) {
      videoData.clickUrls = new ArrayList<>();
      videoData.clickUrls.addAll(adData.clickUrls);
    }
    if (adData != null && adData.loadErrorUrls != null) {
      videoData.loadErrorUrls = new ArrayList<>();
      videoData.loadErrorUrls.addAll(adData.loadErrorUrls);
    }
    if (videoData != null && videoData.endCardInfo != null
        && !TextUtils.isEmpty(videoData.endCardInfo.text)) {
      // The end-card HTML is loaded into a web view now and cached under the ad id, so it is ready
      // before showAd; destroy removes and destroys it.
      AdWebView webView = new AdWebView(context);
      webView.loadHtml(videoData.endCardInfo.text);
      WebViewCache cache = WebViewCache.getInstance();
      String adId = videoData.adId;
      if (!TextUtils.isEmpty(adId)) {
        synchronized (cache.lock) {
          cache.webViews.put(adId, webView);
        }
      }
    }
    Logger2.logInfoMessage("load success");
    // The listener hears of the load only after the web view is cached.
    notifyLoaded();
  }

  @Override
  public void onVideoAdClosed() {
    if (listener != null) {
      listener.onVideoAdClosed();
    }
  }

  @Override
  public void onVideoAdLoaded(String data) {
    if (listener != null) {
      listener.onVideoAdLoaded(data);
    }
  }

  @Override
  public void onVideoAdPlayClicked() {
    // Click URLs are fired before the listener hears of the click.
    if (videoData != null) {
      EventTracker.getInstance().track("click", videoData.clickUrls);
    }
    if (listener != null) {
      listener.onVideoAdPlayClicked();
    }
  }

  @Override
  public void onVideoAdPlayEnd() {
    if (videoData != null) {
      EventTracker.getInstance().track("play-complete", videoData.playCompleteUrls);
    }
    if (listener != null) {
      listener.onVideoAdPlayEnd();
    }
  }

  @Override
  public void onVideoAdPlayFailed(int code, String message) {
    if (listener != null) {
      listener.onVideoAdPlayFailed(code, message);
    }
  }

  @Override
  public void onVideoAdPlayMiddlePoint() {
    // The quarter, midpoint and three-quarter events are tracked but not passed to the listener.
    if (videoData != null) {
      EventTracker.getInstance().track("play-0.5", videoData.halfPlayUrls);
    }
  }

  @Override
  public void onVideoAdPlayOffset(int position) {
    // Every tracker whose offset equals the position exactly fires, so two trackers at the same
    // offset both send, and a position between offsets fires none.
    if (videoData != null && videoData.offsetTrackers != null) {
      List<AdData.OffsetTracker> offsetTrackers = videoData.offsetTrackers;
      for (AdData.OffsetTracker tracker : offsetTrackers) {
        if (tracker != null && tracker.offset == position) {
          EventTracker.getInstance().track("play-offset", tracker.urls);
        }
      }
    }
  }

  @Override
  public void onVideoAdPlayOneQuarter() {
    if (videoData != null) {
      EventTracker.getInstance().track("play-0.25", videoData.quarterPlayUrls);
    }
  }

  @Override
  public void onVideoAdPlayProgress(int percent) {
  }

  @Override
  public void onVideoAdPlayShow() {
    if (videoData != null) {
      // The flag is set before the listener is called, so a listener that checks isAdReady already
      // sees false.
      videoData.shown = true;
      EventTracker.getInstance().track("show", videoData.showUrls);
    }
    if (listener != null) {
      listener.onVideoAdPlayShow();
    }
  }

  @Override
  public void onVideoAdPlayStart() {
    if (videoData != null) {
      EventTracker.getInstance().track("play-start", videoData.playStartUrls);
    }
    if (listener != null) {
      listener.onVideoAdPlayStart();
    }
  }

  @Override
  public void onVideoAdPlayStop() {

  }

  @Override
  public void onVideoAdPlayThreeQuarter() {
    if (videoData != null) {
      EventTracker.getInstance().track("play-0.75", videoData.threeQuarterPlayUrls);
    }
  }

  public static void safeStartActivity(Activity activity, Intent intent) {
    Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
    // A null intent is ignored, though the log line above is still written.
    if (intent == null) {
      return;
    }
    activity.startActivity(intent);
  }
}
