/*
 * Dismiss listener whose action depends on type: 0 clears the CustomIconsActivity's stored dialog
 * fragment, and any other value forwards the dialog to EditWidgetActivity. The activity must be of
 * the class that type implies, or the cast throws.
 */
package com.talsano.shortcut.app.icons.activity

import android.content.DialogInterface
import com.talsano.shortcut.common.base.BaseActivity
import com.talsano.widget.activity.EditWidgetActivity

class ActivityDismissHandler(
    private val activity: BaseActivity<*>,
    private val type: Int,
) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        when (type) {
            0 -> (activity as CustomIconsActivity).alertDialogFragment = null
            else -> EditWidgetActivity.onGalleryDialogDismiss(activity as EditWidgetActivity, dialog)
        }
    }
}
