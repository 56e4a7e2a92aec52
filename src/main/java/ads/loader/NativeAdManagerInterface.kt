package ads.loader

import android.content.Context
import android.view.ViewGroup
import adlistener.AdListener2

/** A network's native-ad cache: loads native ads per unit, hands one out, renders it. */
interface NativeAdManagerInterface {
    fun render(context: Context, admNativeAD: NativeAd2<*>, parent: ViewGroup, config: NativeAdConfig)
    fun hasAd(slotUnitId: String): Boolean
    fun takeAd(slotUnitId: String): NativeAd2<*>?
    fun loadAd(context: Context, slotUnitId: String, callback: AdListener2)
    fun isNativeAd(admNativeAD: NativeAd2<*>): Boolean
}
