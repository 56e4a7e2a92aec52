/*
 * Requests fine and coarse location from the wrapped fragment when invoked, with request code
 * 1111, which WidgetDetailDialog matches as PERMISSION_REQUEST_CODE.
 */
package com.talsano.widget.dialog

import android.Manifest
import androidx.fragment.app.Fragment

internal class PermissionApprovedCallback(
    private val fragment: Fragment
) : () -> Unit {
    override operator fun invoke() {
        requestLocationPermissions()
    }

    private fun requestLocationPermissions() {
        fragment.requestPermissions(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ), 1111
        )
    }
}
