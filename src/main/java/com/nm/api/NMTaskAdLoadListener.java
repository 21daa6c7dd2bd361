package com.nm.api;

/**
 * Load result callbacks for NMTaskAd. Failures carry a code such as 1003, 1004 or 1010.
 */
public interface NMTaskAdLoadListener {

    /**
     * the ad is loaded
     * @param jsonData the ad data as a JSON string
     */
    void onTaskAdLoaded(String jsonData);


    /**
     * fail with error code and error message
     * @param errorCode the error with its code and message
     */
    void onTaskAdLoadFail(NMAdError errorCode);



}
