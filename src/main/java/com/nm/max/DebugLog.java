package com.nm.max;

import android.util.Log;

public class DebugLog {

    /**
     * Logs nothing until the bridge's logDebug flag is set. Each line carries the thread id,
     * caller and message under the "Unity" tag.
     */
    public static void log(String str) {
        if (!TaskAdBridge.instance.logDebug) {
            return;
        }
        StackTraceElement[] stacks = new Throwable().fillInStackTrace().getStackTrace();
        String className;
        String methodName = "<unknown>";
        // The first frame outside DebugLog is the caller. With none, methodName stays
        // "<unknown>".
        for (int stackLayer = 1; stackLayer < stacks.length; stackLayer++) {
            if (!stacks[stackLayer].getClassName().equals(DebugLog.class.getName())) {
                className = stacks[stackLayer].getClassName();
                // Keeps only the simple name, so "com.nm.max.Foo$Bar" becomes "Bar".
                className = className.substring(className.lastIndexOf('.') + 1);
                className = className.substring(className.lastIndexOf('$') + 1);
                methodName = stacks[stackLayer].getMethodName();

                methodName = String.format("%s.%s", className, methodName);
                break;
            }
        }
        methodName = String.format("[%d][%s][%s]:%s", Thread.currentThread().getId(), "",
                methodName, (null == str) ? "" : str);
        Log.i("Unity", methodName);
    }
}
