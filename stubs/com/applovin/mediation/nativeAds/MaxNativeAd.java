// Stand-in for the AppLovin MAX SDK (com.applovin:applovin-sdk), an ad service not served here;
// ads come from standin.ads.AdStandIn (its test hook is documented there).
package com.applovin.mediation.nativeAds;

import standin.ads.AdStandIn;

/** The assets of a MAX native ad, which MaxNativeAdLoader.render binds into a MaxNativeAdView. */
public class MaxNativeAd {
    private final String title;
    private final String body;
    private final String advertiser;
    private final String callToAction;

    MaxNativeAd(AdStandIn.Ad ad) {
        this.title = ad.title;
        this.body = ad.body;
        this.advertiser = ad.advertiser;
        this.callToAction = ad.callToAction;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getAdvertiser() {
        return advertiser;
    }

    public String getCallToAction() {
        return callToAction;
    }
}
