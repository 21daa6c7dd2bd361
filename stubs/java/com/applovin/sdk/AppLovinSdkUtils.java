// Stand-in for AppLovin MAX's utilities (an ad mediation service, not rebuilt).
package com.applovin.sdk;

import android.text.TextUtils;

public class AppLovinSdkUtils {
    public static boolean isValidString(String value) {
        return !TextUtils.isEmpty(value);
    }
}
