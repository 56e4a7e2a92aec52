/*
 * Receives the monthly price string from the sku price flow, shows it with a per-month suffix, and
 * refreshes the monthly per-week line from cached sku details.
 */
package com.talsano.shortcut.app.vip

import kotlinx.coroutines.flow.FlowCollector
import sku.SkuList
import com.magicwidget.themepack.iconchanger.allfree.R

class MonthPriceCollector(private val activity: VipActivity) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        with(activity) {
            binding.tvVipMonth.refreshPrice("$value/${getString(R.string.month)}")
            binding.tvVipMonthPerWeek.refreshPerWeek(SkuList.subs[1])
        }
    }
}
