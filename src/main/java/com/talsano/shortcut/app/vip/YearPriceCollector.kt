/*
 * Receives the yearly price string from the sku price flow, shows it with a per-year suffix, and
 * refreshes the yearly per-week line from cached sku details.
 */
package com.talsano.shortcut.app.vip

import kotlinx.coroutines.flow.FlowCollector
import sku.SkuList
import com.magicwidget.themepack.iconchanger.allfree.R

class YearPriceCollector(private val activity: VipActivity) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        with(activity) {
            binding.tvVipYear.refreshPrice("$value/${getString(R.string.year)}")
            binding.tvVipYearPerWeek.refreshPerWeek(SkuList.subs[2])
        }
    }
}
