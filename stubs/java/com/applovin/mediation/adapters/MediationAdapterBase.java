// Stand-in for AppLovin MAX's adapter base class (an ad mediation service, not rebuilt): logging,
// the wrapping SDK and the reward that MAX configures through the server parameters
// "always_reward_user", "reward_label" and "reward_amount".
package com.applovin.mediation.adapters;

import android.os.Bundle;
import android.util.Log;

import com.applovin.mediation.MaxReward;
import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.sdk.AppLovinSdk;

public abstract class MediationAdapterBase implements MaxAdapter {
    private final AppLovinSdk sdk;
    private MaxReward reward = new MaxReward("", 0);
    private boolean alwaysRewardUser;

    public MediationAdapterBase(AppLovinSdk sdk) {
        this.sdk = sdk;
    }

    public AppLovinSdk getWrappingSdk() {
        return sdk;
    }

    public void log(String message) {
        Log.i(getClass().getSimpleName(), message);
    }

    public void e(String message) {
        Log.e(getClass().getSimpleName(), message);
    }

    public void configureReward(MaxAdapterResponseParameters parameters) {
        Bundle server = parameters.getServerParameters();
        alwaysRewardUser = server.getBoolean("always_reward_user");
        reward = new MaxReward(server.getString("reward_label", ""), server.getInt("reward_amount"));
    }

    public boolean shouldAlwaysRewardUser() {
        return alwaysRewardUser;
    }

    public MaxReward getReward() {
        return reward;
    }
}
