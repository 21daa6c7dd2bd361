/*
 * Connects a banner's web view to its loader: load errors are reported to the ad's error URLs, and
 * clicked URLs are opened, tracked and passed on as a click to the loader's listener.
 */
package com.welvatia;

import com.nm.api.NMBannerAdListener;

public class BannerWebClient extends WebViewHost {

  public final BannerAdLoader loader;

  public BannerWebClient(BannerAdLoader loader) {
    this.loader = loader;
  }

  @Override
  public void onLoadError(String description) {
    if (loader.adData != null) {
      EventTracker.getInstance()
          .track("show-error, ", EventTracker.getInstance()
              .buildErrorPayload(loader.adData.loadErrorUrls, String.valueOf(description)));
    }
  }

  @Override
  public boolean onUrlClick(String url) {
    // Both result callbacks are empty, so whether opening the link worked changes nothing below.
    PrefsUtil.openDeeplinkOrMarket(loader.context, null, url, null, new DeepLinkCallback() {
      @Override
      public void onDeepLinkResult(boolean success, String errorMsg) {

      }

      @Override
      public void onOpenResult(boolean success, int inType) {

      }
    });
    if (loader.adData != null) {
      EventTracker.getInstance().track("click", loader.adData.clickUrls);
    }
    NMBannerAdListener listener = loader.listener;
    if (listener != null) {
      listener.adClicked();
    }
    // True is returned for every URL, whether or not opening it succeeded.
    return true;
  }
}
