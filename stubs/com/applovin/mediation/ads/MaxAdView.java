// Stand-in for the AppLovin MAX SDK (com.applovin:applovin-sdk), an ad service not served here;
// ads come from standin.ads.AdStandIn (its test hook is documented there).
package com.applovin.mediation.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import java.util.Locale;
import standin.ads.AdStandIn;
import standin.ads.Max;

/**
 * A MAX banner, leader or MREC. Once loaded it shows the ad's title; it reports the ad displayed
 * (with its revenue) once attached to a window, and a tap as clicked. It loads a new ad every 30
 * seconds until stopAutoRefresh().
 */
public class MaxAdView extends RelativeLayout {
    private static final long REFRESH_MILLIS = 30_000;

    private final String adUnitId;
    private final MaxAdFormat adFormat;
    private MaxAdViewAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private Max.LoadedAd ad;
    private boolean displayed;
    private boolean destroyed;
    private boolean autoRefresh = true;
    private final Runnable refresh = this::loadAd;

    public MaxAdView(String adUnitId, Context context) {
        this(adUnitId, context.getResources().getConfiguration().smallestScreenWidthDp >= 600 ? MaxAdFormat.LEADER : MaxAdFormat.BANNER, context);
    }

    public MaxAdView(String adUnitId, MaxAdFormat adFormat, Context context) {
        super(context);
        if (adUnitId == null) throw new IllegalArgumentException("No ad unit ID specified");
        this.adUnitId = adUnitId;
        this.adFormat = adFormat;
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        this.revenueListener = listener;
    }

    public void loadAd() {
        if (destroyed) return;
        AdStandIn.mainHandler().removeCallbacks(refresh);
        AdStandIn.load(adUnitId, adFormat.getLabel().toLowerCase(Locale.ROOT), new AdStandIn.LoadResult() {
            @Override
            public void loaded(AdStandIn.Ad loaded) {
                if (destroyed) return;
                ad = new Max.LoadedAd(loaded, adFormat, null);
                displayed = false;
                showAd(loaded);
                if (listener != null) listener.onAdLoaded(ad);
                recordDisplay();
                scheduleRefresh();
            }

            @Override
            public void failed() {
                if (destroyed) return;
                if (listener != null) listener.onAdLoadFailed(adUnitId, Max.noFill());
                scheduleRefresh();
            }
        });
    }

    public void stopAutoRefresh() {
        autoRefresh = false;
        AdStandIn.mainHandler().removeCallbacks(refresh);
    }

    public void destroy() {
        destroyed = true;
        ad = null;
        AdStandIn.mainHandler().removeCallbacks(refresh);
        removeAllViews();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        recordDisplay();
    }

    private void scheduleRefresh() {
        if (autoRefresh && !destroyed) AdStandIn.mainHandler().postDelayed(refresh, REFRESH_MILLIS);
    }

    /**
     * Unlike the AppLovin SDK, which renders the ad network's own creative, this stub only fills
     * the view with the ad's title as centred black text on light grey.
     */
    private void showAd(AdStandIn.Ad loaded) {
        removeAllViews();
        TextView title = new TextView(getContext());
        title.setText(loaded.title);
        title.setGravity(Gravity.CENTER);
        title.setBackgroundColor(Color.LTGRAY);
        title.setTextColor(Color.BLACK);
        title.setOnClickListener(v -> {
            if (ad != null && listener != null) listener.onAdClicked(ad);
        });
        addView(title, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void recordDisplay() {
        if (ad == null || displayed || destroyed || !isAttachedToWindow()) return;
        displayed = true;
        if (listener != null) listener.onAdDisplayed(ad);
        if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
    }
}
