// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), an ad service not
// served here; ads come from standin.ads.AdStandIn (its test hook is documented there).
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import standin.ads.AdStandIn;
import standin.ads.Gma;

/** A loaded interstitial: shown once, full screen, over an Activity. */
public abstract class InterstitialAd {
    /**
     * Unlike the SDK class, this one has no ad unit id getter and no immersive mode setter.
     */
    public InterstitialAd() {}

    public static void load(Context context, String adUnitId, AdRequest adRequest, InterstitialAdLoadCallback loadCallback) {
        Gma.checkLoad(context, adUnitId, adRequest, loadCallback);
        AdStandIn.load(adUnitId, "interstitial", new AdStandIn.LoadResult() {
            @Override
            public void loaded(AdStandIn.Ad ad) {
                loadCallback.onAdLoaded(new Loaded(new Gma.FullScreenState(ad)));
            }

            @Override
            public void failed() {
                loadCallback.onAdFailedToLoad(Gma.noFill());
            }
        });
    }

    public abstract FullScreenContentCallback getFullScreenContentCallback();

    public abstract void setFullScreenContentCallback(FullScreenContentCallback fullScreenContentCallback);

    public abstract OnPaidEventListener getOnPaidEventListener();

    public abstract void setOnPaidEventListener(OnPaidEventListener onPaidEventListener);

    public abstract ResponseInfo getResponseInfo();

    public abstract void show(Activity activity);

    private static final class Loaded extends InterstitialAd {
        private final Gma.FullScreenState state;

        Loaded(Gma.FullScreenState state) {
            this.state = state;
        }

        @Override
        public FullScreenContentCallback getFullScreenContentCallback() {
            return state.callback;
        }

        @Override
        public void setFullScreenContentCallback(FullScreenContentCallback fullScreenContentCallback) {
            state.callback = fullScreenContentCallback;
        }

        @Override
        public OnPaidEventListener getOnPaidEventListener() {
            return state.paidListener;
        }

        @Override
        public void setOnPaidEventListener(OnPaidEventListener onPaidEventListener) {
            state.paidListener = onPaidEventListener;
        }

        @Override
        public ResponseInfo getResponseInfo() {
            return state.responseInfo;
        }

        @Override
        public void show(Activity activity) {
            state.show(activity, null);
        }
    }
}
