/*
 * Builds and binds the two gem-pack rows of the gems center list, and turns a row click into a
 * purchase request. getData makes a row model whose coin amount comes from remote config. convert
 * first shows a hard-coded fallback price, then replaces it with the billing price once
 * queryGemsPrice resumes. A click goes through onPurchaseClick to purchaseGems, which emits the
 * SKU id on proceedPurchaseFlow for a collector to act on. Type 0 is the first pack, and any other
 * type maps to the second.
 */
package viewmodel

import adapter.GemsCenterAdapter
import analytics.EventTracker
import android.view.View
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import sku.SkuList
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.talsano.shortcut.common.config.RemoteConfigRepository
import com.magicwidget.themepack.iconchanger.allfree.R
import com.xm.play.billing.Billing
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import model.GemsTaskModel
import kotlin.coroutines.resume

class GemsPurchaseViewModel : ViewModel() {

    companion object {
        // 远程配置键，对应购买任务奖励的金币数目
        private const val AB_TASK_BUY_FIRST = "task_buy_first"
        private const val AB_TASK_BUY_SECOND = "task_buy_second"

        /**
         * Type 0 reads the first key with fallback "1000", and every other type reads the second
         * key with fallback "3000"; toInt throws NumberFormatException on a non-numeric config
         * value.
         */
        fun getGemsAmount(type: Int): Int {
            val (key, default) = when (type) {
                0 -> AB_TASK_BUY_FIRST to "1000"
                else -> AB_TASK_BUY_SECOND to "3000"
            }

            return (RemoteConfigRepository.getString(key, default).toInt())
        }

        /** A gem pack row's click: asks for the pack's SKU to be bought. */
        fun onPurchaseClick(viewModel: GemsPurchaseViewModel, item: GemsTaskModel.GemsPurchaseItem, view: View) {
            viewModel.purchaseGems(item.type)
            // The event name is task_buy_first for type 0 and task_buy_second otherwise, matching
            // the remote config keys.
            EventTracker.logEvent("task_buy_${if (item.type == 0) "first" else "second"}", "click")
        }
    }

    /**
     * This flow has no replay and no buffer, so an id emitted while nothing collects is dropped,
     * and emit suspends until every current collector takes it.
     */
    private val _proceedPurchaseFlow = MutableSharedFlow<String>()

    val proceedPurchaseFlow = _proceedPurchaseFlow.asSharedFlow()

    fun convert(
        holder: BaseViewHolder,
        data: GemsTaskModel.GemsPurchaseItem,
        adapter: GemsCenterAdapter
    ) {
        holder.setText(R.id.tv_purchase_gems_content, data.gemsAmount.toString() + " coins")

        var defaultPrice = ""
        when (data.type) {
            0 -> {
                holder.setImageResource(
                    R.id.iv_purchase_gems_icon,
                    R.drawable.ic_gems_buy_first
                )
                defaultPrice = "$ 0.99"
            }

            else -> {
                holder.setImageResource(
                    R.id.iv_purchase_gems_icon,
                    R.drawable.ic_gems_buy_second
                )
                defaultPrice = "$ 1.99"
            }
        }

        // The fallback is set before the billing query so the row shows a price while the query
        // runs.
        holder.setText(R.id.tv_purchase_gems_price, defaultPrice)

        // Runs on the main dispatcher so setText touches the view from the UI thread.
        viewModelScope.launch(Dispatchers.Main) {
            val price = queryGemsPrice(data.type)
            holder.setText(R.id.tv_purchase_gems_price, price)
        }

        holder.itemView.setOnClickListener { onPurchaseClick(this, data, it) }
    }

    fun getData(type: Int): GemsTaskModel.GemsPurchaseItem {
        return GemsTaskModel.GemsPurchaseItem().also {
            it.type = type
            it.gemsAmount = getGemsAmount(type)
        }
    }

    private fun purchaseGems(skuIndex: Int) {
        viewModelScope.launch {
            // The row type doubles as the index into SkuList.inapp, so the list needs an entry for
            // each type in use.
            _proceedPurchaseFlow.emit(SkuList.inapp[skuIndex])
        }
    }

    /**
     * Turns the billing price flow into a single value: the first collected price resumes the
     * continuation, and later emissions are skipped through hasResumed. If the flow throws, catch
     * emits the same fallback that convert shows, so the caller still resumes.
     */
    private suspend fun queryGemsPrice(skuIndex: Int): String {
        val defaultPrice = when (skuIndex) {
            0 -> "$ 0.99"
            else -> "$ 1.99"
        }
        return suspendCancellableCoroutine {
            var hasResumed = false

            viewModelScope.launch {
                Billing.repository.getSkuPrice(SkuList.inapp[skuIndex])
                    .catch {
                        emit(defaultPrice)
                    }.collect { price ->
                        if (it.isActive && !hasResumed) {
                            it.resume(price)
                            hasResumed = true
                        }
                    }
            }
        }
    }
}
