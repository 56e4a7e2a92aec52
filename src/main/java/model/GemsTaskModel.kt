package model

/**
 * The rows of the Gems Center list. GemsCenterAdapter routes each class to its own binder.
 */
class GemsTaskModel {

    /** A section title ("bonus", "get coins for free"). */
    class GemsTitleItem(val title: String)

    /** A gem pack sold through Play Billing: type 0 the first pack, 1 the second. */
    class GemsPurchaseItem {
        var type: Int = 0
        var gemsAmount: Int = 0
    }

    /** The daily gift: the gems it gives, and -1 while it can be claimed today. */
    class GemsDailyGiftItem {
        var gems: Int = 0
        var cooldownMillis: Long = -1L
    }

    /** The watch-video task: the gems the next rewarded ad gives. */
    class GemsWatchVideoItem(var count: Int = 0)

    /** The share task: today's remaining shares and the gems per share. */
    class GemsShareItem {
        var count: Int = 3
        var gemsAmount: Int = 0
    }
}
