// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), an ad service not
// served here; ads come from standin.ads.AdStandIn (its test hook is documented there).
package com.google.android.gms.ads.mediation;

/** A mediation adapter that takes a network extras bundle (AdRequest.Builder.addNetworkExtrasBundle). */
public interface MediationExtrasReceiver {
}
