package ad.slot

import adloader.AppOpenLoader
import adloader.SlotLoader
import ads.interstitial.InterstitialLoader
import ads.loader.AdSlotLoader
import android.content.Context
import app.banner.BannerLoader
import provider.AdProviderImpl
import java.util.concurrent.atomic.AtomicInteger

/**
 * The mediation's state, one per process: the SDK built by AdManager, the slot cache both slot
 * lists fill, and the loaders over it.
 */
class AdConfig private constructor() {
    var sdk: AdSdk? = null
    var context: Context? = null
    val slotCache = SlotCache()
    var interstitialLoader: InterstitialLoader? = null
    var adSlotLoader: AdSlotLoader? = null
    var bannerLoader: BannerLoader? = null
    var rewardedLoader: SlotLoader? = null
    var appOpenLoader: AppOpenLoader? = null
    var adProvider: AdProviderImpl? = null

    companion object {
        /** Numbers the mediation's worker threads. */
        @JvmField
        val threadCounter = AtomicInteger(1)

        private val instance = AdConfig()

        @JvmStatic
        fun get(): AdConfig? = instance
    }
}
