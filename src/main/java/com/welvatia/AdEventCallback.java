/*
 * Declares six callbacks through which a host receives string messages, integer progress, page
 * URLs and loaded and ready signals, and decides whether to override a URL.
 */
package com.welvatia;

public interface AdEventCallback {

    void onMessage(String data);

    void onProgress(int progress);

    void onPageLoad(String url);

    boolean shouldOverrideUrl(String url);

    void onLoaded();

    void onReady();

}
