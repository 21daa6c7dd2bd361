// Stand-in for AppLovin MAX's SDK object (an ad mediation service, not rebuilt): what the adapter
// reads of it while it starts.
package com.applovin.sdk;

public class AppLovinSdk {
    public enum ConsentDialogState { UNKNOWN, APPLIES, DOES_NOT_APPLY }

    public static class Configuration {
        public ConsentDialogState consentDialogState = ConsentDialogState.UNKNOWN;

        public ConsentDialogState getConsentDialogState() {
            return consentDialogState;
        }
    }

    private final Configuration configuration = new Configuration();

    public Configuration getConfiguration() {
        return configuration;
    }
}
