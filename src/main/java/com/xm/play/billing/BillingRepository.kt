/*
 * Wraps a BillingDataSource so callers can register SKUs, start purchases and observe product
 * details and purchase state as flows, while lifecycle events trigger refreshes. Nearly every
 * method delegates to the data source's per-SKU flows, its detail map, its purchase list or its
 * shared purchase flows. Most logging is gated by Billing.config.isDebug. The data source is
 * handed to the billing client as its connection listener, so initBillingSdkClient comes first,
 * and addSkus and the resume handler query only once the client reports ready. Purchases run on
 * the data source's scope and report progress through the skuBuyProcess flow.
 */
package com.xm.play.billing

import android.app.Activity
import android.util.Log

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.launch

/**
 * 谷歌订单代理仓库
 */
class BillingRepository(
    private val billingDataSource: BillingDataSource,
    private val defaultScope: CoroutineScope
) : LifecycleEventObserver {

    companion object {
        private const val TAG = "Billing/Repository"
    }

    /**
     * 初始付费Sdk资源
     */
    internal fun initBillingSdkClient(): Boolean {
        // Returns false only when getting the client or calling startConnection throws. True means
        // the connection was requested, and its outcome reaches billingDataSource, which is passed
        // in as the listener.
        var isInitSuccess = true
        try {
            if (Billing.config.isDebug) Log.d("Billing/DataSource", "initBillingClient: begin")
            billingDataSource.billingClient().startConnection(billingDataSource)
        } catch (t: Throwable) {
            isInitSuccess = false
            if (Billing.config.isDebug) Log.d(TAG, "initBillingSdkClient: t = ${t.message}")
        }
        return isInitSuccess
    }

    /**
     * 添加一般订单商品
     * @param skus 商品列表
     * @param skuType 类型
     */
    fun addSkus(skus: List<String>, skuType: String) {
        // Set only when at least one SKU in the list was not registered yet, so repeated calls
        // with known SKUs trigger no query.
        var shouldQuery = false
        // Only INAPP and SUBS are accepted; any other type throws IllegalArgumentException before
        // any SKU is registered.
        when (skuType) {
            BillingClient.SkuType.INAPP -> {
                skus.forEach { sku ->
                    if (
                        !billingDataSource.inAppSkus.contains(sku)
                    ) {
                        billingDataSource.inAppSkus += sku
                        // Both lookups run for each newly registered SKU, and the flows they
                        // return are discarded.
                        billingDataSource.skuDetailsFlow(sku)
                        billingDataSource.skuStateFlow(sku)
                        // 清除过期事件
                        billingDataSource.skuCacheExpiry = -14400000L
                        shouldQuery = true // 当列表变化 shouldQuery = true 需要更新订单信息
                    }

                }
            }
            BillingClient.SkuType.SUBS -> {
                skus.forEach { sku ->
                    if (
                        !billingDataSource.subsSkus.contains(sku)
                    ) {
                        billingDataSource.subsSkus += sku
                        billingDataSource.skuDetailsFlow(sku)
                        billingDataSource.skuStateFlow(sku)
                        // 清除过期事件
                        billingDataSource.skuCacheExpiry = -14400000L
                        shouldQuery = true // 当列表变化 shouldQuery = true 需要更新订单信息
                    }

                }
            }
            else -> {
                throw IllegalArgumentException("type should be inapp or subs")
            }
        }
        if (!shouldQuery) {
            if (Billing.config.isDebug) Log.v("Billing/DataSource", "addSkus: $skus already known")
            return
        }
        // SKUs added while the client is not ready stay registered but are not queried here, so a
        // later refresh, such as the one on resume, is needed to load their details.
        if (!billingDataSource.billingClient().isReady) {// 还没完成初始化
            if (Billing.config.isDebug) Log.v("Billing/DataSource", "addSkus: ${billingDataSource.billingClient()} not ready")
            return
        }
        // refreshItems runs on the data source's own scope, so addSkus returns before the query
        // finishes.
        billingDataSource.scope.launch {
            billingDataSource.refreshItems()
        }
    }

    /**
     * 结果为当前人员能否购买该订单
     * @param sku 订单商品SKU
     */
    fun canPurchase(sku: String): Flow<Boolean> {
        val skuDetailsFlow = billingDataSource.skuDetailsFlow(sku)
        val skuStateFlow = billingDataSource.skuStateFlow(sku)
        // combine emits only after both flows have emitted once, and then on every change of
        // either. For example, loaded details with state Pending give true, while null details
        // give false whatever the state.
        return skuStateFlow.combine(skuDetailsFlow) { purchaseState, skuDetails ->
            return@combine (skuDetails != null) && (purchaseState != SkuState.Purchased)
        }
    }

    /**
     * 发起购买订单
     * @param activity 发起页面，BillingClientSdk支持
     * @param sku 订单商品SKU
     */
    fun buySku(activity: Activity, sku: String) {
        val upgradeSkusVarargs = emptyArray<String>()
        if (Billing.config.isDebug) Log.d(
            "Billing/DataSource",
            "launchBillingFlow: activity = $activity , sku = $sku , upgradeSkusVarargs = $upgradeSkusVarargs"
        )
        // Reads the cached value instead of subscribing, so a SKU that was never added, or whose
        // details are not loaded yet, fails at once with SKU_BUY_FAIL.
        val skuFlow = billingDataSource.skuDetailsMap[sku]
        val skuDetails = skuFlow?.value
        if (null == skuDetails) {
            if (Billing.config.isDebug) Log.d("Billing/DataSource", "launchBillingFlow: SkuDetails not found for: $sku")
            billingDataSource.setSkuBuyProcess(SkuBuyProcess.SKU_BUY_FAIL)
            return
        }
        if (Billing.config.isDebug) Log.d("Billing/DataSource", "launchBillingFlow: skuDetails = $skuDetails")
        // SKU_BUY_START is published before the coroutine is launched, so observers see the start
        // even though launchBillingFlow runs later on the data source's scope.
        billingDataSource.setSkuBuyProcess(SkuBuyProcess.SKU_BUY_START)
        val skuList: ArrayList<SkuDetails> = ArrayList()
        skuList.add(skuDetails)
        val billingFlowParams = BillingFlowParams
            .newBuilder()
            .setSkuDetails(skuDetails)
        billingDataSource.scope.launch {
            val upgradeSkusList = listOf(*upgradeSkusVarargs)
            if (upgradeSkusList.isEmpty()) {
                billingDataSource.launchBillingFlow(activity, billingFlowParams)
            } else {
                billingDataSource.billingClient().querySkuDetailsAsync(
                    SkuDetailsParams
                        .newBuilder()
                        .setType(BillingClient.SkuType.SUBS)
                        .setSkusList(upgradeSkusList)
                        .build()
                ) { billingResult, skuDetailsMutableList ->
                    if (
                        billingResult.responseCode == BillingClient.BillingResponseCode.OK &&
                        skuDetailsMutableList?.isNotEmpty() == true
                    ) {
                        billingDataSource.launchBillingFlow(activity, billingFlowParams)
                    } else {
                        if (Billing.config.isDebug) Log.i("Billing/DataSource", "Unable to retrieve SkuDetails for old subscription SKUs")
                        billingDataSource.setSkuBuyProcess(SkuBuyProcess.SKU_BUY_FAIL)
                    }
                }
            }
        }
    }

    /**
     * 是否有正在发起的订单流程
     */
    fun isBillingFlowInProcess(): Boolean {
        // Reads the current value once, so the result can change right after it is returned.
        return billingDataSource.billingFlowInProcess.value
    }

    /**
     * Custom getter, so each read returns the data source's flow at that moment.
     */
    val skuBuyProcessState: Flow<SkuBuyProcess> get() = billingDataSource.skuBuyProcessFlow

    /**
     *  Get documentation for the purchase.
     * */
    fun getSkuDescription(sku: String): Flow<String> {
        // mapNotNull drops null details, so this flow emits nothing until details for the SKU are
        // loaded. The price and title flows below behave the same way.
        return billingDataSource.skuDetailsFlow(sku).mapNotNull { it?.description }
    }

    /**
     *  Gets the details of the sku.
     * */
    fun getSkuDetails(sku: String): Flow<SkuDetails?> {
        return billingDataSource.skuDetailsFlow(sku)
    }

    /**
     *  Gets the details of the sku from the local stored value.
     * */
    fun getSkuDetailsForValue(sku: String): SkuDetails? {
        // Non-suspending snapshot that is null both when the SKU has no entry in the map and when
        // its details are not loaded yet.
        return billingDataSource.skuDetailsMap[sku]?.value
    }

    /**
     * Get the official localized price of the item.
     * */
    fun getSkuPrice(sku: String): Flow<String> {
        return billingDataSource.skuDetailsFlow(sku).mapNotNull { it?.price }
    }

    /**
     * Get the official localized title of the item
     * */
    fun getSkuTitle(sku: String): Flow<String> {
        return billingDataSource.skuDetailsFlow(sku).mapNotNull { it?.title }
    }

    /**
     * Returns whether this sku is purchased, based on the locally cached state.
     * To force an update use [refreshPurchases].
     *
     * See [BillingDataSource] for values returned.
     */
    fun isSkuPurchased(sku: String): Flow<Boolean> {
        // Only Purchased maps to true; Pending and every other state map to false.
        return billingDataSource.skuStateFlow(sku).map { it == SkuState.Purchased }
    }

    /**
     * This is useful for screens which show the state as pending.
     */
    fun isSkuPurchasedState(sku: String): Flow<Boolean> {
        // Unlike isSkuPurchased, a Pending state also maps to true.
        return billingDataSource.skuStateFlow(sku).map { it == SkuState.Purchased || it == SkuState.Pending }
    }

    /**
     * 获取是否有已经购买成功但还未消耗掉的订单商品。
     */
    fun newPurchases(): SharedFlow<List<String>> {
        // asSharedFlow gives a read-only view, so callers can collect from the data source's flow
        // but cannot emit into it; consumedPurchases works the same way.
        return billingDataSource.newPurchasesFlow.asSharedFlow()
    }

    /**
     * 获取均已经消耗的订单商品
     */
    fun consumedPurchases(): SharedFlow<List<String>> {
        return billingDataSource.consumedPurchasesFlow.asSharedFlow()
    }

    /**
     * Refresh all purchases from Google Play. This triggers querying purchases from Google Play
     * and can be triggered in the UI to ensure that the latest data is displayed.
     */
    suspend fun refreshPurchases(): Boolean = billingDataSource.refreshPurchases()

    /**
     * 获取包含该SKU的最新订单
     */
    fun getResultPurchase(sku: String): Purchase? {
        val purchases = billingDataSource.purchases
        // With more than one purchase, the copy is reversed so the last entry of purchases is
        // checked first. For example, if both A and B contain the SKU, [A, B] returns B. The loop
        // runs over a copy, not the data source's collection.
        val purchaseList = if (purchases.size > 1) purchases.toMutableList().reversed() else purchases.toList()
        // Returns the first purchase in that order whose skus include the SKU, or null when none
        // does, including when there are no purchases.
        for (purchase in purchaseList) {
            for (skuOfPurchase in purchase.skus) {
                if (sku == skuOfPurchase) {
                    return purchase
                }
            }
        }
        return null
    }

    /**
     * 自动消耗消耗类型的商品
     * @param skus 商品skus的id集合
     */
    fun addAutoConsumeSkus(skus: List<String>) {
        // Adds the SKUs to the data source's autoConsumeSkus collection, and the data source
        // decides how they are consumed.
        billingDataSource.autoConsumeSkus += skus
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (Billing.config.isDebug) Log.i(TAG, "onStateChanged: source = $source , event = $event")
        when (event) {
            Lifecycle.Event.ON_CREATE -> {
                if (Billing.config.isDebug) Log.d("Billing/DataSource", "onCreate: ")
                // Both creation and destruction reset purchase progress to SKU_BUY_INITIAL, which
                // clears any result left from an earlier purchase.
                billingDataSource.setSkuBuyProcess(SkuBuyProcess.SKU_BUY_INITIAL)
            }
            Lifecycle.Event.ON_START -> {
            }
            Lifecycle.Event.ON_RESUME -> {
                if (Billing.config.isDebug) Log.d("Billing/DataSource", "onResume: ")
                val newBillingFlowInProcess = billingDataSource.billingFlowInProcess
                // If a purchase flow is showing at resume, the refresh is skipped, and it is not
                // retried until the next resume.
                if (!newBillingFlowInProcess.value && billingDataSource.billingClient().isReady) {
                    // Client has been initialized and no billing flow is in process,
                    // so refresh the SKU details and purchases.
                    billingDataSource.scope.launch {
                        // Details are queried before purchases within one coroutine on the data
                        // source's scope, not the lifecycle owner's.
                        billingDataSource.queryProductDetailsAsync()
                        billingDataSource.refreshPurchases()
                    }
                }
            }
            Lifecycle.Event.ON_PAUSE -> {
            }
            Lifecycle.Event.ON_STOP -> {
                if (Billing.config.isDebug) Log.d("Billing/DataSource", "onStop: ")
            }
            Lifecycle.Event.ON_DESTROY -> {
                if (Billing.config.isDebug) Log.d("Billing/DataSource", "onDestroy: ")
                billingDataSource.setSkuBuyProcess(SkuBuyProcess.SKU_BUY_INITIAL)
            }
            else -> {}
        }
    }

}
