// Stand-in for AppLovin MAX's start parameters (an ad mediation service, not rebuilt): MAX hands them in.
package com.applovin.mediation.adapter.parameters;

import android.os.Bundle;

public interface MaxAdapterInitializationParameters {
    Bundle getServerParameters();
}
