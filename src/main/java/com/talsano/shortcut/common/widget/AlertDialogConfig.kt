package com.talsano.shortcut.common.widget

import android.content.Context
import android.app.Dialog
import androidx.fragment.app.DialogFragment
import java.lang.ref.WeakReference

/**
 * The dialog an AlertDialogFragment builds. It holds its fragment weakly, so that dismissing the
 * dialog directly (the OK button) also removes the fragment from its manager, even after the
 * host's state was saved.
 */
class AlertDialogConfig(context: Context, themeResId: Int) : Dialog(context, themeResId) {
    private var fragmentRef: WeakReference<DialogFragment>? = null

    fun setFragment(fragment: DialogFragment) {
        fragmentRef = WeakReference(fragment)
    }

    override fun dismiss() {
        val fragment = fragmentRef?.get()
        // Cleared first: the fragment dismisses this dialog again, which then closes the window.
        fragmentRef = null
        if (fragment != null && fragment.isAdded && fragment.dialog === this) {
            fragment.dismissAllowingStateLoss()
        } else {
            super.dismiss()
        }
    }
}
