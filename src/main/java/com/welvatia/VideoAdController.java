/*
 * Turns the loaded ad into JSON and hands it to the listener as text instead of passing the ad
 * object. Loading and tracking come from VideoAdLoader; only notifyLoaded is replaced. It reads
 * the videoData filled in by the loader, so it must run after a load has set that field. Keys for
 * optional parts are added only when those parts exist, so the app must treat title, description,
 * iconUrl, coverUrl, html and clickUrl as possibly absent.
 */
package com.welvatia;

import android.content.Context;

import org.json.JSONObject;

/**
 * The task ad's loader: VideoAdLoader's loading, tracking and listener behaviour, but the loaded
 * ad reaches onVideoAdLoaded as JSON, for the app to build its own task view.
 */
public class VideoAdController extends VideoAdLoader {

    public VideoAdController(Context context, String placementId, VideoAdListener listener) {
        super(context, placementId, listener, false);
    }

    @Override
    public void notifyLoaded() {
        // Without a listener there is no one to read the JSON, so none is built.
        if (listener == null) {
            return;
        }
        JSONObject json = new JSONObject();
        // Any exception from the puts is logged and the keys added before it are still sent, so
        // the app can get a partial object rather than no callback.
        try {
            json.put("adId", videoData.adId);
            json.put("mediaFile", videoData.mediaFile);
            json.put("width", videoData.mediaWidth);
            json.put("height", videoData.mediaHeight);
            // With org.json, putting a null value leaves the key out, so an ad with no deep link
            // or package name has no such key at all.
            json.put("deepLink", videoData.deepLink);
            json.put("packageName", videoData.packageName);
            if (videoData.clickThroughUrls != null && !videoData.clickThroughUrls.isEmpty()) {
                // Only the first click-through URL is sent; a null or empty list leaves clickUrl
                // out.
                json.put("clickUrl", videoData.clickThroughUrls.get(0));
            }
            if (videoData.companionAd != null) {
                json.put("title", videoData.companionAd.title);
                json.put("description", videoData.companionAd.description);
                json.put("iconUrl", videoData.companionAd.iconUrl);
            }
            if (videoData.coverImage != null) {
                json.put("coverUrl", videoData.coverImage.url);
            }
            if (videoData.endCardInfo != null) {
                json.put("html", videoData.endCardInfo.text);
            }
        } catch (Exception e) {
            Logger2.logErrorException(e);
        }
        // The listener always gets the string form, even after a failed put, so parsing happens on
        // the app's side.
        listener.onVideoAdLoaded(json.toString());
    }
}
