package com.welvatia;

/**
 * Told of the video's progress, in percent and whole seconds, and of a playback error.
 */
public interface PlayerCallback {

    void onProgress(int percent, int currentPosition, int duration);

    void onError(String message);
}
