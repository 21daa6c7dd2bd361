package com.welvatia;

public interface ResponseCallback {
    void onResult(boolean success, ResponseData data, String message, int code);
}
