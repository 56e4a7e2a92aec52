package ad.slot

/** Knows whether the user is subscribed (and so sees no ads). */
interface SubscriptionAware {
    fun isSubscribed(): Boolean
}
