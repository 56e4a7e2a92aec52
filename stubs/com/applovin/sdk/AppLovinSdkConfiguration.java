// Stand-in for the AppLovin MAX SDK (com.applovin:applovin-sdk), an ad service not served here;
// ads come from standin.ads.AdStandIn (its test hook is documented there).
package com.applovin.sdk;

/** What the SDK learned when it started (AppLovinSdk.initializeSdk). */
public interface AppLovinSdkConfiguration {
    /** The two-letter country code of the user. */
    String getCountryCode();
}
