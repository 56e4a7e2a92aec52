/*
 * Full-screen Compose guide on setting an app icon. It is opened through start, which also logs a
 * help_icon click event with the caller's source. onCreate styles the system bars before calling
 * super, then shows the guide page, whose navigation action closes the activity.
 */
package com.talsano.shortcut.app.guide

import analytics.EventTracker
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material.MaterialTheme
import com.gyf.immersionbar.BarHide
import com.talsano.shortcut.compose.ui.page.help.GuideIconPage
import com.magicwidget.themepack.iconchanger.allfree.R
import com.gyf.immersionbar.ImmersionBar

/**
 * 指引图标
 * 如何正确的设置APP图标
 */
class GuideIconActivity : ComponentActivity() {

    companion object {
        fun start(activity: Activity, source: String) {
            activity.startActivity(Intent(activity, GuideIconActivity::class.java))
            // The event is logged after startActivity returns, and the source is not passed on to
            // the started activity.
            EventTracker.logEvent("help_icon", "click", source)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        fitsWindowsInsets()

        super.onCreate(savedInstanceState)

        setContent {
            MaterialTheme {
                GuideIconPage(navigationClick = { finish() })
            }
        }
    }

    private fun fitsWindowsInsets() {
        // Any exception from bar setup is swallowed, so the page still opens, with the default
        // bars.
        try {
            ImmersionBar.with(this).apply {
                statusBarColor(R.color.black)
                navigationBarColor(R.color.black)
                hideBar(BarHide.FLAG_HIDE_NAVIGATION_BAR)
                statusBarDarkFont(true, 0.2f)
                navigationBarDarkIcon(true)
                navigationBarWithKitkatEnable(true)
                navigationBarEnable(true)
                barParams.fitsLayoutOverlapEnable = true
                fitsSystemWindows(true)
                init()
            }
        } catch (ignored: Exception) {

        }
    }
}
