package sku

/** The Play Billing product ids the app sells. */
object SkuList {
    /** VIP subscriptions: 0 week, 1 month, 2 year (VipActivity.INDEX_*). */
    val subs: List<String> = listOf("app_full_sub_weekly", "app_full_sub_monthly", "app_full_sub_yearly")

    /** Gem packs, consumed on purchase: 0 the first pack, 1 the second (GemsPurchaseViewModel.gemsPerSku). */
    val inapp: List<String> = listOf("app_gems_pack_first", "app_gems_pack_second")
}
