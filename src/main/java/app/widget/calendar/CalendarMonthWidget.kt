/*
 * Fills a second calendar widget style with a bold month-name heading and a grid of the current
 * month's days, rebuilt at each bind. convert lets the base provider bind first. It then fixes the
 * Calendar's week rules to Sunday-first before reading today's weekday and week of month, and
 * styles and sizes the heading for the widget size. Those two fields rewind the same Calendar to
 * the Sunday that opens the month's first week. The Calendar is then advanced one day per cell
 * through up to six rows, and rows with no day of this month are skipped.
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

class CalendarMonthWidget(
    override val widgetSize: WidgetSize,
    override val source: String
) : WidgetItemProvider<WidgetInfo>(
    itemViewType = WidgetInfo.CALENDAR_TYPE_2,
    layoutId = R.layout.icd_t,
    widgetSize = widgetSize,
    source
) {
    override val itemViewType: Int = WidgetInfo.CALENDAR_TYPE_2
    override val layoutId: Int = R.layout.icd_t

    override fun convert(helper: BaseViewHolder, item: WidgetInfo) {
        super.convert(helper, item)
        
        val calendar = Calendar.getInstance()
        // These two settings must come before WEEK_OF_MONTH is read. With them, weeks start on
        // Sunday and week 1 is whichever week holds the 1st, which the rewind arithmetic depends
        // on.
        calendar.firstDayOfWeek = Calendar.SUNDAY
        calendar.minimalDaysInFirstWeek = 1
        val currentMonth = calendar.get(Calendar.MONTH)
        val currentDate = calendar.get(Calendar.DATE)
        val currentDay = calendar.get(Calendar.DAY_OF_WEEK)
        val currentWeek = calendar.get(Calendar.WEEK_OF_MONTH)
        
        val containerLayout = helper.getView<LinearLayout>(R.id.ll_root)
        val monthText = helper.getView<TextView>(R.id.month_label)
        
        // Only the locale's full month name is shown, with no day number.
        monthText.text = DateFormat.format("MMMM", calendar)
        // If loading the typeface or parsing textColor throws, the heading drops to the fallback
        // color. A blank font picks "quicksand" and a blank color picks the fallback string.
        try {
            val font = item.font
            monthText.setTypeface(
                if (font.isNullOrBlank()) WidgetManager.loadTypeface("quicksand") else WidgetManager.loadTypeface(item.font),
                Typeface.BOLD
            )
            monthText.setTextColor(Color.parseColor(if (item.textColor.isNullOrBlank()) "#ff59514a" else item.textColor))
        } catch (e: Exception) {
            e.printStackTrace()
            monthText.setTextColor(Color.parseColor("#ff59514a"))
        }

        // Each branch casts the root's layout params to RelativeLayout.LayoutParams, so ll_root
        // must be a direct child of a RelativeLayout. Small and medium share an 18dp heading;
        // large uses 36dp.
        when (widgetSize) {
            WidgetSize.SMALL -> {
                val padding = SystemUtils.dpToPx(12)
                val widgetParams = containerLayout.layoutParams as RelativeLayout.LayoutParams
                widgetParams.setMargins(padding, padding, padding, padding)
                containerLayout.layoutParams = widgetParams
                monthText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
            }
            WidgetSize.MEDIUM -> {
                val paddingLeft = SystemUtils.dpToPx(50)
                val paddingTop = SystemUtils.dpToPx(5)
                val paddingUp = SystemUtils.dpToPxFloat(2).toInt()
                val widgetParams = containerLayout.layoutParams as RelativeLayout.LayoutParams
                widgetParams.setMargins(paddingLeft, paddingTop, paddingLeft, paddingUp)
                containerLayout.layoutParams = widgetParams
                monthText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
            }
            WidgetSize.LARGE -> {
                val padding = SystemUtils.dpToPx(20)
                val widgetParams = containerLayout.layoutParams as RelativeLayout.LayoutParams
                widgetParams.setMargins(padding, padding, padding, padding)
                containerLayout.layoutParams = widgetParams
                monthText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 36f)
            }
        }

        // Rewind to the first day of the month's first week
        calendar.add(Calendar.DAY_OF_YEAR, - (currentDay - 1 + (currentWeek - 1) * 7))

        // The rewind subtracts currentDay - 1 days and seven more for each earlier week. For
        // example, Thursday the 17th in week 3 of a month whose 1st is a Tuesday goes back 4 + 14
        // = 18 days, to the Sunday two days before the 1st.
        val containerCalendar = helper.getView<LinearLayout>(R.id.calendar)
        // Clearing first stops a repeated bind from appending rows after those already built.
        containerCalendar.removeAllViews()
        for (rowNum in 1..6) {
            val layoutWeek = LinearLayout(context)
            layoutWeek.orientation = LinearLayout.HORIZONTAL
            var weekHasDays = false
            for (itemNum in 1..7) {
                // Comparing only the month is enough, because the 42-cell span cannot reach the
                // same month in another year.
                val isSameMonth = calendar.get(Calendar.MONTH) == currentMonth
                val isCurrentDate = isSameMonth && calendar.get(Calendar.DATE) == currentDate

                val frameLayout = FrameLayout(context)
                val textView = TextView(context)
                textView.gravity = Gravity.CENTER
                val padding = SystemUtils.dpToPx(1)
                textView.setPadding(padding, padding, padding, padding)
                // This addView gives the TextView FrameLayout.LayoutParams, which the size
                // branches below cast and resize.
                frameLayout.addView(textView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))

                // Day numbers always use "quicksand" bold, whatever font the item names.
                textView.setTypeface(WidgetManager.loadTypeface("quicksand"), Typeface.BOLD)
                textView.text = calendar.get(Calendar.DATE).toString()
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

                // Each cell parses textColor on its own and drops to the fallback color if parsing
                // throws.
                try {
                    textView.setTextColor(Color.parseColor(if (item.textColor.isNullOrBlank()) "#ff59514a" else item.textColor))
                } catch (e: Exception) {
                    e.printStackTrace()
                    textView.setTextColor(Color.parseColor("#ff59514a"))
                }
                if (isCurrentDate) {
                    val shape = GradientDrawable()
                    shape.shape = GradientDrawable.RECTANGLE
                    shape.cornerRadius = SystemUtils.dpToPxFloat(25)
                    try {
                        // The alpha "33" is joined to textColor minus its first character, so only
                        // a "#RRGGBB" string gives a translucent highlight; a null or eight-digit
                        // color fails to parse and uses the fallback.
                        shape.setColor(Color.parseColor("#33${item.textColor?.substring(1)}"))
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                        shape.setColor(Color.parseColor("#3359514a"))
                    }
                    textView.background = shape
                } else {
                    textView.background = null
                }
                // Out-of-month cells stay INVISIBLE so they keep their column.
                frameLayout.visibility = if (isSameMonth) {
                    weekHasDays = true
                    View.VISIBLE
                } else {
                    View.INVISIBLE
                }
                layoutWeek.addView(frameLayout, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
                // add rolls into the next month or year as needed.
                calendar.add(Calendar.DAY_OF_YEAR, 1)
            }
            // Rows with no day of this month are left out, and the kept rows split the height
            // equally.
            if (weekHasDays) containerCalendar.addView(layoutWeek, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        }
    }
}
