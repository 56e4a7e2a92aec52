package com.xm.play.billing

/**
 * 商品的购买状态
 *
 * Purchased is set only for a purchase whose signature verified against BillingConfig.publicKey.
 */
enum class SkuState {
    Unpurchased,
    Pending,
    Purchased
}
