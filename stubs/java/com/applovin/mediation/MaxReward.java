// Stand-in for AppLovin MAX's reward (an ad mediation service, not rebuilt).
package com.applovin.mediation;

public class MaxReward {
    public final String label;
    public final int amount;

    public MaxReward(String label, int amount) {
        this.label = label;
        this.amount = amount;
    }

    @Override
    public String toString() {
        return amount + " " + label;
    }
}
