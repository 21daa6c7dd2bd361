// Stand-in for AppLovin MAX's adapter interface (an ad mediation service, not rebuilt).
package com.applovin.mediation.adapter;

import android.app.Activity;

import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;

public interface MaxAdapter {
    enum InitializationStatus { INITIALIZING, INITIALIZED_SUCCESS, INITIALIZED_FAILURE }

    interface OnCompletionListener {
        void onCompletion(InitializationStatus status, String errorMessage);
    }

    void initialize(MaxAdapterInitializationParameters parameters, Activity activity, OnCompletionListener listener);

    String getAdapterVersion();

    String getSdkVersion();

    void onDestroy();
}
