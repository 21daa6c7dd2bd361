// Stand-in for AppLovin MAX's load and show parameters (an ad mediation service, not rebuilt): MAX
// hands them in.
package com.applovin.mediation.adapter.parameters;

import android.os.Bundle;

public interface MaxAdapterResponseParameters {
    Bundle getServerParameters();

    String getThirdPartyAdPlacementId();

    String getBidResponse();
}
