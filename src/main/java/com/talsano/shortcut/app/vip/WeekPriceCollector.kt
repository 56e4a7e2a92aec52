/*
 * Receives the weekly price string from the sku price flow and shows it on the week plan with a
 * per-week suffix.
 */
package com.talsano.shortcut.app.vip

import kotlinx.coroutines.flow.FlowCollector
import com.magicwidget.themepack.iconchanger.allfree.R

class WeekPriceCollector(private val activity: VipActivity) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        with(activity) {
            binding.tvVipWeek.refreshPrice("$value/${getString(R.string.week)}")
        }
    }
}
