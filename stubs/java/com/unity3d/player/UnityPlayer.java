// Stand-in for the Unity engine's side of the Java bridge (not rebuilt): the activity Unity runs in
// and the messages that reach Unity's objects, which it prints and keeps in order.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;
    public static final List<String> messages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + "(" + message + ")";
        System.out.println("UnitySendMessage " + line);
        messages.add(line);
    }
}
