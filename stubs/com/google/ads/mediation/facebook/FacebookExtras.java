// Stand-in for the Meta Audience Network mediation adapter of Google Mobile Ads
// (com.google.ads.mediation:facebook), an ad service not served here.
package com.google.ads.mediation.facebook;

import android.os.Bundle;

/** Builds the network extras bundle for FacebookAdapter; no option is set here, so it is empty. */
public class FacebookExtras {
    public FacebookExtras() {}

    public Bundle build() {
        return new Bundle();
    }
}
