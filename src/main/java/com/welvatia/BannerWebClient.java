package com.welvatia;

import com.nm.api.NMBannerAdListener;

public class BannerWebClient extends WebViewHost {

  public final BannerAdLoader loader;

  public BannerWebClient(BannerAdLoader loader) {
    this.loader = loader;
  }

  @Override
  public void onError(String description) {
    // Show errors are reported only when banner data is loaded.
    if (loader.adData != null) {
      EventTracker.getInstance()
          .track("show-error, ", EventTracker.getInstance()
              .buildErrorPayload(loader.adData.loadErrorUrls, (String.valueOf(description))));
    }
  }

  @Override
  public boolean handleUrlOverride(String url) {
    AdHelper.openDeeplinkOrMarket(loader.context, null, url, null, new DeepLinkCallback() {
      @Override
      public void onResult(boolean success, String errorMsg) {

      }

      @Override
      public void onResult(boolean success, int inType) {

      }
    });
    if (loader.adData != null) {
      EventTracker.getInstance().track("click", loader.adData.clickUrls);
    }
    NMBannerAdListener listener = loader.listener;
    if (listener != null) {
      listener.adClicked();
    }
    return true;
  }
}
