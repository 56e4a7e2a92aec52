package app.banner

import android.content.Context
import android.view.ViewGroup
import adlistener.AdListener2
import com.synovik.mediation.banner.AdmBannerSize

/** A network's banner cache: loads banners per unit, hands out one loaded banner, shows it. */
interface BannerAdProvider {
    fun getBannerAd(slotUnitId: String): AdBanner<*>?
    fun ownsBanner(admBannerAD: AdBanner<*>): Boolean
    fun hasBannerAd(slotUnitId: String): Boolean
    fun showBannerAd(context: Context, banner: AdBanner<*>, group: ViewGroup)
    fun loadBannerAd(context: Context, slotUnitId: String, bannerSize: AdmBannerSize, listener: AdListener2)
}
