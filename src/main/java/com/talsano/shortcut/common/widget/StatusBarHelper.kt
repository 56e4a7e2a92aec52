/*
 * Gives an activity white system bars with dark icons through ImmersionBar, fitting content to the
 * system windows.
 */
package com.talsano.shortcut.common.widget

import android.app.Activity
import com.magicwidget.themepack.iconchanger.allfree.R
import com.gyf.immersionbar.ImmersionBar

object StatusBarHelper {
    @JvmStatic
    fun applyStatusBar(activity: Activity) {
        // Exceptions from setup are swallowed, leaving the bars unchanged.
        try {
            val builder = ImmersionBar.with(activity)
            builder.statusBarColor(R.color.white)
            builder.barColor(R.color.white)
            builder.navigationBarColor(R.color.white)
            builder.statusBarDarkFont(true, 0.2f)
            builder.navigationBarDarkIcon(true)
            builder.navigationBarWithKitkatEnable(true)
            builder.navigationBarEnable(true)
            builder.barParams.fitsLayoutOverlapEnable = true
            builder.fitsSystemWindows(true)
            // The earlier calls only configure the builder; init applies them, so it stays last.
            builder.init()
        } catch (e: Exception) {
        }
    }
}
