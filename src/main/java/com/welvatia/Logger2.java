/*
 * Formats and writes debug log lines under the fixed tag "NM", and only when the SDK instance's
 * logDebug flag is set. Every helper funnels into logError or logInfo. These prefix the message
 * through buildTag with the thread id, the optional tag, and the calling class and method found
 * from a fresh stack trace.
 */
package com.welvatia;

import android.text.TextUtils;
import android.util.Log;

public class Logger2 {

    public static void logError(String tag, String message, Throwable t) {
        if (AdSdkImpl.getInstance().logDebug) {
            Log.e("NM", buildTag(tag, message), t);
        }
    }

    public static void logInfo(String tag, String message, Throwable t) {
        if (AdSdkImpl.getInstance().logDebug) {
            Log.i("NM", buildTag(tag, message), t);
        }
    }

    public static String buildTag(String tag, String message) {
        String className = "<unknown>";
        String methodName = "";
        Throwable ex = new Throwable();
        StackTraceElement[] stackArray = ex.fillInStackTrace().getStackTrace();
        // Frames that belong to Logger2 are skipped, so the first frame outside it names the real
        // caller.
        for (int i = 1; i < stackArray.length; i++) {
            if (stackArray[i].getClassName().equals(Logger2.class.getName())) {
                continue;
            } else {
                className = stackArray[i].getClassName();
                className = className.substring(className.lastIndexOf('.') + 1);
                // Package and outer-class parts are stripped: com.welvatia.DeviceInfo becomes
                // DeviceInfo, and DeviceInfo$1 becomes 1.
                className = className.substring(className.lastIndexOf('$') + 1);
                if (!TextUtils.isEmpty(tag) && tag.equals(className)) {
                    className = "";
                    methodName = String.format(".%s", stackArray[i].getMethodName());
                } else {
                    className = String.format("%s.", className);
                    methodName = stackArray[i].getMethodName();
                }

                break;
            }
        }
        // Example: with thread 12, a null tag and caller DeviceInfo.getGaid, this yields
        // [12][][DeviceInfo.getGaid]:msg. With the tag DeviceInfo it yields
        // [12][DeviceInfo][.getGaid]:msg.
        return String.format("[%d][%s][%s%s]:%s", Thread.currentThread().getId(),
                tag == null ? "" : tag, className, methodName, message == null ? "" : message);
    }

    public static void logErrorMessage(String message) {
        logError(null, message, null);
    }

    public static void logErrorException(Throwable t) {
        logError(null, null, t);
    }

    public static void logInfoMessage(String message) {
        logInfo(null, message, null);
    }

    public static void logInfoException(Throwable t) {
        logInfo(null, null, t);
    }

}
