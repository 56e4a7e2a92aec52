/*
 * When invoked, opens the system location settings for the held activity; WidgetDetailDialog
 * passes it to its location-services prompt.
 */
package com.talsano.widget.dialog

import androidx.fragment.app.FragmentActivity
import com.talsano.shortcut.common.utils.SystemUtils

class StartLocationSettingsCallback(
    private val activity: FragmentActivity
) : () -> Unit {
    override operator fun invoke() {
        openLocationSettings()
    }

    private fun openLocationSettings() {
        SystemUtils.openLocationSettings(activity)
    }
}
