/*
 * Callback that reports one result as a success flag, an AdData, a message and a numeric code.
 */
package com.welvatia;

public interface ResponseCallback {
    void onResult(boolean success, AdData data, String message, int code);
}
