// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), an ad service not
// served here; ads come from standin.ads.AdStandIn (its test hook is documented there).
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;
import standin.ads.AdStandIn;
import standin.ads.Gma;

/**
 * A banner. Once loaded it shows the ad's title at its AdSize; it reports the impression (and its
 * paid event) once it is attached to a window, and a tap as clicked, opened and closed.
 */
public final class AdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;
    private OnPaidEventListener onPaidEventListener;
    private ResponseInfo responseInfo;
    private AdStandIn.Ad ad;
    private boolean impressed;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdSize(AdSize adSize) {
        if (this.adSize != null) throw new IllegalStateException("The ad size can only be set once on AdView.");
        this.adSize = adSize;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        if (this.adUnitId != null) throw new IllegalStateException("The ad unit ID can only be set once on AdView.");
        this.adUnitId = adUnitId;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public OnPaidEventListener getOnPaidEventListener() {
        return onPaidEventListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener onPaidEventListener) {
        this.onPaidEventListener = onPaidEventListener;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void loadAd(AdRequest adRequest) {
        if (adSize == null || adUnitId == null) {
            throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
        }
        // The AdRequest passed in is never read here, so its network extras have no effect on the
        // banner served.
        AdStandIn.load(adUnitId, "banner", new AdStandIn.LoadResult() {
            @Override
            public void loaded(AdStandIn.Ad loaded) {
                if (destroyed) return;
                ad = loaded;
                responseInfo = Gma.responseInfo(loaded);
                impressed = false;
                showAd(loaded);
                if (adListener != null) adListener.onAdLoaded();
                recordImpression();
            }

            @Override
            public void failed() {
                if (!destroyed && adListener != null) adListener.onAdFailedToLoad(Gma.noFill());
            }
        });
    }

    public void destroy() {
        destroyed = true;
        ad = null;
        removeAllViews();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        recordImpression();
    }

    /**
     * Draws only the ad's title in a light grey box of the AdSize's pixel size; the SDK renders
     * the served creative instead.
     */
    private void showAd(AdStandIn.Ad loaded) {
        removeAllViews();
        TextView title = new TextView(getContext());
        title.setText(loaded.title);
        title.setGravity(Gravity.CENTER);
        title.setBackgroundColor(Color.LTGRAY);
        title.setTextColor(Color.BLACK);
        title.setOnClickListener(v -> click());
        addView(title, new LayoutParams(adSize.getWidthInPixels(getContext()), adSize.getHeightInPixels(getContext()), Gravity.CENTER));
    }

    private void recordImpression() {
        if (ad == null || impressed || destroyed || !isAttachedToWindow()) return;
        impressed = true;
        if (adListener != null) adListener.onAdImpression();
        if (onPaidEventListener != null) onPaidEventListener.onPaidEvent(Gma.adValue(ad));
    }

    /**
     * A tap reports clicked and opened at once and closed on the next post, without leaving the
     * app; the SDK opens the ad's landing page and reports closed only when the user comes back.
     */
    private void click() {
        if (ad == null || destroyed) return;
        if (adListener != null) {
            adListener.onAdClicked();
            adListener.onAdOpened();
        }
        AdStandIn.post(() -> {
            if (adListener != null && !destroyed) adListener.onAdClosed();
        });
    }
}
