/*
 * Routes a view click to one of five static handlers picked by an integer type code. The target
 * and argument are cast to the types that handler expects. Codes 0 to 3 each pick one handler, and
 * every other value falls to the gems purchase handler.
 */
package com.talsano.shortcut.app.icons.adapter

import android.view.View
import android.widget.EditText
import com.talsano.shortcut.app.user.dialog.LoginDialogFragment
import com.talsano.shortcut.app.wallpaper.activity.WallpaperLibraryActivity
import com.talsano.shortcut.app.wallpaper.model.Wallpaper
import com.talsano.shortcut.common.base.BaseBindViewHolder
import com.talsano.shortcut.databinding.DialogUserLoginBinding
import com.talsano.widget.activity.EditWidgetActivity
import kotlin.jvm.internal.Ref
import viewmodel.GemsPurchaseViewModel
import model.GemsTaskModel

class DelegatingClickListener(
    val target: Any,
    val argument: Any,
    val type: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        // If the runtime classes of target or argument don't match what the type expects, the
        // click fails with a ClassCastException, not the constructor.
        when (type) {
            0 -> ChangeIconAdapter.onEditButtonClick(target as ChangeIconAdapter, argument as BaseBindViewHolder<*>, view)
            1 -> LoginDialogFragment.onToggleClick(target as Ref.BooleanRef, argument as DialogUserLoginBinding, view)
            2 -> WallpaperLibraryActivity.onSetAllClick(target as WallpaperLibraryActivity, argument as Wallpaper, view)
            3 -> EditWidgetActivity.onTextConfirmClick(target as EditWidgetActivity, argument as EditText, view)
            else -> GemsPurchaseViewModel.onPurchaseClick(target as GemsPurchaseViewModel, argument as GemsTaskModel.GemsPurchaseItem, view)
        }
    }
}
