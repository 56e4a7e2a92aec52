package ads.loader

/** A loaded native ad of one network, wrapping the network's ad object. */
abstract class NativeAd2<T>(val ad: T) {
    /** Called before the ad is rendered; nothing to do unless a network needs it. */
    open fun prepareNativeAd() {}

    abstract fun destroy()
}
