/*
 * Dismiss listener where type 0 forwards to CustomIconsActivity's permission-dialog handler and
 * any other type clears a ChangeIconFragment's dialog field; target must match that type.
 */
package com.talsano.shortcut.app.icons.activity

import android.content.DialogInterface
import com.talsano.shortcut.app.icons.fragment.ChangeIconFragment

class DialogDismissHandler(
    private val target: Any,
    private val type: Int,
) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        when (type) {
            0 -> CustomIconsActivity.onPermissionDialogDismiss(target as CustomIconsActivity, dialog)
            else -> (target as ChangeIconFragment).alertDialogFragment = null
        }
    }
}
