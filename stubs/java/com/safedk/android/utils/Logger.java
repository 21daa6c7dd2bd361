// Stand-in for SafeDK's call logger, which SafeDK injects into apps and no registry serves: the SDK
// logs each activity start through it.
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
