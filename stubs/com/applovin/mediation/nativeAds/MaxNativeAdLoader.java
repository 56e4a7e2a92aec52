// Stand-in for the AppLovin MAX SDK (com.applovin:applovin-sdk), an ad service not served here;
// ads come from standin.ads.AdStandIn (its test hook is documented there).
package com.applovin.mediation.nativeAds;

import android.content.Context;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import standin.ads.AdStandIn;
import standin.ads.Max;

/**
 * Loads MAX native ads for one ad unit and renders them into a MaxNativeAdView. A loaded ad comes
 * without a view (render binds it); a rendered ad reports its revenue once its view is attached to
 * a window, and a tap on it as clicked.
 */
public class MaxNativeAdLoader {
    private final String adUnitId;
    private final Context context;
    private volatile MaxNativeAdListener nativeAdListener;
    private volatile MaxAdRevenueListener revenueListener;
    private volatile boolean destroyed;

    public MaxNativeAdLoader(String adUnitId, Context context) {
        if (adUnitId == null) throw new IllegalArgumentException("No ad unit ID specified");
        if (context == null) throw new IllegalArgumentException("No context specified");
        this.adUnitId = adUnitId;
        this.context = context;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setNativeAdListener(MaxNativeAdListener listener) {
        nativeAdListener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        revenueListener = listener;
    }

    public void loadAd() {
        if (destroyed) return;
        AdStandIn.load(adUnitId, "native", new AdStandIn.LoadResult() {
            @Override
            public void loaded(AdStandIn.Ad ad) {
                if (destroyed) return;
                Max.LoadedAd maxAd = new Max.LoadedAd(ad, MaxAdFormat.NATIVE, new MaxNativeAd(ad));
                MaxNativeAdListener l = nativeAdListener;
                if (l != null) l.onNativeAdLoaded(null, maxAd);
            }

            @Override
            public void failed() {
                MaxNativeAdListener l = nativeAdListener;
                if (!destroyed && l != null) l.onNativeAdLoadFailed(adUnitId, Max.noFill());
            }
        });
    }

    /** False when the ad is not one of this SDK's loaded native ads, or it or this loader is destroyed. */
    public boolean render(MaxNativeAdView adView, MaxAd ad) {
        if (destroyed || adView == null || !(ad instanceof Max.LoadedAd) || ad.getNativeAd() == null) return false;
        Max.LoadedAd loaded = (Max.LoadedAd) ad;
        if (loaded.destroyed) return false;
        adView.bind(loaded, () -> {
            MaxNativeAdListener l = nativeAdListener;
            if (l != null && !loaded.destroyed) l.onNativeAdClicked(loaded);
        }, () -> {
            MaxAdRevenueListener r = revenueListener;
            if (r != null && !loaded.destroyed) r.onAdRevenuePaid(loaded);
        });
        return true;
    }

    public void destroy(MaxAd ad) {
        if (ad instanceof Max.LoadedAd) ((Max.LoadedAd) ad).destroyed = true;
    }

    public void destroy() {
        destroyed = true;
        nativeAdListener = null;
        revenueListener = null;
    }
}
