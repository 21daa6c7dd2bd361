/*
 * Checks SDK start-up under Robolectric. Initializing with an app id must set the singleton's
 * state and save a device id in shared preferences. It must also send a "start" record to the
 * local ad server, and a later start must reuse the saved id. A second test covers inputs that
 * must leave the SDK uninitialized.
 */
package com.welvatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.nm.api.NMAdSDK;
import com.nm.example.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void newProcess() {
        // Clearing the static instance makes the next getInstance build a new AdSdkImpl, as a new
        // process would, so no state carries over between tests.
        AdSdkImpl.instance = null;
    }

    @Test
    public void startKeepsAppIdMakesTheDeviceIdOnceAndReportsTheStart() throws Exception {
        Host.startAdServer();
        NMAdSDK.getInstance().initialize(app, "app_test");
        AdSdkImpl sdk = AdSdkImpl.getInstance();
        assertTrue(sdk.initialized);
        assertEquals("app_test", sdk.appId);
        assertEquals("2.5.0", sdk.getSDKVersion());
        String deviceId = sdk.deviceId;
        // The device id must already be stored under "b_id" when initialize returns, because that
        // stored value is what a later start reads back.
        assertEquals(deviceId, app.getSharedPreferences("pref_nm_lib_data", Context.MODE_PRIVATE).getString("b_id", null));
        // The start report arrives asynchronously, so the test waits for a record whose kind,
        // device id and app id all match.
        Host.runUntil("the start report", () -> reported(deviceId));

        // Dropping the singleton and starting again with the same application must yield the saved
        // id rather than a new one.
        AdSdkImpl.instance = null;
        NMAdSDK.getInstance().initialize(app, "app_test");
        assertEquals(deviceId, AdSdkImpl.getInstance().deviceId);
    }

    @Test
    public void emptyAppIdOrNoContextLeavesTheSdkUninitialized() {
        NMAdSDK.getInstance().initialize(app, "");
        assertFalse(AdSdkImpl.getInstance().initialized);
        NMAdSDK.getInstance().initialize(null, "app_test");
        assertFalse(AdSdkImpl.getInstance().initialized);
        // The id from the null-context call is still kept even though start-up is refused.
        assertEquals("app_test", AdSdkImpl.getInstance().appId);
    }

    /**
     * optString gives "" for a missing key, so records of another kind or without these fields
     * never match.
     */
    private static boolean reported(String deviceId) {
        for (JSONObject record : Host.records()) {
            if ("start".equals(record.optString("kind")) && deviceId.equals(record.optString("deviceid"))
                    && "app_test".equals(record.optString("appid"))) {
                return true;
            }
        }
        return false;
    }
}
