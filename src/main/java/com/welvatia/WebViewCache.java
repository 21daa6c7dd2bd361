package com.welvatia;

import java.util.HashMap;
import java.util.Map;

/**
 * Web views loaded ahead of showing, by ad id. Callers hold lock while they change webViews.
 */
public class WebViewCache {

    public static volatile WebViewCache instance;

    public static WebViewCache getInstance() {
        if (instance == null) {
            synchronized (WebViewCache.class) {
                if (instance == null) {
                    instance = new WebViewCache();
                }
            }
        }
        return instance;
    }

    public final Object lock = new Object();
    public final Map<String, AdWebView> webViews = new HashMap<>();

    public AdWebView get(String adId) {
        synchronized (lock) {
            return webViews.get(adId);
        }
    }
}
