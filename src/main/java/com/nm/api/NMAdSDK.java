/*
 * Abstract SDK entry point; getInstance delegates to AdSdkImpl, whose initialized flag and appId,
 * channel and adDebug fields NMBannerView reads before it builds each banner request.
 */
package com.nm.api;

import android.content.Context;

import com.welvatia.AdSdkImpl;

public abstract class NMAdSDK {
    public abstract String getSDKVersion();

    public abstract void initialize(Context context, String appId);

    public abstract void setAdDebug(boolean debug);

    public abstract void setChannel(String channel);

    public abstract void setLogDebug(boolean debug);

    public static NMAdSDK getInstance() {
        return AdSdkImpl.getInstance();
    }
}
