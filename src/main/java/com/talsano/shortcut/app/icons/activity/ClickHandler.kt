/*
 * One View.OnClickListener serves several screens, with type choosing the branch and target and
 * extra cast to the types that branch expects. Types 0, 2, 3 and 4 and the fallback forward the
 * click to a static handler on the owning class, while type 1 handles it inline. If type and the
 * passed objects don't match, the cast throws ClassCastException when the view is clicked.
 */
package com.talsano.shortcut.app.icons.activity

import android.view.View
import com.talsano.shortcut.app.user.activity.LoginActivity
import com.talsano.shortcut.app.wallpaper.activity.WallpaperLibraryActivity
import com.talsano.shortcut.app.wallpaper.model.Wallpaper
import com.talsano.shortcut.common.dialog.AlertDialogFragment
import com.talsano.shortcut.common.widget.AlertDialogConfig
import com.talsano.shortcut.databinding.DialogCustomIconEditNameBinding
import com.talsano.shortcut.databinding.DialogUnlockBinding
import com.talsano.shortcut.databinding.DialogUploadContentBinding
import com.talsano.widget.dialog.UnlockDialogFragment
import kotlin.jvm.internal.Ref

class ClickHandler(
    private val target: Any,
    private val extra: Any,
    private val type: Int,
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (type) {
            0 -> CustomIconsActivity.onEditNameOkClick(
                target as DialogCustomIconEditNameBinding, extra as CustomIconsActivity, view,
            )

            // Type 1 flips a shared BooleanRef and mirrors it onto the checkbox: false becomes
            // true, so cb ends checked and selected, and a second click sets both back to false.
            1 -> (target as Ref.BooleanRef).let { flag ->
                val dialogBinding = extra as DialogUploadContentBinding
                flag.element = !flag.element
                dialogBinding.cb.isChecked = flag.element
                dialogBinding.cb.isSelected = flag.element
            }

            2 -> LoginActivity.onFacebookClick(target as Ref.BooleanRef, extra as LoginActivity, view)

            3 -> WallpaperLibraryActivity.onSetLockClick(
                target as WallpaperLibraryActivity, extra as Wallpaper, view,
            )

            4 -> AlertDialogFragment.handleOkClick(
                target as AlertDialogFragment, extra as AlertDialogConfig, view,
            )

            else -> UnlockDialogFragment.handleUnlockClick(
                target as DialogUnlockBinding, extra as UnlockDialogFragment, view,
            )
        }
    }
}
