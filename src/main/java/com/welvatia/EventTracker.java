package com.welvatia;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends an ad's tracking urls, each off the main thread and following its redirects.
 */
public class EventTracker implements MarkerListener {

    public static volatile EventTracker instance;

    public static EventTracker getInstance() {
        if (instance == null) {
            synchronized (EventTracker.class) {
                if (instance == null) {
                    instance = new EventTracker();
                }
            }
        }
        return instance;
    }

    /**
     * A null or empty list sends nothing.
     */
    public void track(String type, List<String> urls) {
        if (urls == null) {
            return;
        }
        for (String url : urls) {
            Logger2.logInfoMessage("track " + type + ": " + url);
            MainThread.execute(new RedirectReportTask(new HttpConfig(url, DeviceInfo.userAgent), this));
        }
    }

    /**
     * Puts message, url-encoded, in place of each {placeholder} of each url.
     */
    public List<String> buildErrorPayload(List<String> urls, String message) {
        List<String> result = new ArrayList<>();
        if (urls != null) {
            for (String url : urls) {
                result.add(UrlHelper.placeholderPattern.matcher(url)
                        .replaceAll(Uri.encode(String.valueOf(message))));
            }
        }
        return result;
    }

    public List<String> merge(List<String> urls, String packageName) {
        return buildErrorPayload(urls, packageName);
    }
}
