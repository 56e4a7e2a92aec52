// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), an ad service not
// served here; ads come from standin.ads.AdStandIn (its test hook is documented there).
package com.google.android.gms.ads;

/** Events of a shown full-screen ad. Every method does nothing by default. */
public abstract class FullScreenContentCallback {
    public FullScreenContentCallback() {}

    public void onAdClicked() {}

    public void onAdDismissedFullScreenContent() {}

    public void onAdFailedToShowFullScreenContent(AdError adError) {}

    public void onAdImpression() {}

    public void onAdShowedFullScreenContent() {}
}
