// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), an ad service not
// served here; ads come from standin.ads.AdStandIn (its test hook is documented there).
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;
import standin.ads.AdStandIn;
import standin.ads.Gma;

/** A loaded rewarded ad: shown once, full screen; the reward is granted when it closes. */
public abstract class RewardedAd {
    /**
     * Unlike the SDK class, this one has no server-side verification options, ad metadata or
     * immersive mode setter.
     */
    public RewardedAd() {}

    public static void load(Context context, String adUnitId, AdRequest adRequest, RewardedAdLoadCallback loadCallback) {
        Gma.checkLoad(context, adUnitId, adRequest, loadCallback);
        AdStandIn.load(adUnitId, "rewarded", new AdStandIn.LoadResult() {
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

    public abstract RewardItem getRewardItem();

    public abstract FullScreenContentCallback getFullScreenContentCallback();

    public abstract void setFullScreenContentCallback(FullScreenContentCallback fullScreenContentCallback);

    public abstract OnPaidEventListener getOnPaidEventListener();

    public abstract void setOnPaidEventListener(OnPaidEventListener onPaidEventListener);

    public abstract ResponseInfo getResponseInfo();

    public abstract void show(Activity activity, OnUserEarnedRewardListener onUserEarnedRewardListener);

    private static final class Loaded extends RewardedAd {
        private final Gma.FullScreenState state;

        Loaded(Gma.FullScreenState state) {
            this.state = state;
        }

        @Override
        public RewardItem getRewardItem() {
            return Gma.rewardItem(state.ad);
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
        public void show(Activity activity, OnUserEarnedRewardListener onUserEarnedRewardListener) {
            state.show(activity, onUserEarnedRewardListener);
        }
    }
}
