/*
 * Shows a Compose help page with two tappable entries, each opening a guide screen and passing
 * along the caller's source tag. Callers go through launch, which logs the visit and puts the
 * source into the intent. onCreate reads the tag back, builds the entry list and hands it to
 * HelpPage, whose trailing callback finishes the activity.
 */
package com.talsano.shortcut.app.guide

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material.MaterialTheme
import com.talsano.shortcut.app.setting.Settings as Settings2
import com.talsano.shortcut.common.widget.StatusBarHelper
import com.talsano.shortcut.compose.ui.page.help.HelpPage
import com.magicwidget.themepack.iconchanger.allfree.R
import analytics.EventTracker

/**
 * Help screen with two entries: how to get app icons and how to get widgets.
 */
class HelpComposeActivity : ComponentActivity() {
    var source: String = "home_list"

    companion object {
        fun launch(activity: Activity, source: String) {
            EventTracker.logEvent("help", "show", source)
            val intent = Intent(activity, HelpComposeActivity::class.java).apply {
                putExtra("source", source)
            }
            activity.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        StatusBarHelper.applyStatusBar(this)
        super.onCreate(savedInstanceState)
        // A null intent or an intent without the extra falls back to "home_list", the same default
        // the field starts with.
        source = intent?.getStringExtra("source") ?: "home_list"

        val entries = listOf(
            Settings2(R.string.how_to_get_app_icons) {
                GuideIconActivity.start(this, source)
            },
            Settings2(R.string.how_to_get_widgets) {
                GuideWidgetActivity.start(this, source)
                // Only the widget entry logs a click event here; the icon entry logs nothing.
                EventTracker.logEvent("help_widget", "click")
            },
        )

        setContent {
            MaterialTheme { HelpPage(settings = entries) { finish() } }
        }
    }
}
