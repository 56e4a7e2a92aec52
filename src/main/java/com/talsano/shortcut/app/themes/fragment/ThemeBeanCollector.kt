/*
 * Forwards each ThemeBean a flow emits, null included, to the given ThemeListFragment's setData.
 */
package com.talsano.shortcut.app.themes.fragment

import com.talsano.shortcut.app.themes.model.ThemeBean
import kotlinx.coroutines.flow.FlowCollector

class ThemeBeanCollector(private val fragment: ThemeListFragment) : FlowCollector<ThemeBean?> {
    override suspend fun emit(value: ThemeBean?) {
        fragment.setData(value)
    }
}
