/*
 * Serves as one click listener for many screens, with kind choosing which static handler receives
 * the click and target giving the object that handler needs. Seven kinds forward to a handler on
 * the class that target is cast to. Kind 4 runs inline on the upload dialog binding. Every other
 * value goes to EditWidgetActivity. If target is not the type its kind expects, the cast throws
 * ClassCastException on the first click.
 */
package com.talsano.shortcut.app.applist.viewmodel

import android.view.View
import android.widget.Toast
import com.talsano.shortcut.ShortCutApplication
import com.talsano.shortcut.app.icons.activity.CustomIconsActivity
import com.talsano.shortcut.app.icons.fragment.ChangeIconFragment
import com.talsano.shortcut.app.setting.MineFragment
import com.talsano.shortcut.app.setting.UploadDialogHolder
import com.talsano.shortcut.app.user.activity.LoginActivity
import com.talsano.shortcut.app.wallpaper.activity.WallpaperLibraryActivity
import com.talsano.shortcut.app.wallpaper.fragment.WallpaperFragment
import com.talsano.shortcut.common.activity.AddSuccessActivity
import com.talsano.shortcut.databinding.DialogUploadContentBinding
import com.talsano.widget.activity.EditWidgetActivity
import com.magicwidget.themepack.iconchanger.allfree.R
import analytics.EventTracker

class ViewClickDispatcher(
    val target: Any,
    val kind: Int,
) : View.OnClickListener {

    override fun onClick(v: View) {
        // The branches are checked by value, not by position, so their written order does not
        // matter. For example, kind 5 reaches LoginActivity.onCloseClick and kind 9 falls through
        // to EditWidgetActivity.onViewClick.
        when (kind) {
            0 -> AppListViewModel.dismissBottomSheet(target as AppListViewModel, v)
            1 -> CustomIconsActivity.onChooseAppClick(target as CustomIconsActivity, v)
            2 -> ChangeIconFragment.onCoinUnlockClick(target as ChangeIconFragment, v)
            3 -> MineFragment.onWidgetLibraryClick(target as MineFragment, v)
            8 -> AddSuccessActivity.onTiktokClick(target as AddSuccessActivity, v)
            7 -> WallpaperFragment.onSubscribeClick(target as WallpaperFragment, v)
            6 -> WallpaperLibraryActivity.onCloseClick(target as WallpaperLibraryActivity, v)
            5 -> LoginActivity.onCloseClick(target as LoginActivity, v)
            4 -> {
                val b = target as DialogUploadContentBinding
                // The upload button's selected state acts as its enabled flag. While it is
                // unselected, a click does nothing and logs no event.
                if (b.btnUpload.isSelected) {
                    EventTracker.logEvent("upload_button", "click")
                    // The agreement checkbox is also read through isSelected, not a checked state.
                    // Unselected, the user only sees the privacy-policy prompt and the dialog
                    // stays open.
                    if (!b.cb.isSelected) {
                        // Toast failures are swallowed, so a failed toast cannot block the logic
                        // that follows. On the success path, dismissal still happens.
                        try {
                            Toast.makeText(
                                ShortCutApplication.holder.application,
                                R.string.upload_privacy_policy_agree,
                                Toast.LENGTH_SHORT
                            ).show()
                        } catch (e: Exception) {
                        }
                    } else {
                        try {
                            Toast.makeText(
                                ShortCutApplication.holder.application,
                                R.string.upload_successfully,
                                Toast.LENGTH_SHORT
                            ).show()
                        } catch (e: Exception) {
                        }
                        // The dialog is reached through a nullable holder field, so if no dialog
                        // is stored there this line is a no-op. No upload call is made here;
                        // success ends with the toast and the dismissal.
                        UploadDialogHolder.dialog?.dismiss()
                    }
                }
            }
            else -> EditWidgetActivity.onViewClick(target as EditWidgetActivity, v)
        }
    }
}
