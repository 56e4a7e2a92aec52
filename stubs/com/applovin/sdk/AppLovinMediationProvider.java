// Stand-in for the AppLovin MAX SDK (com.applovin:applovin-sdk), an ad service not served here;
// ads come from standin.ads.AdStandIn (its test hook is documented there).
package com.applovin.sdk;

/** Names of the mediation providers (AppLovinSdk.setMediationProvider). */
public class AppLovinMediationProvider {
    public static final String MAX = "max";

    private AppLovinMediationProvider() {}
}
