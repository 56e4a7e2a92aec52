// Stand-in for the AppLovin MAX SDK (com.applovin:applovin-sdk), an ad service not served here;
// ads come from standin.ads.AdStandIn (its test hook is documented there).
package com.applovin.mediation;

import com.applovin.mediation.nativeAds.MaxNativeAd;

/** One loaded MAX ad. */
public interface MaxAd {
    MaxAdFormat getFormat();

    String getNetworkName();

    /** What its impression earned, in USD. */
    double getRevenue();

    /** The native ad's assets; null for other formats. */
    MaxNativeAd getNativeAd();
}
