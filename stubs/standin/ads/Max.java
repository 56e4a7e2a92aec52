// Stand-in parts of the AppLovin MAX SDK (com.applovin:applovin-sdk) that its classes share: the
// loaded ad, errors, rewards and the load/show cycle of a full-screen ad. Not SDK API; the SDK's
// stand-in classes in com.applovin.mediation use it.
package standin.ads;

import android.content.Context;
import android.util.Log;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.nativeAds.MaxNativeAd;
import java.util.Locale;

/**
 * Wraps an AdStandIn.Ad as a MaxAd and drives a full-screen ad through load, one show and destroy:
 * load keeps the served ad unless destroy came first, show takes it so isReady turns false, and
 * AdStandIn's shown, clicked, rewarded and closed events go to the current listeners.
 */
public final class Max {
    /** MaxErrorCode.NO_FILL */
    public static final int NO_FILL = 204;

    private Max() {}

    public static MaxError noFill() {
        return new MaxError() {
            @Override
            public int getCode() {
                return NO_FILL;
            }

            @Override
            public String getMessage() {
                return "No Fill";
            }

            @Override
            public String toString() {
                return "MaxError{code=" + NO_FILL + ", message=\"No Fill\"}";
            }
        };
    }

    public static MaxReward reward(AdStandIn.Ad ad) {
        int amount = ad.rewardAmount;
        String label = ad.rewardType;
        return new MaxReward() {
            @Override
            public String getLabel() {
                return label;
            }

            @Override
            public int getAmount() {
                return amount;
            }

            @Override
            public String toString() {
                return "MaxReward{amount=" + amount + ", label=" + label + "}";
            }
        };
    }

    /** One loaded MAX ad. */
    public static final class LoadedAd implements MaxAd {
        public final AdStandIn.Ad ad;
        private final MaxAdFormat format;
        private final MaxNativeAd nativeAd;
        public volatile boolean destroyed;

        public LoadedAd(AdStandIn.Ad ad, MaxAdFormat format, MaxNativeAd nativeAd) {
            this.ad = ad;
            this.format = format;
            this.nativeAd = nativeAd;
        }

        @Override
        public MaxAdFormat getFormat() {
            return format;
        }

        @Override
        public String getNetworkName() {
            return ad.network == null ? "AppLovin" : ad.network;
        }

        @Override
        public double getRevenue() {
            return ad.revenueUsd();
        }

        @Override
        public MaxNativeAd getNativeAd() {
            return nativeAd;
        }

        @Override
        public String toString() {
            return "MaxAd{format=" + format.getLabel() + ", network=" + getNetworkName() + ", revenue=" + getRevenue() + "}";
        }
    }

    /** The load and show cycle of an interstitial, app-open or rewarded MAX ad. */
    public static final class FullScreenAd {
        private final String adUnitId;
        private final MaxAdFormat format;
        private volatile Context context;
        public volatile MaxAdListener listener;
        public volatile MaxAdRevenueListener revenueListener;
        private LoadedAd loaded;
        private boolean destroyed;

        public FullScreenAd(String adUnitId, MaxAdFormat format, Context context) {
            if (adUnitId == null) throw new IllegalArgumentException("No ad unit ID specified");
            if (context == null) throw new IllegalArgumentException("No context specified");
            this.adUnitId = adUnitId;
            this.format = format;
            this.context = context;
        }

        public String getAdUnitId() {
            return adUnitId;
        }

        public void setContext(Context context) {
            if (context != null) this.context = context;
        }

        public void load() {
            if (destroyed) return;
            AdStandIn.load(adUnitId, format.getLabel().toLowerCase(Locale.ROOT), new AdStandIn.LoadResult() {
                @Override
                public void loaded(AdStandIn.Ad ad) {
                    LoadedAd maxAd;
                    synchronized (FullScreenAd.this) {
                        if (destroyed) return;
                        maxAd = new LoadedAd(ad, format, null);
                        loaded = maxAd;
                    }
                    MaxAdListener l = listener;
                    if (l != null) l.onAdLoaded(maxAd);
                }

                @Override
                public void failed() {
                    MaxAdListener l = listener;
                    // Every load failure is reported as No Fill here, whereas the real SDK passes
                    // on the actual error.
                    if (!destroyed && l != null) l.onAdLoadFailed(adUnitId, noFill());
                }
            });
        }

        public synchronized boolean isReady() {
            return loaded != null && !destroyed;
        }

        public void show() {
            LoadedAd shown;
            synchronized (this) {
                shown = destroyed ? null : loaded;
                loaded = null;
            }
            if (shown == null) {
                Log.w(AdStandIn.TAG, "MAX " + format.getLabel() + " " + adUnitId + ": attempting to show an ad before it is ready");
                return;
            }
            boolean rewarded = format == MaxAdFormat.REWARDED;
            AdStandIn.showFullScreen(context, shown.ad, rewarded, new AdStandIn.FullScreen() {
                @Override
                public void shown() {
                    MaxAdListener l = listener;
                    if (l != null) l.onAdDisplayed(shown);
                    MaxAdRevenueListener r = revenueListener;
                    if (r != null) r.onAdRevenuePaid(shown);
                    if (l instanceof MaxRewardedAdListener) ((MaxRewardedAdListener) l).onRewardedVideoStarted(shown);
                }

                @Override
                public void clicked() {
                    MaxAdListener l = listener;
                    if (l != null) l.onAdClicked(shown);
                }

                @Override
                public void rewarded() {
                    MaxAdListener l = listener;
                    if (l instanceof MaxRewardedAdListener) {
                        ((MaxRewardedAdListener) l).onRewardedVideoCompleted(shown);
                        ((MaxRewardedAdListener) l).onUserRewarded(shown, reward(shown.ad));
                    }
                }

                @Override
                public void closed() {
                    MaxAdListener l = listener;
                    if (l != null) l.onAdHidden(shown);
                }
            });
        }

        public synchronized void destroy() {
            // Only drops the loaded ad and blocks later loads and shows; the real destroy also
            // releases the ad's resources.
            destroyed = true;
            loaded = null;
        }
    }
}
