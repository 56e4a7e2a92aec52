// Stand-in for the Meta Audience Network mediation adapter of Google Mobile Ads
// (com.google.ads.mediation:facebook), an ad service not served here.
package com.google.ads.mediation.facebook;

import com.google.android.gms.ads.mediation.MediationExtrasReceiver;

/** The adapter class that keys Meta's network extras in an AdRequest; it serves no ads here. */
public class FacebookAdapter implements MediationExtrasReceiver {
    public FacebookAdapter() {}
}
