// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), an ad service not
// served here; ads come from standin.ads.AdStandIn (its test hook is documented there).
package com.google.android.gms.ads;

import android.content.Context;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAd;
import standin.ads.AdStandIn;
import standin.ads.Gma;

/**
 * Loads native ads for one ad unit. A loaded ad goes to the OnNativeAdLoadedListener, then the
 * AdListener hears onAdLoaded; the ad's impression, clicks and closes go to the AdListener too.
 */
public class AdLoader {
    private final Context context;
    private final String adUnitId;
    private final NativeAd.OnNativeAdLoadedListener nativeAdLoadedListener;
    private final AdListener adListener;
    private final NativeAdOptions nativeAdOptions;

    private AdLoader(Builder builder) {
        this.context = builder.context;
        this.adUnitId = builder.adUnitId;
        this.nativeAdLoadedListener = builder.nativeAdLoadedListener;
        this.adListener = builder.adListener;
        this.nativeAdOptions = builder.nativeAdOptions;
    }

    public void loadAd(AdRequest adRequest) {
        if (adRequest == null) throw new IllegalArgumentException("AdRequest cannot be null.");
        // The request is only checked for null and the native ad options are never read, so
        // neither reaches AdStandIn; the SDK sends both with the ad request.
        AdStandIn.load(adUnitId, "native", new AdStandIn.LoadResult() {
            @Override
            public void loaded(AdStandIn.Ad ad) {
                NativeAd nativeAd = new Gma.LoadedNativeAd(context, ad, adListener);
                if (nativeAdLoadedListener != null) nativeAdLoadedListener.onNativeAdLoaded(nativeAd);
                if (adListener != null) adListener.onAdLoaded();
            }

            @Override
            public void failed() {
                if (adListener != null) adListener.onAdFailedToLoad(Gma.noFill());
            }
        });
    }

    public static class Builder {
        private final Context context;
        private final String adUnitId;
        private NativeAd.OnNativeAdLoadedListener nativeAdLoadedListener;
        private AdListener adListener;
        private NativeAdOptions nativeAdOptions = new NativeAdOptions.Builder().build();

        public Builder(Context context, String adUnitID) {
            if (context == null) throw new IllegalArgumentException("context cannot be null");
            this.context = context;
            this.adUnitId = adUnitID;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener onNativeAdLoadedListener) {
            this.nativeAdLoadedListener = onNativeAdLoadedListener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            this.adListener = listener;
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            this.nativeAdOptions = options;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
