/*
 * Styles the daily-quote widget on an inflated View rather than through RemoteViews calls, with
 * fixed layouts from createRemoteViews and getAsyncLayoutId. updateWidgetAsync sets tvDailyQuote's
 * alignment, size, spacing, color and typeface from the WidgetInfo, then its text.
 */
package com.talsano.widget.widgethelper

import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.RemoteViews
import android.widget.TextView
import com.talsano.widget.manager.WidgetManager
import com.talsano.widget.model.WidgetInfo
import com.talsano.widget.model.WidgetSize
import com.magicwidget.themepack.iconchanger.allfree.R

class DailyQuoteHelper : BaseWidgetHelper() {

    override fun getAsyncLayoutId(widgetInfo: WidgetInfo, widgetSize: WidgetSize): Int {
        return R.layout.dq
    }

    override fun createRemoteViews(context: Context, widgetInfo: WidgetInfo, size: WidgetSize): RemoteViews {
        return RemoteViews(context.packageName, R.layout.w_a_c)
    }

    override fun onWidgetUpdate(context: Context?, widgetSize: WidgetSize, currentWidgetData: WidgetInfo?) {
    }

    override suspend fun updateWidgetAsync(context: Context, rvWrapper: RemoteViews, widgetInfo: WidgetInfo, widgetId: Int,
                                widgetSize: WidgetSize, rvView: View?, appWidgetManager: AppWidgetManager) {
        // Without an inflated view the method returns before styling anything.
        if (rvView == null) {
            return
        }
        val tvDailyQuote = rvView.findViewById<TextView>(R.id.tvDailyQuote)
        // Type 2 aligns to the end, type 3 fully centers, all others center only vertically.
        when (widgetInfo.getViewType()) {
            WidgetInfo.DAILY_QUOTE_TYPE_2 -> tvDailyQuote.gravity = Gravity.END or Gravity.CENTER_VERTICAL
            WidgetInfo.DAILY_QUOTE_TYPE_3 -> tvDailyQuote.gravity = Gravity.CENTER
            else -> tvDailyQuote.gravity = Gravity.CENTER_VERTICAL
        }
        // Each size maps to a base value of 12f, 15f or 22f that scaleByDensity converts.
        when (widgetSize) {
            WidgetSize.SMALL -> tvDailyQuote.textSize = WidgetManager.scaleByDensity(12f)
            WidgetSize.MEDIUM -> tvDailyQuote.textSize = WidgetManager.scaleByDensity(15f)
            WidgetSize.LARGE -> tvDailyQuote.textSize = WidgetManager.scaleByDensity(22f)
        }

        // Spacing changes only when a font is set: multiplier 1 for bebas, otherwise 0.8, so lines
        // sit at 80% of normal height.
        widgetInfo.font?.let { fontId ->
            val spacing = if (fontId == "bebas") {
                1f
            } else {
                0.8f
            }
            tvDailyQuote.setLineSpacing(0f, spacing)
        }

        try {
            tvDailyQuote.setTextColor(Color.parseColor(widgetInfo.textColor))
        } catch (e: Exception) {
            tvDailyQuote.setTextColor(Color.parseColor("#ffffff"))
        }

        // A typeface load failure is ignored, keeping the view's current typeface.
        try {
            tvDailyQuote.typeface = WidgetManager.loadTypeface(widgetInfo.font)
        } catch (_: Exception) {
        }

        val text = widgetInfo.dailyQuote
        tvDailyQuote.text = text
    }
}
