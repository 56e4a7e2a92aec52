/*
 * Passes each emitted ThemeBean, possibly null, to setData and marks it as a load-more only when
 * its isLoadMore flag is true.
 */
package com.talsano.shortcut.app.wallpaper.activity

import com.talsano.shortcut.app.themes.model.ThemeBean
import kotlinx.coroutines.flow.FlowCollector

class ThemeBeanCollector(
    private val activity: PreviewActivity,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        val themeBean = value as ThemeBean?
        activity.setData(themeBean, themeBean?.isLoadMore == true)
    }
}
