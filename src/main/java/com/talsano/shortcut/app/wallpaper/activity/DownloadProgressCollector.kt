/*
 * Casts each emitted value to a Pair and sends its second element, as a Double, to the adapter's
 * download-status update.
 */
package com.talsano.shortcut.app.wallpaper.activity

import kotlinx.coroutines.flow.FlowCollector

class DownloadProgressCollector(
    private val activity: PreviewActivity,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        val pair = value as Pair<*, *>
        activity.adapter.updateDownloadingStatus(activity, (pair.second as Number).toDouble(), activity.tvGetTheme)
    }
}
