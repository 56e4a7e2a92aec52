/*
 * Turns an AdMob paid event for an app-open ad into an ad_revenue event and sends it to the
 * manager's config sink. The event carries the ad value, the unit id and the mediation adapter.
 */
package com.applovin.exoplayer2.a

import android.os.Bundle
import ads.appopen.AppOpenAdManager
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.appopen.AppOpenAd

/** Reports the revenue of a shown AdMob app-open ad to the manager's event sink. */
class AppOpenPaidEventListener(
    private val unitId: String,
    private val ad: AppOpenAd?,
    private val manager: AppOpenAdManager,
    private val kind: Int
) : OnPaidEventListener {
    override fun onPaidEvent(value: AdValue) {
        val bundle = Bundle().apply {
            putString("AD_PLATFORM", "AdMob")
            putString("CURRENCY_CODE", value.currencyCode)
            // valueMicros counts millionths of the currency, so 2_500_000 gives 2.5.
            putDouble("REVENUE", value.valueMicros / 1_000_000.0)
            putString("UNIT_ID", unitId)
            // This key is left out when the ad or its response info is null.
            ad?.responseInfo?.mediationAdapterClassName?.let { putString("NETWORK_NAME", it) }
            putString("AD_TYPE", "APP_OPEN")
        }
        manager.config?.onAdEvent(unitId, "ad_revenue", bundle)
    }
}
