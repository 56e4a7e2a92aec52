package adloader

import android.content.Context

/** A network's rewarded-ad cache: loads per unit, asks, shows once. */
interface AdLoader {
    fun loadAd(context: Context, slotUnitId: String, listener: RewardedAdListener?)
    fun hasCachedAd(slotUnitId: String): Boolean
    fun showAd(activity: Context, slotUnitId: String)
}
