package app.banner

/** A loaded banner of one network, wrapping the network's banner view. */
abstract class AdBanner<T>(val ad: T) {
    abstract fun destroy()
}
