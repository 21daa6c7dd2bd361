/*
 * Sends one GET carrying the app id, device id, package name and SDK version to the start
 * endpoint. The callbacks only log the outcome. context and the other fields must be set before
 * reportAsync, because the package name and user agent both come from context.
 */
package com.welvatia;

import android.content.Context;
import android.net.Uri;

/**
 * Tells the ad server that the SDK started, once per initialize, off the main thread.
 */
public class DataReporter {

    public static volatile DataReporter instance;

    public Context context;
    public String appId;
    public String sdkVersion;
    public int sdkVersionCode;
    public String deviceId;

    public void reportAsync() {
        // appendQueryParameter url-encodes each value, so ids with spaces or symbols are sent
        // intact.
        String url = Uri.parse("https://ads.example/api/v2/start").buildUpon()
                .appendQueryParameter("appid", appId)
                .appendQueryParameter("deviceid", deviceId)
                .appendQueryParameter("pn", context.getPackageName())
                .appendQueryParameter("sdkver", sdkVersion)
                .appendQueryParameter("sdkvercode", String.valueOf(sdkVersionCode))
                .build().toString();
        // The request carries the device user agent, taken from DeviceInfo.getUserAgent(context).
        HttpRequest request = new HttpRequest(url, HttpRequest.HttpMethod.GET);
        request.userAgent = DeviceInfo.getUserAgent(context);
        // Success and failure are only logged, with the status code; nothing is retried.
        request.callback = new HttpRequest.Callback() {
            @Override
            public void onSuccess(int code, String data) {
                Logger2.logInfoMessage("start reported: " + code);
            }

            @Override
            public void onFailure(int code, Throwable e) {
                Logger2.logErrorMessage("start report failure: " + code + " " + e.getMessage());
            }
        };
        MainThread.execute(request);
    }
}
