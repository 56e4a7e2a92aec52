package ads.common

import android.content.Context
import adlistener.AdListener2

/** A network's full-screen ad cache for one format: load per unit, ask, show once. */
interface AdProvider {
    fun loadAd(context: Context, slotUnitId: String, listener: AdListener2?)
    fun isAdLoaded(slotUnitId: String): Boolean
    fun showAd(context: Context, slotUnitId: String)
}
