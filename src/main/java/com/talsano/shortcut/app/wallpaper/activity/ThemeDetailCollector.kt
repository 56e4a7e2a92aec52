/*
 * Opens the theme detail screen for the Theme in the first element of each emitted Pair, then
 * re-enables scrolling in the activity.
 */
package com.talsano.shortcut.app.wallpaper.activity

import com.talsano.shortcut.app.detail.ThemeDetailActivity
import com.talsano.shortcut.app.themes.model.Theme
import kotlinx.coroutines.flow.FlowCollector

class ThemeDetailCollector(
    private val activity: PreviewActivity,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        val pair = value as Pair<*, *>
        ThemeDetailActivity.launch(activity, pair.first as Theme)
        activity.canScroll(true)
    }
}
