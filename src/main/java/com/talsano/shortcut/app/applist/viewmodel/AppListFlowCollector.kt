/*
 * Hides the loading card and hands each emitted app list to the view model's current adapter,
 * skipping the list when that adapter is null.
 */
package com.talsano.shortcut.app.applist.viewmodel

import androidx.cardview.widget.CardView
import androidx.core.view.isVisible
import appinfo.AppInfo
import kotlinx.coroutines.flow.FlowCollector

class AppListFlowCollector(
    private val loadingView: CardView,
    private val viewModel: AppListViewModel
) : FlowCollector<List<AppInfo>> {
    override suspend fun emit(value: List<AppInfo>) {
        loadingView.isVisible = false
        viewModel.appListAdapter?.setList(value)
    }

}
