/*
 * Handles clicks on the widget detail dialog's action button. A click is dropped while the
 * dialog's progress bar is visible. Otherwise, after the category check passes, the widget is
 * routed by category: photo opens the editor at the pager's current page, weather needs location
 * permission before startLocation, and anything else is saved directly.
 */
package com.talsano.widget.dialog

import android.Manifest
import android.os.Build
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.talsano.shortcut.ShortCutApplication
import com.talsano.widget.activity.EditWidgetActivity
import com.talsano.widget.model.WidgetInfo
import com.magicwidget.themepack.iconchanger.allfree.R
import dialogs.DialogHelper
import com.talsano.shortcut.common.utils.PermissionHelper

class WidgetDetailClickListener(
    val dialog: WidgetDetailDialog,
    val activity: FragmentActivity,
    val widgetInfo: WidgetInfo,
    val source: String,
    val fragment: Fragment
) : View.OnClickListener {

    override fun onClick(v: View?) {
        var isGranted=false
        // A null progress bar counts as idle. A visible one means work is underway, so the click
        // is ignored.
        if (dialog.progressBar == null || dialog.progressBar?.visibility != View.VISIBLE) {
            if (!DialogHelper.checkCategory(activity,widgetInfo.category)){
                DialogHelper.onCategoryDenied(activity)
            }else{
                if ("photo" == widgetInfo.category) {
                    // The editor receives the pager's current page, or 0 when there is no pager.
                    val index = dialog.viewPager?.currentItem ?: 0
                    EditWidgetActivity.start(activity, widgetInfo, index, source)
                    dialog.dismiss()

                // weather widget
                } else if ("weather" == widgetInfo.category) {
                    isGranted = DialogHelper.hasLocationPermission(activity)
                    // Without permission, this click only asks for it, and startLocation is not
                    // reached on this click.
                    if (!isGranted) {
                        // Below Android 10, fine and coarse location are requested through
                        // PermissionHelper. On Q and later, a dialog with
                        // PermissionApprovedCallback is shown instead.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            val tip = activity.getString(R.string.weather_location_permissions)
                            PermissionHelper.requestPermissions(fragment, tip, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                        } else {
                            // The application-wide skipNextStart flag is set only on this path,
                            // before the permission dialog opens.
                            ShortCutApplication.holder.application.skipNextStart = true
                            val tip = activity.getString(R.string.weather_location_permissions_q)
                            DialogHelper.showPermissionDialog(activity, tip, PermissionApprovedCallback(fragment))
                        }
                    }
                    if (isGranted) {
                        dialog.startLocation(activity, widgetInfo, source)
                    }
                } else {
                    // Every other category, including unknown ones, goes straight to saveWidget.
                    dialog.saveWidget(activity, widgetInfo, source)
                }
            }
        }
    }
}
