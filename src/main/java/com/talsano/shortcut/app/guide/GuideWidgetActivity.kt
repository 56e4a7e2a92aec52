/*
 * Compose guide on adding a widget to the home screen, which can also show a rating dialog. start
 * passes an optional source extra. onCreate reads it to choose how many guide items the page gets,
 * and for one source it bumps a saved counter. It then builds the page with actions that close the
 * activity or jump to the launcher.
 */
package com.talsano.shortcut.app.guide

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.talsano.shortcut.common.utils.PrefsUtils
import com.talsano.shortcut.common.widget.StatusBarHelper
import com.talsano.shortcut.compose.ui.page.help.GuideWidgetPage
import com.talsano.shortcut.compose.ui.widgets.RateDialog
import app.shortcut.RateGuideChecker

/**
 * 小部件指引
 * 如何正确的将小组件添加到桌面
 */
class GuideWidgetActivity : ComponentActivity() {

    companion object {
        private const val EXTRA_SOURCE = "source"

        fun start(activity: Activity, source: String?) {
            val flag = Intent(activity, GuideWidgetActivity::class.java)
            if (source != null) {
                flag.putExtra(EXTRA_SOURCE, source)
            }
            activity.startActivity(flag)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        StatusBarHelper.applyStatusBar(this)

        super.onCreate(savedInstanceState)

        val intent = this.intent
        val source = intent?.getStringExtra(EXTRA_SOURCE)
        // 指定位置
        var position = 2
        // 保存成功，跳过来的
        if ("widget_detail" == source) {
            // Example: source widget_detail gives itemCount 1 and raises widget_save_success by
            // one on each such launch, for instance from 0 to 1. Any other or missing source keeps
            // 2.
            position = 1
            val saveSuccess = PrefsUtils.getInt("widget_save_success", 0)
            PrefsUtils.putInt("widget_save_success", saveSuccess + 1)
        }

        setContent {
            val showRateDialog = remember { mutableStateOf(false) }
            // Checked on every composition of this content. When it passes, the dialog state is
            // set and show_rate_guide is saved as true.
            if (RateGuideChecker.shouldShowRateGuide(false)) {
                showRateDialog.value = true
                PrefsUtils.putBoolean("show_rate_guide", true)
            }
            MaterialTheme {
                GuideWidgetPage(
                    navigationClick = { finish() },
                    gotoDesktop = ::toDesktop,
                    itemCount = position
                )
                RateDialog(showDialog = showRateDialog)
            }
        }
    }

    private fun toDesktop() {
        val intent = Intent(Intent.ACTION_MAIN)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.addCategory(Intent.CATEGORY_HOME)
        startActivity(intent)
    }
}
