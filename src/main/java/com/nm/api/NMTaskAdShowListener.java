/*
 * Callbacks for a shown task ad, from display through clicks, errors and close.
 */
package com.nm.api;

public interface NMTaskAdShowListener {

    void onTaskAdShow();

    void onTaskAdClicked();

    void onTaskAdVideoStart();

    void onTaskAdVideoEnd();

    void onTaskAdVideoError(NMAdError errorCode);

    void onTaskAdClose();


}
