/*
 * Holds the SDK's process-wide settings and runs its start-up. initialize stores the app id, then
 * loads or creates a persistent device id, then fills the shared DataReporter with app, version
 * and device data and starts an asynchronous report. Only after all of that does it mark the SDK
 * initialized. The setters only record the channel and debug flags for other code to read.
 */
package com.welvatia;

import android.content.Context;
import android.text.TextUtils;

import com.nm.api.NMAdSDK;

import java.util.UUID;

/**
 * Process-wide SDK state, created once by getInstance.
 */
public class AdSdkImpl extends NMAdSDK {

    public static volatile AdSdkImpl instance;

    public static AdSdkImpl getInstance() {
        if (instance == null) {
            synchronized (AdSdkImpl.class) {
                if (instance == null) {
                    instance = new AdSdkImpl();
                }
            }
        }
        return instance;
    }

    public String appId;
    //分发渠道
    public String channel;
    //设备id
    public String deviceId;
    //sdk初始化
    public boolean initialized;
    public boolean adDebug;
    public boolean logDebug;

    @Override
    public void initialize(Context context, String appId) {
        this.appId = appId;
        // A null context or empty app id returns early, so appId is stored but no report is sent
        // and initialized stays false.
        if (context == null || TextUtils.isEmpty(appId)) {
            return;
        }
        Object result = PrefsUtil.getPreference(context, "b_id", "", "pref_nm_lib_data");
        this.deviceId = result instanceof String ? (String) result : "";
        // A missing or non-string stored value gives an empty id, so a random UUID is made and
        // saved for later launches to reuse.
        if (TextUtils.isEmpty(deviceId)) {
            this.deviceId = UUID.randomUUID().toString();
            PrefsUtil.putPreference(context, "b_id", deviceId);
        }
        // Double-checked lazy creation of the shared reporter, the same pattern getInstance uses.
        if (DataReporter.instance == null) {
            synchronized (DataReporter.class) {
                if (DataReporter.instance == null) {
                    DataReporter.instance = new DataReporter();
                }
            }
        }
        DataReporter reporter = DataReporter.instance;
        reporter.context = context;
        reporter.appId = appId;
        reporter.sdkVersion = "2.5.0";
        reporter.sdkVersionCode = 19;
        reporter.deviceId = deviceId;
        reporter.reportAsync();
        initialized = true;
    }

    @Override
    public String getSDKVersion() {
        return "2.5.0";
    }

    @Override
    public void setLogDebug(boolean logDebug) {
        this.logDebug = logDebug;
    }

    @Override
    public void setAdDebug(boolean adDebug) {
        this.adDebug = adDebug;
    }

    @Override
    public void setChannel(String channel) {
        this.channel = channel;
    }
}
