// Stand-in for the AppLovin MAX SDK (com.applovin:applovin-sdk), an ad service not served here;
// ads come from standin.ads.AdStandIn (its test hook is documented there).
package com.applovin.mediation.ads;

import android.content.Context;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import standin.ads.Max;

/** A MAX app-open ad for one ad unit: load, then show each loaded ad once. */
public class MaxAppOpenAd {
    private final Max.FullScreenAd ad;

    public MaxAppOpenAd(String adUnitId, Context context) {
        ad = new Max.FullScreenAd(adUnitId, MaxAdFormat.APP_OPEN, context);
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
}
