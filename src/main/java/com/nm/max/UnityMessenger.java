/*
 * Sends named events, with optional data, to the Unity object "ImpController", logging each one
 * first. Null data is sent as an empty string.
 */
package com.nm.max;

import com.unity3d.player.UnityPlayer;

public class UnityMessenger {
    public static void sendEvent(String methodName) {
        DebugLog.log("ImpController   " + methodName);
        UnityPlayer.UnitySendMessage("ImpController", methodName, "");
    }

    public static void sendEventWithData(String methodName, String data) {
        DebugLog.log("ImpController:" + methodName + "   " + data);
        UnityPlayer.UnitySendMessage("ImpController", methodName, data == null ? "" : data);
    }

}
