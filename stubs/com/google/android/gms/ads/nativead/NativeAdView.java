// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), an ad service not
// served here; ads come from standin.ads.AdStandIn (its test hook is documented there).
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import standin.ads.Gma;

/**
 * The root of a native ad's layout. The app registers its asset views, then sets the ad: the asset
 * views report clicks, the media view gets the ad's image, and the impression (with its paid
 * event) is reported once the view is attached to a window.
 */
public final class NativeAdView extends FrameLayout {
    private View headlineView;
    private View bodyView;
    private View callToActionView;
    private View iconView;
    private MediaView mediaView;
    private NativeAd nativeAd;

    public NativeAdView(Context context) {
        super(context);
    }

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public View getHeadlineView() {
        return headlineView;
    }

    public void setHeadlineView(View view) {
        headlineView = view;
    }

    public View getBodyView() {
        return bodyView;
    }

    public void setBodyView(View view) {
        bodyView = view;
    }

    public View getCallToActionView() {
        return callToActionView;
    }

    public void setCallToActionView(View view) {
        callToActionView = view;
    }

    public View getIconView() {
        return iconView;
    }

    public void setIconView(View view) {
        iconView = view;
    }

    public MediaView getMediaView() {
        return mediaView;
    }

    public void setMediaView(MediaView view) {
        mediaView = view;
    }

    public void setNativeAd(NativeAd ad) {
        nativeAd = ad;
        View.OnClickListener click = ad instanceof Gma.LoadedNativeAd ? v -> ((Gma.LoadedNativeAd) ad).recordClick() : null;
        for (View asset : new View[] {headlineView, bodyView, callToActionView, iconView, mediaView}) {
            if (asset != null) asset.setOnClickListener(click);
        }
        if (mediaView != null && ad instanceof Gma.LoadedNativeAd) {
            mediaView.removeAllViews();
            ImageView image = new ImageView(getContext());
            image.setImageDrawable(new ColorDrawable(((Gma.LoadedNativeAd) ad).imageColor()));
            image.setContentDescription(ad.getHeadline());
            mediaView.addView(image, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        if (isAttachedToWindow()) recordImpression();
    }

    public void destroy() {
        nativeAd = null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        recordImpression();
    }

    private void recordImpression() {
        if (nativeAd instanceof Gma.LoadedNativeAd) ((Gma.LoadedNativeAd) nativeAd).recordImpression();
    }
}
