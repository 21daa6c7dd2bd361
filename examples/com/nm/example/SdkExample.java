package com.nm.example;

import android.app.Application;
import android.content.Context;

import com.nm.api.NMAdSDK;
import com.welvatia.AdSdkImpl;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app using the SDK, run under Robolectric against the replacement ad server: it prints what
 * happens. Run: mvn -B test -Dtest=SdkExample
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    @Test
    public void run() throws Exception {
        Host.startAdServer();
        Application app = RuntimeEnvironment.getApplication();

        System.out.println("== start the SDK");
        NMAdSDK sdk = NMAdSDK.getInstance();
        sdk.setLogDebug(true);
        sdk.setAdDebug(true);
        sdk.setChannel("example-store");
        sdk.initialize(app, "app_demo");
        AdSdkImpl state = AdSdkImpl.getInstance2();
        System.out.println("SDK " + sdk.getSDKVersion() + " initialized=" + state.initialized
                + " appId=" + state.appId + " deviceId=" + state.deviceId);
        System.out.println("device id kept in preferences: "
                + app.getSharedPreferences("pref_nm_lib_data", Context.MODE_PRIVATE).getString("b_id", null));
        Host.runUntil("the start report", () -> startReport() != null);
        System.out.println("ad server recorded the start: " + startReport());
    }

    private static JSONObject startReport() {
        try {
            for (JSONObject record : Host.records()) {
                if ("start".equals(record.optString("kind"))
                        && AdSdkImpl.getInstance2().deviceId.equals(record.optString("deviceid"))) {
                    return record;
                }
            }
            return null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
