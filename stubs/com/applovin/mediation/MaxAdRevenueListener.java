// Stand-in for the AppLovin MAX SDK (com.applovin:applovin-sdk), an ad service not served here;
// ads come from standin.ads.AdStandIn (its test hook is documented there).
package com.applovin.mediation;

/** Told what an impression earned (MaxAd.getRevenue()). */
public interface MaxAdRevenueListener {
    void onAdRevenuePaid(MaxAd ad);
}
