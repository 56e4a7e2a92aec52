package com.xm.play.billing

import android.app.Activity
import android.app.Application
import android.os.SystemClock
import android.util.Log

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume

/**
 * 谷歌订单数据源
 *
 * Holds the BillingClient, the details and purchase state of every SKU the repository added, and
 * the state of the buy flow. A purchase counts as Purchased only when its signature verifies
 * against [publicKey] (see [BillingSecurity]); one that does not verify is never granted.
 */
class BillingDataSource(
    application: Application,
    val scope: CoroutineScope,
    private val publicKey: () -> String
) : BillingClientStateListener, PurchasesUpdatedListener {

    companion object {
        private const val TAG = "Billing/DataSource"

        /** SKU details are queried again only after this long (4 hours). */
        private const val SKU_CACHE_TIME = 14400000L

        private const val RECONNECT_START_MS = 1000L
        private const val RECONNECT_MAX_MS = 15 * 60 * 1000L
    }

    private val billingClient: BillingClient = BillingClient.newBuilder(application)
        .setListener(this)
        .enablePendingPurchases()
        .build()

    fun billingClient(): BillingClient = billingClient

    /** SKUs of type inapp / subs added through the repository, each once. */
    val inAppSkus: MutableList<String> = mutableListOf()
    val subsSkus: MutableList<String> = mutableListOf()

    /** In-app SKUs consumed as soon as their purchase verifies. */
    val autoConsumeSkus: MutableSet<String> = mutableSetOf()

    /**
     * Time (SystemClock.elapsedRealtime) of the last successful details query. Set to
     * -SKU_CACHE_TIME, the next query runs whatever the cache age.
     */
    var skuCacheExpiry: Long = -SKU_CACHE_TIME

    private val skuStateMap = ConcurrentHashMap<String, MutableStateFlow<SkuState>>()
    private val detailsMap = ConcurrentHashMap<String, MutableStateFlow<SkuDetails?>>()
    val skuDetailsMap: Map<String, StateFlow<SkuDetails?>> get() = detailsMap

    private val skuBuyProcess = MutableStateFlow(SkuBuyProcess.SKU_BUY_INITIAL)
    val skuBuyProcessFlow: Flow<SkuBuyProcess> = skuBuyProcess.asStateFlow()

    private val billingFlowInProcessState = MutableStateFlow(false)
    val billingFlowInProcess: StateFlow<Boolean> = billingFlowInProcessState.asStateFlow()

    /** SKUs of purchases that just completed and verified. */
    val newPurchasesFlow = MutableSharedFlow<List<String>>(extraBufferCapacity = 1)

    /** SKUs of purchases that were consumed. */
    val consumedPurchasesFlow = MutableSharedFlow<List<String>>(extraBufferCapacity = 1)

    /** Verified purchases seen in this process, the latest last (consumed ones stay listed). */
    @Volatile
    var purchases: List<Purchase> = emptyList()
        private set

    private var reconnectDelay = RECONNECT_START_MS

    private fun log(msg: String) {
        if (Billing.config.isDebug) Log.d(TAG, msg)
    }

    fun skuDetailsFlow(sku: String): Flow<SkuDetails?> = detailsState(sku).asStateFlow()

    fun skuStateFlow(sku: String): Flow<SkuState> = state(sku).asStateFlow()

    private fun detailsState(sku: String): MutableStateFlow<SkuDetails?> =
        detailsMap.getOrPut(sku) { MutableStateFlow(null) }

    private fun state(sku: String): MutableStateFlow<SkuState> =
        skuStateMap.getOrPut(sku) { MutableStateFlow(SkuState.Unpurchased) }

    fun setSkuBuyProcess(process: SkuBuyProcess) {
        skuBuyProcess.value = process
    }

    // ---- connection ----

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        log("onBillingSetupFinished: $billingResult")
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            reconnectDelay = RECONNECT_START_MS
            scope.launch { refreshItems() }
        } else {
            retryConnection()
        }
    }

    override fun onBillingServiceDisconnected() {
        log("onBillingServiceDisconnected")
        retryConnection()
    }

    /** Connects again after a delay that doubles on each try, up to 15 minutes. */
    private fun retryConnection() {
        val wait = reconnectDelay
        reconnectDelay = (reconnectDelay * 2).coerceAtMost(RECONNECT_MAX_MS)
        scope.launch {
            delay(wait)
            try {
                billingClient.startConnection(this@BillingDataSource)
            } catch (t: Throwable) {
                log("startConnection failed: ${t.message}")
            }
        }
    }

    // ---- details and purchases ----

    /** Queries the details of every known SKU, then the account's purchases. */
    suspend fun refreshItems() {
        queryProductDetailsAsync()
        refreshPurchases()
    }

    /** Queries SKU details unless the last successful query is younger than 4 hours. */
    suspend fun queryProductDetailsAsync() {
        if (SystemClock.elapsedRealtime() - skuCacheExpiry < SKU_CACHE_TIME) {
            log("queryProductDetailsAsync: details still fresh")
            return
        }
        var allOk = true
        for ((type, skus) in listOf(BillingClient.SkuType.INAPP to inAppSkus.toList(), BillingClient.SkuType.SUBS to subsSkus.toList())) {
            if (skus.isEmpty()) continue
            val params = SkuDetailsParams.newBuilder().setType(type).setSkusList(skus).build()
            val (result, list) = suspendCancellableCoroutine<Pair<BillingResult, List<SkuDetails>?>> { cont ->
                billingClient.querySkuDetailsAsync(params) { r, l -> if (cont.isActive) cont.resume(r to l) }
            }
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                list?.forEach { detailsState(it.sku).value = it }
            } else {
                allOk = false
                log("querySkuDetailsAsync($type) failed: $result")
            }
        }
        if (allOk) skuCacheExpiry = SystemClock.elapsedRealtime()
    }

    /** Reads the account's purchases of both types; true when both queries succeeded. */
    suspend fun refreshPurchases(): Boolean {
        var allOk = true
        for ((type, skus) in listOf(BillingClient.SkuType.INAPP to inAppSkus.toList(), BillingClient.SkuType.SUBS to subsSkus.toList())) {
            val (result, list) = suspendCancellableCoroutine<Pair<BillingResult, List<Purchase>>> { cont ->
                billingClient.queryPurchasesAsync(type) { r, l -> if (cont.isActive) cont.resume(r to l) }
            }
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                processPurchaseList(list, skus)
            } else {
                allOk = false
                log("queryPurchasesAsync($type) failed: $result")
            }
        }
        return allOk
    }

    private fun isSignatureValid(purchase: Purchase): Boolean = try {
        BillingSecurity.verifySignature(
            BillingSecurity.generatePublicKey(publicKey()), purchase.originalJson, purchase.signature
        )
    } catch (e: Exception) {
        // No usable key (the key is not set, or malformed): nothing verifies.
        log("isSignatureValid: ${e.message}")
        false
    }

    /**
     * Updates the state of each purchase's SKUs; SKUs of [skusToUpdate] that no purchase holds
     * become Unpurchased. Returns the verified purchased ones.
     */
    private fun processPurchaseList(list: List<Purchase>?, skusToUpdate: List<String>?): List<Purchase> {
        val held = HashSet<String>()
        val verified = ArrayList<Purchase>()
        list?.forEach { purchase ->
            held += purchase.skus
            when (purchase.purchaseState) {
                Purchase.PurchaseState.PENDING -> purchase.skus.forEach { state(it).value = SkuState.Pending }
                Purchase.PurchaseState.PURCHASED -> {
                    if (!isSignatureValid(purchase)) {
                        Log.e(TAG, "Invalid signature on purchase ${purchase.orderId}: not granted")
                        purchase.skus.forEach { state(it).value = SkuState.Unpurchased }
                        return@forEach
                    }
                    remember(purchase)
                    verified += purchase
                    purchase.skus.forEach { state(it).value = SkuState.Purchased }
                    if (purchase.skus.any { it in autoConsumeSkus }) {
                        scope.launch { consume(purchase) }
                    } else if (!purchase.isAcknowledged) {
                        acknowledge(purchase)
                    }
                }
                else -> purchase.skus.forEach { state(it).value = SkuState.Unpurchased }
            }
        }
        skusToUpdate?.forEach { if (it !in held) state(it).value = SkuState.Unpurchased }
        return verified
    }

    /** Adds the purchase to [purchases] (replacing an older copy with the same token) as the latest. */
    @Synchronized
    private fun remember(purchase: Purchase) {
        purchases = purchases.filter { it.purchaseToken != purchase.purchaseToken } + purchase
    }

    private fun acknowledge(purchase: Purchase) {
        val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
        billingClient.acknowledgePurchase(params) { result ->
            log("acknowledgePurchase ${purchase.skus}: $result")
        }
    }

    private suspend fun consume(purchase: Purchase) {
        val params = ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
        val result = suspendCancellableCoroutine<BillingResult> { cont ->
            billingClient.consumeAsync(params) { r, _ -> if (cont.isActive) cont.resume(r) }
        }
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            purchase.skus.forEach { state(it).value = SkuState.Unpurchased }
            consumedPurchasesFlow.emit(purchase.skus)
        } else {
            log("consumeAsync ${purchase.skus} failed: $result")
        }
    }

    // ---- buying ----

    /** Opens Play's purchase screen; a flow that can't start ends the buy process as failed. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams.Builder) {
        val result = try {
            billingClient.launchBillingFlow(activity, params.build())
        } catch (e: IllegalArgumentException) {
            log("launchBillingFlow: ${e.message}")
            null
        }
        if (result?.responseCode == BillingClient.BillingResponseCode.OK) {
            billingFlowInProcessState.value = true
        } else {
            log("launchBillingFlow failed: $result")
            setSkuBuyProcess(SkuBuyProcess.SKU_BUY_FAIL)
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        log("onPurchasesUpdated: $billingResult")
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                val verified = processPurchaseList(purchases, null)
                if (verified.isNotEmpty()) {
                    setSkuBuyProcess(SkuBuyProcess.SKU_BUY_SUCCESS)
                    val skus = verified.flatMap { it.skus }
                    scope.launch { newPurchasesFlow.emit(skus) }
                } else if (purchases?.any { it.purchaseState == Purchase.PurchaseState.PENDING } != true) {
                    setSkuBuyProcess(SkuBuyProcess.SKU_BUY_FAIL)
                }
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> setSkuBuyProcess(SkuBuyProcess.SKU_BUY_CANCEL)
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                // Already bought earlier: read the purchases again so the state shows it.
                setSkuBuyProcess(SkuBuyProcess.SKU_BUY_FAIL)
                scope.launch { refreshPurchases() }
            }
            else -> setSkuBuyProcess(SkuBuyProcess.SKU_BUY_FAIL)
        }
        billingFlowInProcessState.value = false
    }
}
