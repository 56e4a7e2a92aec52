package ads.applovin.nativead

import ads.loader.NativeAd2
import com.applovin.mediation.MaxAd

/** A loaded MAX native ad; the shared loader that rendered it destroys it. */
open class NativeAdItem(ad: MaxAd) : NativeAd2<MaxAd>(ad) {
    override fun destroy() {}
}
