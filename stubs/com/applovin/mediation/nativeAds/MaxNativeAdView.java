// Stand-in for the AppLovin MAX SDK (com.applovin:applovin-sdk), an ad service not served here;
// ads come from standin.ads.AdStandIn (its test hook is documented there).
package com.applovin.mediation.nativeAds;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import standin.ads.Max;

/**
 * The view of a MAX native ad: the binder's layout, or, when the binder names no layout resource,
 * a plain column with a view for each of the binder's ids. MaxNativeAdLoader.render fills it.
 */
public class MaxNativeAdView extends FrameLayout {
    private final MaxNativeAdViewBinder binder;
    private Runnable onDisplayed;
    private boolean displayed;

    public MaxNativeAdView(MaxNativeAdViewBinder binder, Context context) {
        super(context);
        this.binder = binder;
        if (isLayout(context, binder.layoutResourceId)) {
            LayoutInflater.from(context).inflate(binder.layoutResourceId, this, true);
        } else {
            addView(plainLayout(context));
        }
    }

    private static boolean isLayout(Context context, int id) {
        if (id == 0) return false;
        try {
            return "layout".equals(context.getResources().getResourceTypeName(id));
        } catch (Resources.NotFoundException e) {
            return false;
        }
    }

    private View plainLayout(Context context) {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        addWithId(column, new ImageView(context), binder.iconImageViewId);
        addWithId(column, new TextView(context), binder.titleTextViewId);
        if (binder.advertiserTextViewId != binder.titleTextViewId) addWithId(column, new TextView(context), binder.advertiserTextViewId);
        addWithId(column, new TextView(context), binder.bodyTextViewId);
        addWithId(column, new FrameLayout(context), binder.mediaContentViewGroupId);
        addWithId(column, new Button(context), binder.callToActionButtonId);
        return column;
    }

    private static void addWithId(ViewGroup parent, View child, int id) {
        if (id == 0 || parent.findViewById(id) != null) return;
        child.setId(id);
        parent.addView(child, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** Binds a loaded ad's assets; taps on them report onClick, the first attach reports onDisplayed. */
    void bind(Max.LoadedAd ad, Runnable onClick, Runnable onDisplayed) {
        // The binder's options view is never filled in this stub, whereas the real SDK puts the
        // ad's options view there.
        MaxNativeAd assets = ad.getNativeAd();
        setText(binder.titleTextViewId, assets.getTitle());
        setText(binder.bodyTextViewId, assets.getBody());
        if (binder.advertiserTextViewId != binder.titleTextViewId) setText(binder.advertiserTextViewId, assets.getAdvertiser());
        setText(binder.callToActionButtonId, assets.getCallToAction());
        // Every ad gets the platform's default app icon in this stub, where the real SDK shows the
        // ad's own icon image.
        View icon = find(binder.iconImageViewId);
        if (icon instanceof ImageView) ((ImageView) icon).setImageResource(android.R.drawable.sym_def_app_icon);
        // The media view gets only a flat colour picked from the ad's serial number, not the ad's
        // real image or video as in the real SDK.
        View media = find(binder.mediaContentViewGroupId);
        if (media instanceof ViewGroup) {
            ((ViewGroup) media).removeAllViews();
            ImageView image = new ImageView(getContext());
            float[] hsv = {(ad.ad.serial * 47) % 360, 0.35f, 0.9f};
            image.setImageDrawable(new ColorDrawable(Color.HSVToColor(hsv)));
            image.setContentDescription(assets.getTitle());
            ((ViewGroup) media).addView(image, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        View.OnClickListener click = v -> onClick.run();
        setOnClickListener(click);
        for (int id : new int[] {binder.titleTextViewId, binder.bodyTextViewId, binder.iconImageViewId,
                binder.mediaContentViewGroupId, binder.callToActionButtonId}) {
            View v = find(id);
            if (v != null) v.setOnClickListener(click);
        }
        this.onDisplayed = onDisplayed;
        displayed = false;
        recordDisplay();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        recordDisplay();
    }

    private void recordDisplay() {
        if (onDisplayed == null || displayed || !isAttachedToWindow()) return;
        displayed = true;
        onDisplayed.run();
    }

    private View find(int id) {
        return id == 0 ? null : findViewById(id);
    }

    private void setText(int id, String text) {
        View v = find(id);
        if (v instanceof TextView) ((TextView) v).setText(text);
    }
}
