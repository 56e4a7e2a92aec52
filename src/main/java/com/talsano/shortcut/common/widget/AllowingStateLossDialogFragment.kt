/*
 * Shows the dialog only while the fragment manager has not yet saved its state, and ignores any
 * exception that show throws.
 */
package com.talsano.shortcut.common.widget

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

open class AllowingStateLossDialogFragment : DialogFragment() {
    fun showAllowingStateLoss(manager: FragmentManager, tag: String) {
        if (manager.isStateSaved) return
        try {
            show(manager, tag)
        } catch (_: Exception) {
        }
    }
}
