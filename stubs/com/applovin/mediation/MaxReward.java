// Stand-in for the AppLovin MAX SDK (com.applovin:applovin-sdk), an ad service not served here;
// ads come from standin.ads.AdStandIn (its test hook is documented there).
package com.applovin.mediation;

/** What a rewarded ad grants: amount of label. */
public interface MaxReward {
    String getLabel();

    int getAmount();
}
