/*
 * Styles a clock-and-calendar widget whose three TextClock views show the week, month and time.
 * convert sets their typefaces and one shared color, then the root margins and text sizes for the
 * widget size.
 */
package app.widget.calendar

import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextClock
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.talsano.shortcut.common.utils.SystemUtils
import com.talsano.widget.manager.WidgetManager
import com.talsano.widget.model.WidgetInfo
import com.talsano.widget.model.WidgetSize
import com.magicwidget.themepack.iconchanger.allfree.R
import app.widget.WidgetItemProvider

class ClockCalendarWidget(
    override val widgetSize: WidgetSize,
    override val source: String
) : WidgetItemProvider<WidgetInfo>(
    itemViewType = WidgetInfo.CALENDAR_TYPE_3,
    layoutId = R.layout.icd_th,
    widgetSize = widgetSize,
    source
) {
    override val itemViewType: Int = WidgetInfo.CALENDAR_TYPE_3
    override val layoutId: Int = R.layout.icd_th

    override fun convert(helper: BaseViewHolder, item: WidgetInfo) {
        super.convert(helper, item)
        
        val containerLayout = helper.getView<LinearLayout>(R.id.widgetContainer)
        val weekText = helper.getView<TextClock>(R.id.tvWeek)
        val monthText = helper.getView<TextClock>(R.id.tvMonth)
        val timeText = helper.getView<TextClock>(R.id.tvTime)

        try {
            // A throw while loading any typeface is only printed and stops the remaining
            // setTypeface calls. For example, if the item font fails, week and month keep "bebas"
            // but the time keeps the layout's typeface.
            weekText.setTypeface(WidgetManager.loadTypeface("bebas"), Typeface.NORMAL)
            monthText.setTypeface(WidgetManager.loadTypeface("bebas"), Typeface.NORMAL)
            timeText.setTypeface(WidgetManager.loadTypeface(item.font), Typeface.BOLD)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // All three clocks get textColor, or the fallback color if parsing throws. No blank check
        // is made, so an empty string also reaches the fallback through the exception.
        try {
            val color = Color.parseColor(item.textColor)
            timeText.setTextColor(color)
            weekText.setTextColor(color)
            monthText.setTextColor(color)
        } catch (e: Exception) {
            val color = Color.parseColor("#ff59514a")
            timeText.setTextColor(color)
            weekText.setTextColor(color)
            monthText.setTextColor(color)
        }

        // Each branch casts the root's layout params to RelativeLayout.LayoutParams, so
        // widgetContainer must sit directly in a RelativeLayout.
        when (widgetSize) {
            WidgetSize.SMALL -> {
                val padding = SystemUtils.dpToPx(10)
                val widgetParams = containerLayout.layoutParams as RelativeLayout.LayoutParams
                widgetParams.setMargins(padding, padding, padding, padding)
                containerLayout.layoutParams = widgetParams
                timeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 36f)
                weekText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26f)
                monthText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
            }
            WidgetSize.MEDIUM -> {
                val paddingLeft = SystemUtils.dpToPx(30)
                val paddingUp = SystemUtils.dpToPx(5)
                val widgetParams = containerLayout.layoutParams as RelativeLayout.LayoutParams
                // Medium uses 30dp side margins and 5dp top and bottom margins, while small and
                // large use equal margins on all four sides.
                widgetParams.setMargins(paddingLeft, paddingUp, paddingLeft, paddingUp)
                containerLayout.layoutParams = widgetParams
                timeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 38f)
                weekText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 34f)
                monthText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22f)
            }
            WidgetSize.LARGE -> {
                val padding = SystemUtils.dpToPx(20)
                val widgetParams = containerLayout.layoutParams as RelativeLayout.LayoutParams
                widgetParams.setMargins(padding, padding, padding, padding)
                containerLayout.layoutParams = widgetParams
                timeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 66f)
                weekText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 48f)
                monthText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 34f)
            }
        }
    }
}
