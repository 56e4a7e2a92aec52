/*
 * States of one purchase attempt, published through BillingDataSource's buy-process flow.
 */
package com.xm.play.billing

/**
 * 购买流程的状态
 */
enum class SkuBuyProcess {
    SKU_BUY_INITIAL,
    SKU_BUY_START,
    SKU_BUY_SUCCESS,
    SKU_BUY_CANCEL,
    SKU_BUY_FAIL
}
