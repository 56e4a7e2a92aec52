/*
 * Stores each emitted value, cast to a nullable ThemeBean, in the activity's themeBean field and
 * changes nothing else.
 */
package com.talsano.shortcut.app.wallpaper.activity

import com.talsano.shortcut.app.themes.model.ThemeBean
import kotlinx.coroutines.flow.FlowCollector

class ThemeBeanUpdateCollector(
    private val activity: PreviewActivity,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        activity.themeBean = value as ThemeBean?
    }
}
