/*
 * Loads AppLovin native ads through a single shared MaxNativeAdLoader, queues each loaded MaxAd in
 * adsByUnitId under its unit id, and hands them out one at a time. loadAd builds the loader and a
 * NativeAdLoadListener that appends to the queue; takeAd removes the head as a CachedNativeAd;
 * render inflates a view from the config ids and fills it through the current loader. Moving to
 * another unit id first destroys the previous unit's queued ads and its loader.
 */
package ads.applovin.nativead

import android.content.Context
import android.view.ViewGroup
import app.log.Logger
import com.applovin.exoplayer2.a.MaxBannerNativeRevenueListener
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.nativeAds.MaxNativeAdListener
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder
import ads.loader.NativeAd2
import ads.loader.NativeAdConfig
import ads.loader.NativeAdManagerInterface
import ads.callback.AdCallbackHolder
import adlistener.AdListener2
import adevents.AdEventListener
import java.util.ArrayList
import java.util.concurrent.ConcurrentHashMap

class NativeAdManager: NativeAdManagerInterface {
    var loader : MaxNativeAdLoader? = null
    var listener: AdEventListener? = null
    val adsByUnitId = ConcurrentHashMap<String, ArrayList<MaxAd>>()
    override fun render(context: Context, admNativeAD: NativeAd2<*>, parent: ViewGroup, config: NativeAdConfig) {
        // Only NativeAdItem instances can be rendered; anything else returns quietly.
        if (admNativeAD !is NativeAdItem) {
            return
        }
        val builder = MaxNativeAdViewBinder.Builder(config.layoutId)
        builder.setTitleTextViewId(config.titleId)
        builder.setBodyTextViewId(config.descId)
        builder.setAdvertiserTextViewId(config.advertiserViewId)
        builder.setIconImageViewId(config.iconId)
        builder.setMediaContentViewGroupId(config.mediaViewId)
        builder.setCallToActionButtonId(config.buttonId)
        builder.setOptionsContentViewGroupId(0)



        val view = MaxNativeAdView(builder.build(), context)

        // Needs loadAd to have run first, otherwise loader is null and this throws.
        loader!!.render(view, admNativeAD.ad)

        // Clearing the container first leaves exactly one ad view in it.
        parent.removeAllViews()
        parent.addView(view)

    }

    /**
     * Also creates an empty list for an unseen unit id, so later lookups find one; true only when
     * at least one ad is queued.
     */
    override fun hasAd(slotUnitId: String): Boolean {
        if(adsByUnitId[slotUnitId]==null) {
            adsByUnitId[slotUnitId] = ArrayList()
        }
        val loaded = adsByUnitId[slotUnitId]!!.size > 0
        Logger.log("applovin contains $slotUnitId ? $loaded")
        return loaded
    }

    open inner class BaseNativeListener: MaxNativeAdListener() {

    }

    inner class NativeAdLoadListener(val unitId: String, listener: AdListener2?): BaseNativeListener() {
        /**
         * The callback holder combines the caller's listener with the manager's AdEventListener.
         */
        var delegate = NativeAdListener(unitId, AdCallbackHolder(unitId, listener, this@NativeAdManager.listener))


        override fun onNativeAdClicked(nativeAd: MaxAd) {
            delegate.onNativeAdClicked(nativeAd)
        }

        override fun onNativeAdLoadFailed(adUnitId: String, error: MaxError) {
            delegate.onNativeAdLoadFailed(adUnitId, error)
        }


        override fun onNativeAdLoaded(view: MaxNativeAdView?, nativeAd: MaxAd) {
            delegate.onNativeAdLoaded(view,nativeAd)
            if(adsByUnitId[unitId]==null) {
                adsByUnitId[unitId] = ArrayList()
            }

            // Example: two loads completing for "u1" leave two ads queued, and two takeAd calls
            // return them in load order.
            adsByUnitId[unitId]!!.add(nativeAd)
            Logger.log("applovin put $unitId into cache ")
        }
    }

    /**
     * First in, first out: the ad at index 0 is wrapped and removed from the queue.
     */
    override fun takeAd(slotUnitId: String): NativeAd2<*>? {
        if (hasAd(slotUnitId)) {
            adsByUnitId[slotUnitId]?.also {
                if(it.size>0) {
                    val list = it[0]
                    val cachedNativeAd = CachedNativeAd(list)

                    it.remove(list)

                    return cachedNativeAd
                }
            }

        }
        return null
    }

    /**
     * Wraps a queued MaxAd as a NativeAdItem so render and isNativeAd accept it.
     */
    class CachedNativeAd(ad: MaxAd): NativeAdItem(ad) {
        override fun prepareNativeAd() {
            val nativeAd = ad.nativeAd
        }
    }

    override fun loadAd(context: Context, slotUnitId: String, callback: AdListener2) {
        // A unit with an ad already queued reports loaded at once without a new request.
        if (!hasAd(slotUnitId)) {
            // a loader bound to another unit id is torn down before a new one is created
            if (loader != null && loader!!.adUnitId != slotUnitId) {
                // Example: loader on "a" with two queued ads and loadAd("b") destroys both through
                // the old loader, then the loader itself, leaving an empty list under "a".
                while (adsByUnitId.size > 0 && adsByUnitId[loader!!.adUnitId] != null && adsByUnitId[loader!!.adUnitId]!!.size>0) {
                    val list = adsByUnitId[loader!!.adUnitId]!!
                    val remove = list!!.removeAt(0)

                    loader!!.destroy(remove)
                }

                loader!!.destroy()
            }


            // A fresh loader is created for every call that finds nothing queued.
            loader = MaxNativeAdLoader(slotUnitId, context)
            loader!!.setRevenueListener(MaxBannerNativeRevenueListener(slotUnitId, this, 12))
            loader!!.setNativeAdListener(NativeAdLoadListener(slotUnitId, callback))
            loader!!.loadAd()
        } else {
            callback.onAdLoaded(slotUnitId)
        }
    }

    override fun isNativeAd(admNativeAD: NativeAd2<*>): Boolean = admNativeAD is NativeAdItem
}
