// Stand-in parts of the Google Mobile Ads SDK (com.google.android.gms:play-services-ads) that its
// classes share: load errors, response info, paid values, the state of a full-screen ad and the
// loaded native ad. Not SDK API; the SDK's stand-in classes in com.google.android.gms.ads use it.
package standin.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.rewarded.RewardItem;
import java.util.Locale;

/**
 * Builds, from an AdStandIn.Ad, the SDK objects handed to the app: a no-fill load error, response
 * info naming an adapter class, a precise USD paid value, a reward item, and the state of one
 * full-screen or native ad, whose callbacks fire as AdStandIn shows, clicks, rewards and closes
 * it.
 */
public final class Gma {
    public static final String DOMAIN = "com.google.android.gms.ads";

    private Gma() {}

    public static void checkLoad(Context context, String adUnitId, AdRequest request, Object callback) {
        if (context == null) throw new IllegalArgumentException("Context cannot be null.");
        if (adUnitId == null) throw new IllegalArgumentException("AdUnitId cannot be null.");
        if (request == null) throw new IllegalArgumentException("AdRequest cannot be null.");
        if (callback == null) throw new IllegalArgumentException("LoadCallback cannot be null.");
    }

    public static LoadAdError noFill() {
        return new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.", DOMAIN, null, null);
    }

    /** The adapter class of the network that served the ad: AdMob's own, or a mediated one's. */
    public static ResponseInfo responseInfo(AdStandIn.Ad ad) {
        String adapter = ad.network == null
                ? "com.google.ads.mediation.admob.AdMobAdapter"
                : "com.google.ads.mediation." + ad.network.toLowerCase(Locale.ROOT) + "." + ad.network + "Adapter";
        return new ResponseInfo("standin-" + ad.serial, adapter);
    }

    public static AdValue adValue(AdStandIn.Ad ad) {
        return AdValue.newInstance(AdValue.PrecisionType.PRECISE, "USD", ad.revenueMicros);
    }

    public static RewardItem rewardItem(AdStandIn.Ad ad) {
        int amount = ad.rewardAmount;
        String type = ad.rewardType;
        return new RewardItem() {
            @Override
            public int getAmount() {
                return amount;
            }

            @Override
            public String getType() {
                return type;
            }
        };
    }

    /** One loaded interstitial, app-open or rewarded ad: its listeners, and whether it was shown. */
    public static final class FullScreenState {
        public final AdStandIn.Ad ad;
        public final ResponseInfo responseInfo;
        public volatile FullScreenContentCallback callback;
        public volatile OnPaidEventListener paidListener;
        private boolean used;

        public FullScreenState(AdStandIn.Ad ad) {
            this.ad = ad;
            this.responseInfo = responseInfo(ad);
        }

        /** rewardListener non-null: a rewarded ad, granting its reward when it closes. */
        public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
            synchronized (this) {
                if (used) {
                    AdStandIn.post(() -> {
                        FullScreenContentCallback cb = callback;
                        if (cb != null) cb.onAdFailedToShowFullScreenContent(new AdError(1, "The ad has already been shown.", DOMAIN));
                    });
                    return;
                }
                used = true;
            }
            AdStandIn.showFullScreen(activity, ad, rewardListener != null, new AdStandIn.FullScreen() {
                @Override
                public void shown() {
                    FullScreenContentCallback cb = callback;
                    if (cb != null) {
                        cb.onAdShowedFullScreenContent();
                        cb.onAdImpression();
                    }
                    OnPaidEventListener paid = paidListener;
                    if (paid != null) paid.onPaidEvent(adValue(ad));
                }

                @Override
                public void clicked() {
                    FullScreenContentCallback cb = callback;
                    if (cb != null) cb.onAdClicked();
                }

                @Override
                public void rewarded() {
                    if (rewardListener != null) rewardListener.onUserEarnedReward(rewardItem(ad));
                }

                @Override
                public void closed() {
                    FullScreenContentCallback cb = callback;
                    if (cb != null) cb.onAdDismissedFullScreenContent();
                }
            });
        }
    }

    /** A native ad as AdLoader hands it out; NativeAdView reports its impression and clicks. */
    public static final class LoadedNativeAd extends NativeAd {
        private final AdStandIn.Ad ad;
        private final AdListener listener;
        private final ResponseInfo responseInfo;
        private final Image icon;
        private volatile OnPaidEventListener paidListener;
        private boolean impressed;
        private boolean destroyed;

        public LoadedNativeAd(Context context, AdStandIn.Ad ad, AdListener listener) {
            this.ad = ad;
            this.listener = listener;
            this.responseInfo = responseInfo(ad);
            int iconId = android.R.drawable.sym_def_app_icon;
            Drawable drawable = context.getResources().getDrawable(iconId, context.getTheme());
            Uri uri = Uri.parse("android.resource://android/" + iconId);
            // Every native ad gets the platform's default app icon at scale 1.0, unlike the real
            // SDK, whose icon is the advertiser's own image and may be null.
            this.icon = new Image() {
                @Override
                public Drawable getDrawable() {
                    return drawable;
                }

                @Override
                public Uri getUri() {
                    return uri;
                }

                @Override
                public double getScale() {
                    return 1.0;
                }
            };
        }

        @Override
        public String getHeadline() {
            return ad.title;
        }

        @Override
        public String getBody() {
            return ad.body;
        }

        @Override
        public String getCallToAction() {
            return ad.callToAction;
        }

        @Override
        public Image getIcon() {
            return icon;
        }

        @Override
        public ResponseInfo getResponseInfo() {
            return responseInfo;
        }

        @Override
        public void setOnPaidEventListener(OnPaidEventListener listener) {
            this.paidListener = listener;
        }

        @Override
        public void destroy() {
            // Only sets a flag that silences later impression and click reports; the real destroy
            // also frees the ad's resources.
            destroyed = true;
        }

        /** A colour of its own for the ad's main image. */
        public int imageColor() {
            float[] hsv = {(ad.serial * 47) % 360, 0.35f, 0.9f};
            return Color.HSVToColor(hsv);
        }

        public void recordImpression() {
            if (impressed || destroyed) return;
            impressed = true;
            if (listener != null) listener.onAdImpression();
            OnPaidEventListener paid = paidListener;
            if (paid != null) paid.onPaidEvent(adValue(ad));
        }

        public void recordClick() {
            if (destroyed || listener == null) return;
            listener.onAdClicked();
            listener.onAdOpened();
            // onAdClosed is posted right after the click, whereas the real SDK reports it only
            // when the user comes back to the app.
            AdStandIn.post(() -> {
                if (!destroyed) listener.onAdClosed();
            });
        }
    }
}
