// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), an ad service not
// served here; ads come from standin.ads.AdStandIn (its test hook is documented there).
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

/** The SDK's global state: whether it was started, and the request configuration of every request. */
public class MobileAds {
    private static volatile boolean initialized;
    private static volatile RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();

    private MobileAds() {}

    public static void initialize(Context context) {
        if (context == null) throw new IllegalArgumentException("Context cannot be null.");
        if (!initialized) Log.d("Ads", "Google Mobile Ads stand-in initialized");
        initialized = true;
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        if (configuration == null) throw new IllegalArgumentException("Null passed to setRequestConfiguration.");
        requestConfiguration = configuration;
    }

    public static RequestConfiguration getRequestConfiguration() {
        return requestConfiguration;
    }
}
