// Stand-in for the AppLovin MAX SDK (com.applovin:applovin-sdk), an ad service not served here;
// ads come from standin.ads.AdStandIn (its test hook is documented there).
package com.applovin.mediation.ads;

import android.app.Activity;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxRewardedAdListener;
import java.util.HashMap;
import java.util.Map;
import standin.ads.Max;

/**
 * The MAX rewarded ad of one ad unit (one instance per unit, from getInstance): load, then show
 * each loaded ad once; the reward is granted when it closes.
 */
public class MaxRewardedAd {
    private static final Map<String, MaxRewardedAd> INSTANCES = new HashMap<>();

    private final Max.FullScreenAd ad;

    private MaxRewardedAd(String adUnitId, Activity activity) {
        ad = new Max.FullScreenAd(adUnitId, MaxAdFormat.REWARDED, activity);
    }

    public static MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        if (adUnitId == null) throw new IllegalArgumentException("No ad unit ID specified");
        if (activity == null) throw new IllegalArgumentException("No activity specified");
        synchronized (INSTANCES) {
            MaxRewardedAd instance = INSTANCES.get(adUnitId);
            if (instance == null) {
                instance = new MaxRewardedAd(adUnitId, activity);
                INSTANCES.put(adUnitId, instance);
            } else {
                instance.ad.setContext(activity);
            }
            return instance;
        }
    }

    public void setListener(MaxRewardedAdListener listener) {
        ad.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        ad.revenueListener = listener;
    }

    public void loadAd() {
        ad.load();
    }

    public boolean isReady() {
        return ad.isReady();
    }

    public void showAd() {
        ad.show();
    }
}
