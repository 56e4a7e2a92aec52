package com.applovin.exoplayer2.a

import app.ads.admob.AdMobNativeProvider
import app.log.Logger
import com.google.android.gms.ads.nativead.NativeAd

/**
 * Receives a loaded AdMob native ad: sets its revenue listener (AdMobPaidEventListener, native kind) and caches it
 * under its unit id.
 */
class AdMobNativeLoadedListener(
    private val provider: AdMobNativeProvider,
    private val unitId: String,
    private val kind: Int
) : NativeAd.OnNativeAdLoadedListener {
    override fun onNativeAdLoaded(nativeAd: NativeAd) {
        nativeAd.setOnPaidEventListener(AdMobPaidEventListener(unitId, nativeAd, provider, kind))
        provider.adsBySlot.getOrPut(unitId) { ArrayList() }.add(nativeAd)
        Logger.log("admob put $unitId into cache ")
    }
}
