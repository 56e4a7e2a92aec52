/*
 * Turns an AdMob paid event into the app's ad_revenue bundle for the interstitial's unit id; the
 * currency comes from the event itself and the revenue is converted from micros.
 */
package com.google.android.exoplayer2.analytics

import android.os.Bundle
import ads.AdCache
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.interstitial.InterstitialAd

/** Reports the revenue of a shown AdMob interstitial to the cache's event sink. */
class InterstitialPaidEventListener(
    private val unitId: String,
    private val ad: InterstitialAd,
    private val cache: AdCache
) : OnPaidEventListener {
    override fun onPaidEvent(value: AdValue) {
        val bundle = Bundle().apply {
            putString("AD_PLATFORM", "AdMob")
            putString("CURRENCY_CODE", value.currencyCode)
            // Micros to units: 1,500,000 micros gives 1.5.
            putDouble("REVENUE", value.valueMicros / 1_000_000.0)
            putString("UNIT_ID", unitId)
            // NETWORK_NAME is left out when the response info or adapter name is null.
            ad.responseInfo?.mediationAdapterClassName?.let { putString("NETWORK_NAME", it) }
            putString("AD_TYPE", "INTERSTITIAL")
        }
        cache.callback?.onAdEvent(unitId, "ad_revenue", bundle)
    }
}
