package com.talsano.shortcut.common.utils

import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.widget.TextView
import com.google.android.material.tabs.TabLayout

/**
 * Tabs drawn as plain text views: the selected one bold and dark, the others regular and grey.
 * setupTabs runs after setupWithViewPager (which rebuilds the tabs), updateTabs after each page
 * change. A textSize of 0 or less keeps the default sizes; decorate lets the caller style a tab
 * further (an icon, a gradient) from its position, text view and selection.
 */
object TabHelper {
    private const val SELECTED_SIZE_SP = 17f
    private const val NORMAL_SIZE_SP = 15f
    private val SELECTED_COLOR = Color.parseColor("#FF262626")
    private val NORMAL_COLOR = Color.parseColor("#FF8C8C8C")

    fun setupTabs(
        tabLayout: TabLayout,
        textSize: Float = -1f,
        decorate: ((position: Int, textView: TextView, selected: Boolean) -> Unit)? = null,
    ) {
        for (i in 0 until tabLayout.tabCount) {
            val tab = tabLayout.getTabAt(i) ?: continue
            val textView = TextView(tabLayout.context)
            textView.gravity = Gravity.CENTER
            textView.maxLines = 1
            textView.text = tab.text
            tab.customView = textView
        }
        updateTabs(tabLayout, textSize, decorate)
    }

    fun updateTabs(
        tabLayout: TabLayout,
        textSize: Float = -1f,
        decorate: ((position: Int, textView: TextView, selected: Boolean) -> Unit)? = null,
    ) {
        val selectedPosition = tabLayout.selectedTabPosition
        for (i in 0 until tabLayout.tabCount) {
            val textView = tabLayout.getTabAt(i)?.customView as? TextView ?: continue
            val selected = i == selectedPosition
            val size = if (textSize > 0) textSize else if (selected) SELECTED_SIZE_SP else NORMAL_SIZE_SP
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
            textView.setTextColor(if (selected) SELECTED_COLOR else NORMAL_COLOR)
            textView.typeface = if (selected) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            decorate?.invoke(i, textView, selected)
        }
    }
}
