/*
 * Supplies device values for requests: a cached user agent, dp-to-pixel conversion and the
 * advertising ID. The user agent and the advertising ID sit in static fields, so one fetch serves
 * later calls, and gaidLock keeps concurrent fetches of the ID from running twice.
 */
package com.welvatia;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebSettings;

public class DeviceInfo {
    public static String userAgent;
    public static String gaid = "";
    public final static Object gaidLock = new Object();

    public static String getUserAgent(Context context) {
        if (TextUtils.isEmpty(userAgent)) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    userAgent = WebSettings.getDefaultUserAgent(context);
                } else {
                    userAgent = System.getProperty("http.agent");
                }
            } catch (Throwable e) {
                Logger2.logInfoException(e);
                userAgent = System.getProperty("http.agent");
            }
        }
        return userAgent;
    }

    public static int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel for positive input: 3dp at density 1.5 gives 4.5
        // + 0.5 = 5px.
        return (int) (dp * density + 0.5f);
    }

    /**
     * Get AAID
     */
    public static String getGaid(final Context context) {
        if (TextUtils.isEmpty(gaid)) {
            try {
                // On the main looper the fetch is handed to MainThread.execute instead of running
                // inline, and the value returned is whatever gaid holds once that call returns.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    MainThread.execute(new Runnable() {
                        @Override
                        public void run() {
                            gaid = fetchGaid(context);
                        }
                    });
                } else {
                    gaid = fetchGaid(context);
                }
            } catch (Throwable e) {
                Logger2.logErrorException(e);
            }
        }
        if (TextUtils.isEmpty(gaid)) {
            return "";
        }
        Logger2.logInfoMessage("gaid = " + gaid);
        return gaid;
    }

    public static String fetchGaid(Context context) {
        synchronized (gaidLock) {
            try {
                // Rechecked under the lock so that a caller who waited does not fetch again.
                if (!TextUtils.isEmpty(gaid)) {
                    return gaid;
                }
                gaid = PrefsUtil.getAdvertisingId(context);
            } catch (Exception e) {
                Logger2.logInfoException(e);
            }
        }
        return gaid;
    }
}
