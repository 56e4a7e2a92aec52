// Stand-in for the AppLovin MAX SDK (com.applovin:applovin-sdk), an ad service not served here;
// ads come from standin.ads.AdStandIn (its test hook is documented there).
package com.applovin.mediation.ads;

import android.app.Activity;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import standin.ads.Max;

/** A MAX interstitial for one ad unit: load, then show each loaded ad once. */
public class MaxInterstitialAd {
    private final Max.FullScreenAd ad;

    public MaxInterstitialAd(String adUnitId, Activity activity) {
        ad = new Max.FullScreenAd(adUnitId, MaxAdFormat.INTERSTITIAL, activity);
    }

    public void setListener(MaxAdListener listener) {
        ad.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        ad.revenueListener = listener;
    }

    public void loadAd() {
        ad.load();
    }

    public void showAd() {
        ad.show();
    }

    public void destroy() {
        ad.destroy();
    }
}
