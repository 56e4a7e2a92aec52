package ads.loader

import androidx.annotation.LayoutRes

/**
 * How to render a native ad of one network ([network], the ad source "admob"/"applovin"): the
 * layout and the ids of its views (0 = the layout has no such view).
 */
class NativeAdConfig(builder: NativeAdConfigBuilder) {
    val layoutId: Int = builder.layoutId
    val network: String = builder.network ?: ""
    val titleId: Int = builder.titleId
    val descId: Int = builder.descId
    val iconId: Int = builder.iconId
    val buttonId: Int = builder.buttonId
    val mediaViewId: Int = builder.mediaViewId
    val advertiserViewId: Int = builder.advertiserViewId

    class NativeAdConfigBuilder(@LayoutRes val layoutId: Int) {
        var network: String? = null
        var titleId: Int = 0
        var descId: Int = 0
        var iconId: Int = 0
        var buttonId: Int = 0
        var mediaViewId: Int = 0
        var advertiserViewId: Int = 0

        fun build(): NativeAdConfig = NativeAdConfig(this)
    }
}
