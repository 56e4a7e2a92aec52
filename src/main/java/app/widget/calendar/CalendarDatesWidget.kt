/*
 * Fills a calendar widget view with today's weekday, a "Month date" heading and a grid of the
 * current month's days, built fresh at each bind. convert lets the base provider bind first. It
 * then reads today's fields from one Calendar and styles the two labels from the item's font and
 * textColor. Next it sets the root margins and text sizes for the widget size. That same Calendar
 * is then rewound to the Sunday on or before the 1st and advanced one day per cell through up to
 * six weekly rows, so the reads must happen before the rewind.
 */
package app.widget.calendar

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.format.DateFormat
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.talsano.shortcut.common.utils.SystemUtils
import com.talsano.widget.manager.WidgetManager
import com.talsano.widget.model.WidgetInfo
import com.talsano.widget.model.WidgetSize
import com.magicwidget.themepack.iconchanger.allfree.R
import java.util.Calendar
import app.widget.WidgetItemProvider

class CalendarDatesWidget(
    override val widgetSize: WidgetSize,
    override val source: String
) : WidgetItemProvider<WidgetInfo>(
    itemViewType = WidgetInfo.CALENDAR_TYPE_1,
    layoutId = R.layout.icd_o,
    widgetSize = widgetSize,
    source
) {
    override val itemViewType: Int = WidgetInfo.CALENDAR_TYPE_1
    override val layoutId: Int = R.layout.icd_o

    override fun convert(helper: BaseViewHolder, item: WidgetInfo) {
        super.convert(helper, item)
        
        // One Calendar, in the device's default time zone and locale, supplies today's fields and
        // later becomes the cursor that walks the grid, so every read of today must come before
        // the rewind below.
        val calendar = Calendar.getInstance()
        val currentMonth = calendar.get(Calendar.MONTH)
        val currentDate = calendar.get(Calendar.DATE)
        val currentDay = calendar.get(Calendar.DAY_OF_WEEK)
        val currentWeek = calendar.get(Calendar.WEEK_OF_MONTH)
        
        val containerLayout = helper.getView<LinearLayout>(R.id.ll_root)
        val dayOfWeekText = helper.getView<TextView>(R.id.week_label)
        val monthText = helper.getView<TextView>(R.id.month_label)
        
        // The weekday table is indexed directly by DAY_OF_WEEK, which runs from 1 for Sunday to 7
        // for Saturday, so the table needs an entry at index 7.
        dayOfWeekText.text = WidgetManager.weekdayNames[currentDay]
        // The full month name comes from the locale, followed by the day number, giving for
        // example "March 5" on the fifth of March.
        monthText.text = "${DateFormat.format("MMMM", calendar)} $currentDate"
        
        // If loading the typeface or parsing textColor throws, both labels drop to the fallback
        // color. A blank font picks "dm" and a blank color picks the fallback string before any
        // parsing is tried.
        try {
            val font = item.font
            dayOfWeekText.setTypeface(if (font.isNullOrBlank()) WidgetManager.loadTypeface("dm") else WidgetManager.loadTypeface(item.font), Typeface.ITALIC)
            dayOfWeekText.setTextColor(Color.parseColor(if (item.textColor.isNullOrBlank()) "#ff59514a" else item.textColor))
            monthText.setTextColor(Color.parseColor(if (item.textColor.isNullOrBlank()) "#ff59514a" else item.textColor))
        } catch (e: Exception) {
            e.printStackTrace()
            dayOfWeekText.setTextColor(Color.parseColor("#ff59514a"))
            monthText.setTextColor(Color.parseColor("#ff59514a"))
        }

        // Each branch casts the root's layout params to RelativeLayout.LayoutParams, so ll_root
        // must sit directly in a RelativeLayout or the cast throws. The params are reassigned
        // afterwards so the new margins take effect.
        when (widgetSize) {
            WidgetSize.SMALL -> {
                val padding = SystemUtils.dpToPx(12)
                val widgetParams = containerLayout.layoutParams as RelativeLayout.LayoutParams
                widgetParams.setMargins(padding, padding, padding, padding)
                containerLayout.layoutParams = widgetParams
                dayOfWeekText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f)
                monthText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
            }
            WidgetSize.MEDIUM -> {
                val paddingLeft = SystemUtils.dpToPx(50)
                val paddingTop = SystemUtils.dpToPx(5)
                // The 2dp bottom margin is converted as a float and truncated, so on a density
                // that gives a fraction it rounds down.
                val paddingUp = SystemUtils.dpToPxFloat(2).toInt()
                val widgetParams = containerLayout.layoutParams as RelativeLayout.LayoutParams
                widgetParams.setMargins(paddingLeft, paddingTop, paddingLeft, paddingUp)
                containerLayout.layoutParams = widgetParams
                dayOfWeekText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
                monthText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
            }
            WidgetSize.LARGE -> {
                val padding = SystemUtils.dpToPx(20)
                val widgetParams = containerLayout.layoutParams as RelativeLayout.LayoutParams
                widgetParams.setMargins(padding, padding, padding, padding)
                containerLayout.layoutParams = widgetParams
                dayOfWeekText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40f)
                monthText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22f)
            }
        }

        // Rewind to the first day of the month's first week
        calendar.set(Calendar.DAY_OF_MONTH, 1)
        calendar.add(Calendar.DAY_OF_YEAR, 1 - calendar.get(Calendar.DAY_OF_WEEK))

        // The rewind moves to the 1st, then back DAY_OF_WEEK - 1 days to that week's Sunday.
        // Example: if the 1st is a Wednesday (4), it goes 3 days back, the Sunday three days
        // before the 1st.
        val containerCalendar = helper.getView<LinearLayout>(R.id.calendar)
        // convert can run again on the same views, so clearing first stops new rows being appended
        // after those of an earlier bind.
        containerCalendar.removeAllViews()
        // Six rows of seven cells cover every possible month. For example, a 31-day month whose
        // 1st is a Saturday starts 6 cells in and needs 6 + 31 = 37 cells, which reaches into the
        // sixth row.
        for (rowNum in 1..6) {
            val layoutWeek = LinearLayout(context)
            layoutWeek.orientation = LinearLayout.HORIZONTAL
            var weekHasDays = false
            for (itemNum in 1..7) {
                // Only the month is compared. The grid spans at most 42 days from just before the
                // 1st, so a cell with the same month index is always in the current month.
                val isSameMonth = calendar.get(Calendar.MONTH) == currentMonth
                val isCurrentDate = isSameMonth && calendar.get(Calendar.DATE) == currentDate

                val frameLayout = FrameLayout(context)
                val textView = TextView(context)
                textView.gravity = Gravity.CENTER
                val padding = SystemUtils.dpToPx(1)
                textView.setPadding(padding, padding, padding, padding)
                // The TextView gets its FrameLayout.LayoutParams here, which is why the casts in
                // the size branches below succeed; moving them before this addView would break
                // those casts.
                frameLayout.addView(textView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))

                // Day numbers always use "dm" italic, whatever font the item names.
                textView.setTypeface(WidgetManager.loadTypeface("dm"), Typeface.ITALIC)
                textView.text = calendar.get(Calendar.DATE).toString()
                // Large widgets get 30dp square day cells at 18dp text; medium and small widgets
                // share 20dp cells at 12dp text.
                when (widgetSize) {
                    WidgetSize.LARGE -> {
                        val size = SystemUtils.dpToPx(30)
                        val widgetParams = textView.layoutParams as FrameLayout.LayoutParams
                        widgetParams.width = size
                        widgetParams.height = size
                        textView.layoutParams = widgetParams
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
                    }
                    WidgetSize.MEDIUM, WidgetSize.SMALL -> {
                        val size = SystemUtils.dpToPx(20)
                        val widgetParams = textView.layoutParams as FrameLayout.LayoutParams
                        widgetParams.width = size
                        widgetParams.height = size
                        textView.layoutParams = widgetParams
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
                    }
                }

                try {
                    textView.setTextColor(Color.parseColor(if (item.textColor.isNullOrBlank()) "#ff59514a" else item.textColor))
                } catch (e: Exception) {
                    e.printStackTrace()
                    textView.setTextColor(Color.parseColor("#ff59514a"))
                }
                // Only the cell for today gets a rounded background; every other cell clears it.
                if (isCurrentDate) {
                    val shape = GradientDrawable()
                    shape.shape = GradientDrawable.RECTANGLE
                    shape.cornerRadius = SystemUtils.dpToPxFloat(25)
                    try {
                        // The "33" alpha prefix is joined to textColor without its first
                        // character, so "#RRGGBB" becomes a translucent "#33RRGGBB". A null color
                        // yields "#33null" and an eight-digit color yields ten digits; parseColor
                        // rejects both, which selects the fallback.
                        shape.setColor(Color.parseColor("#33${item.textColor?.substring(1)}"))
                    } catch (e: Exception) {
                        e.printStackTrace()
                        shape.setColor(Color.parseColor("#3359514a"))
                    }
                    textView.background = shape
                } else {
                    textView.background = null
                }
                // INVISIBLE rather than GONE keeps each out-of-month slot, so each column stays
                // under its weekday.
                frameLayout.visibility = if (isSameMonth) {
                    weekHasDays = true
                    View.VISIBLE
                } else {
                    View.INVISIBLE
                }
                // Zero width with weight 1 splits the row into seven equal columns.
                layoutWeek.addView(frameLayout, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
                // add rolls over month and year boundaries, so the cursor moves on from, for
                // example, January 31 to February 1.
                calendar.add(Calendar.DAY_OF_YEAR, 1)
            }
            // A row is kept only if it holds a day of this month, and the kept rows share the
            // height equally. A 28-day February starting on a Sunday fills rows 1 to 4, so rows 5
            // and 6 are dropped.
            if (weekHasDays) containerCalendar.addView(layoutWeek, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        }
    }
}
