/*
 * Passes each list value collected from a flow straight to WidgetsListFragment.setData for
 * display.
 */
package com.talsano.widget.fragment

import com.talsano.widget.model.WidgetsListBean
import kotlinx.coroutines.flow.FlowCollector

class WidgetsListCollector(private val fragment: WidgetsListFragment) :
    FlowCollector<WidgetsListBean?> {
    override suspend fun emit(value: WidgetsListBean?) {
        fragment.setData(value)
    }
}
