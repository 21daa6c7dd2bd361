package com.welvatia;

/**
 * An AdEventCallback that ignores what its page reports, but for the three events that hosts
 * handle: a link click, a load error and the page's end.
 */
public class WebViewHost implements AdEventCallback {

    public boolean onUrlClick(String url) {
        return false;
    }

    public void onLoadError(String message) {
    }

    public void onPageFinished() {
    }

    @Override
    public boolean shouldOverrideUrl(String url) {
        return onUrlClick(url);
    }

    @Override
    public void onPageLoad(String message) {
        onLoadError(message);
    }

    @Override
    public void onLoaded() {
        onPageFinished();
    }

    @Override
    public void onMessage(String data) {
    }

    @Override
    public void onProgress(int progress) {
    }

    @Override
    public void onReady() {
    }
}
