/*
 * Renders calendar-style home screen widgets in four designs, chosen by the view type stored on
 * the widget info. getAsyncLayoutId picks the layout to inflate for a view type and size.
 * updateWidgetAsync then fills that inflated view in place: it writes today's weekday, month, day
 * and sometimes year, and applies the font and text color from the widget info, with fixed
 * fallbacks. It also sets margins and text sizes per size, and for three of the designs rebuilds a
 * grid of day cells for the current month. updateWidgetAsync needs the view inflated from the
 * layout that getAsyncLayoutId returned for the same view type, because it looks children up by id
 * and casts their layout params.
 */
package com.talsano.widget.widgethelper

import android.appwidget.AppWidgetManager
import android.content.Context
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
import android.widget.RemoteViews
import android.widget.TextView

import com.talsano.shortcut.common.utils.SystemUtils
import com.talsano.widget.manager.WidgetManager
import com.talsano.widget.model.WidgetInfo
import com.talsano.widget.model.WidgetSize
import com.magicwidget.themepack.iconchanger.allfree.R

import java.text.DateFormatSymbols
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * View types 101 to 103 select three named designs. Any other view type falls into a default
 * design with a weekday label, a month-and-day label and a month grid.
 */
class CalendarWidgetHelper : BaseWidgetHelper() {
    /**
     * Maps view type and size to a layout resource. Only the overlapping design has one layout per
     * size; the other designs share one layout across sizes and get their margins and text sizes
     * changed in updateWidgetAsync. An unknown view type gets the default layout, which matches
     * the else branch of updateWidgetAsync.
     */
    override fun getAsyncLayoutId(widgetInfo: WidgetInfo, widgetSize: WidgetSize): Int {
        return when (widgetInfo.getViewType()) {
            VIEW_TYPE_6_COLUMNS_LINE_NOT_DATE -> R.layout.cd_t
            VIEW_TYPE_DATE_HEADER -> R.layout.cd_th
            VIEW_TYPE_OVERLAPPING -> when (widgetSize) {
                WidgetSize.SMALL -> R.layout.c_d_fo_s
                WidgetSize.MEDIUM -> R.layout.c_d_fo_m
                WidgetSize.LARGE -> R.layout.c_d_fo_l
            }
            else -> R.layout.cd_o
        }
    }

    /**
     * Returns the same host layout for every view type and size; widgetInfo and widgetSize are not
     * read.
     */
    override fun createRemoteViews(
        context: Context,
        widgetInfo: WidgetInfo,
        widgetSize: WidgetSize
    ): RemoteViews {
        return RemoteViews(context.packageName, R.layout.w_a_c)
    }

    override fun onWidgetUpdate(context: Context?, size: WidgetSize, info: WidgetInfo?) {

    }

    /**
     * Works only on the children of the inflated view, found by id, and returns at once when view
     * is null. Each branch expects the ids of its own layout (ll_root or widgetContainer, the
     * labels, calendar). With another layout it hits a null view or a failed layout-params cast.
     */
    override suspend fun updateWidgetAsync(
        context: Context,
        views: RemoteViews,
        info: WidgetInfo,
        widgetId: Int,
        size: WidgetSize,
        view: View?,
        appWidgetManager: AppWidgetManager
    ) {
        if (view == null) {
            return
        }
        // Branches on the same view type that getAsyncLayoutId used, so the ids looked up below
        // belong to the inflated layout.
        when (info.getViewType()) {
            VIEW_TYPE_6_COLUMNS_LINE_NOT_DATE -> {
                val cal: Calendar = Calendar.getInstance()
                // A Sunday start with a one-day minimal first week makes week 1 of the month the
                // week that holds the 1st. The backward step before the grid depends on this.
                cal.firstDayOfWeek = Calendar.SUNDAY
                cal.minimalDaysInFirstWeek = 1
                val month: Int = cal.get(Calendar.MONTH)
                val day: Int = cal.get(Calendar.DAY_OF_MONTH)
                val dayc: Int = cal.get(Calendar.DAY_OF_WEEK)
                // Example: if the 1st is a Wednesday and today is Wednesday the 15th, dayc is 4
                // and week is 3. The grid start then moves back 4 - 1 + 2 * 7 = 17 days, to the
                // 15th minus 17, which is the Sunday two days before the 1st.
                val week: Int = cal.get(Calendar.WEEK_OF_MONTH)

                val ll_root = view.findViewById<LinearLayout>(R.id.ll_root)
                val month_label = view.findViewById<TextView>(R.id.month_label)
                // DateFormat.format with MMMM gives the full month name in the default locale.
                month_label.text = DateFormat.format("MMMM", cal)

                // A blank font falls back to the quicksand face in bold. A missing or unparsable
                // textColor falls back to COLOR_DEFAULT. The catch only resets the color, so a
                // failing loadTypeface also leaves the month label in COLOR_DEFAULT.
                try {
                    if (info.font.isNullOrBlank()) {
                        month_label.setTypeface(WidgetManager.loadTypeface("quicksand"), Typeface.BOLD)
                    } else {
                        month_label.setTypeface(WidgetManager.loadTypeface(info.font), Typeface.BOLD)
                    }

                    if (info.textColor.isNullOrBlank()) {
                        month_label.setTextColor(Color.parseColor(COLOR_DEFAULT))
                    } else {
                        month_label.setTextColor(Color.parseColor(info.textColor))
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    month_label.setTextColor(Color.parseColor(COLOR_DEFAULT))
                }

                // Margins go through RelativeLayout.LayoutParams, so ll_root must sit directly in
                // a RelativeLayout. Medium uses 50dp sides, 5dp top and no bottom margin; large
                // doubles the month text to 36dp.
                when (size) {
                    WidgetSize.SMALL -> {
                        val pd: Int = SystemUtils.dpToPx(12)

                        val params: RelativeLayout.LayoutParams =
                            ll_root.getLayoutParams() as RelativeLayout.LayoutParams
                        params.setMargins(pd, pd, pd, pd)
                        ll_root.setLayoutParams(params)
                        month_label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
                    }

                    WidgetSize.MEDIUM -> {
                        val pdLeftRight: Int = SystemUtils.dpToPx(50)
                        val pdTopBottom: Int = SystemUtils.dpToPx(5)

                        val paramsMedium: RelativeLayout.LayoutParams =
                            ll_root.getLayoutParams() as RelativeLayout.LayoutParams
                        paramsMedium.setMargins(pdLeftRight, pdTopBottom, pdLeftRight, 0)
                        ll_root.setLayoutParams(paramsMedium)
                        month_label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
                    }

                    WidgetSize.LARGE -> {
                        val pdLarge: Int = SystemUtils.dpToPx(20)

                        val paramsLarge: RelativeLayout.LayoutParams =
                            ll_root.getLayoutParams() as RelativeLayout.LayoutParams
                        paramsLarge.setMargins(pdLarge, pdLarge, pdLarge, pdLarge)
                        ll_root.setLayoutParams(paramsLarge)
                        month_label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 36f)
                    }
                }

                // Lùi date về ngày đầu tiên của tuần đầu tiên trong tháng
                cal.add(Calendar.DAY_OF_YEAR, -(dayc - Calendar.SUNDAY + (week - 1) * 7))

                // By now cal has moved back to the Sunday that opens the week holding the 1st. The
                // container is emptied first because the same view is filled on every update;
                // without this, rows from an earlier pass would stay in the grid.
                val llCalendarFo = view.findViewById<LinearLayout>(R.id.calendar)
                llCalendarFo.removeAllViews()
                // Always walks six weeks of seven days, 42 dates, and advances cal one day per
                // cell, so each row starts on a Sunday. 42 is enough for a 31-day month whose 1st
                // is a Saturday, which needs 6 + 31 = 37 cells.
                for (i in 0..5) {
                    val row = LinearLayout(context)
                    row.orientation = LinearLayout.HORIZONTAL

                    // Set when any cell in the row lies in the shown month. A row without one,
                    // such as a sixth week that only holds next-month dates, is never added to the
                    // grid.
                    var hasCurrentMonthDate = false

                    for (j in 0..6) {
                        // Comparing month numbers alone is enough because the 42-day window never
                        // reaches the same month of another year. isToday also needs the same day
                        // number.
                        val isCurrentMonth = cal.get(Calendar.MONTH) == month
                        val isToday =
                            isCurrentMonth && cal.get(Calendar.DAY_OF_MONTH) == day
                        val cell = FrameLayout(context)
                        val dateText = TextView(context)
                        dateText.gravity = Gravity.CENTER
                        val pd: Int = SystemUtils.dpToPx(1)

                        dateText.setPadding(pd, pd, pd, pd)
                        // The date text sits centered in a FrameLayout, so its fixed-size box and
                        // rounded highlight stay in the middle while the cell stretches to its
                        // share of the row.
                        cell.addView(
                            dateText,
                            FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.WRAP_CONTENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT,
                                Gravity.CENTER
                            )
                        )

                        dateText.setTypeface(
                            WidgetManager.loadTypeface("quicksand"),
                            Typeface.BOLD
                        )

                        // Dates outside the month still get their number; only the visibility set
                        // below hides them.
                        val dateStr: String = cal.get(Calendar.DAY_OF_MONTH).toString()
                        dateText.text = dateStr

                        // Each date text becomes a square of 20dp for small and medium or 30dp for
                        // large. The cast holds because the text was just added to a FrameLayout
                        // with FrameLayout.LayoutParams.
                        when (size) {
                            WidgetSize.SMALL, WidgetSize.MEDIUM -> {
                                val pdwh: Int = SystemUtils.dpToPx(20)

                                val p: FrameLayout.LayoutParams =
                                    dateText.getLayoutParams() as FrameLayout.LayoutParams
                                p.width = pdwh
                                p.height = pdwh
                                dateText.setLayoutParams(p)

                                dateText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
                            }

                            WidgetSize.LARGE -> {
                                val pdwh: Int = SystemUtils.dpToPx(30)

                                val p: FrameLayout.LayoutParams =
                                    dateText.getLayoutParams() as FrameLayout.LayoutParams
                                p.width = pdwh
                                p.height = pdwh
                                dateText.setLayoutParams(p)

                                dateText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
                            }
                        }

                        // The text color is parsed again for each of the 42 cells, with the same
                        // fallback as the month label.
                        try {
                            if (info.textColor.isNullOrBlank()) {
                                dateText.setTextColor(Color.parseColor(COLOR_DEFAULT))
                            } else {
                                dateText.setTextColor(Color.parseColor(info.textColor))
                            }
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                            dateText.setTextColor(Color.parseColor(COLOR_DEFAULT))
                        }

                        // The today highlight reuses the text color at alpha 0x33, about 20%: a
                        // textColor of #59514A becomes #3359514A. A color that already has an
                        // alpha byte, an empty string, or a null textColor (which builds 33null)
                        // makes the parse throw, and COLOR_ALPHA20 is used.
                        if (isToday) {
                            val todayBackground = GradientDrawable()
                            todayBackground.shape = GradientDrawable.RECTANGLE
                            todayBackground.cornerRadius = SystemUtils.dpToPxFloat(25)

                            try {
                                val alpha20textColor = "33" + info.textColor?.substring(1)
                                todayBackground.setColor(Color.parseColor("#$alpha20textColor"))
                            } catch (ex: Exception) {
                                ex.printStackTrace()
                                todayBackground.setColor(Color.parseColor(COLOR_ALPHA20))
                            }

                            dateText.background = todayBackground
                        } else {
                            dateText.setBackground(null)
                        }

                        // INVISIBLE rather than GONE keeps the cell's weight. Dates of the month
                        // stay under their weekday column, and dates of the neighbouring months
                        // are hidden but still hold their place.
                        cell.visibility = if (isCurrentMonth) View.VISIBLE else View.INVISIBLE
                        if (isCurrentMonth) {
                            hasCurrentMonthDate = true
                        }
                        // Width 0 with weight 1 splits each row into seven equal columns.
                        row.addView(
                            cell,
                            LinearLayout.LayoutParams(
                                0,
                                LinearLayout.LayoutParams.FILL_PARENT,
                                1f
                            )
                        )

                        // Adding to DAY_OF_YEAR also rolls the month and year, so the walk crosses
                        // from December 31 into January 1.
                        cal.add(Calendar.DAY_OF_YEAR, 1)
                    }

                    if (hasCurrentMonthDate) {
                        // Height 0 with weight 1 gives every added row an equal share of the grid,
                        // so a month spanning five weeks gets taller rows than one spanning six.
                        llCalendarFo.addView(
                            row, LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.FILL_PARENT,
                                0,
                                1f
                            )
                        )
                    }
                }
            }

            // Header-only design: day number, month name and full weekday, with no grid.
            VIEW_TYPE_DATE_HEADER -> {
                val cal: Calendar = Calendar.getInstance()
                val curentday: Int = cal.get(Calendar.DAY_OF_MONTH)
                val currentDayOfWeek: Int = cal.get(Calendar.DAY_OF_WEEK)

                val widgetContainer = view.findViewById<LinearLayout>(R.id.widgetContainer)
                val tvWeek = view.findViewById<TextView>(R.id.tvWeek)
                val tvMonth = view.findViewById<TextView>(R.id.tvMonth)
                val tvTime = view.findViewById<TextView>(R.id.tvTime)

                try {
                    tvTime.text = curentday.toString()
                    tvMonth.text = DateFormat.format("MMMM", cal).toString()
                    // DAY_OF_WEEK runs from 1 (Sunday) to 7, and DateFormatSymbols.weekdays holds
                    // no weekday at index 0, so the value indexes the full weekday name directly.
                    tvWeek.text = DateFormatSymbols.getInstance().weekdays[currentDayOfWeek]
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
                // The weekday and month always use the bebas face, and the day number uses
                // info.font without a blank check. If a load throws, it is only logged, and any
                // face set before the failing call stays.
                try {
                    tvWeek.setTypeface(WidgetManager.loadTypeface("bebas"), Typeface.NORMAL)
                    tvMonth.setTypeface(WidgetManager.loadTypeface("bebas"), Typeface.NORMAL)
                    tvTime.setTypeface(WidgetManager.loadTypeface(info.font), Typeface.BOLD)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
                // textColor is parsed without a blank check. On failure the fallback is a literal
                // equal to COLOR_DEFAULT, and unlike the other branches nothing is logged.
                try {
                    val color: Int = Color.parseColor(info.textColor)
                    tvTime.setTextColor(color)
                    tvWeek.setTextColor(color)
                    tvMonth.setTextColor(color)
                } catch (ex: Exception) {
                    val color: Int = Color.parseColor("#ff59514a")
                    tvTime.setTextColor(color)
                    tvWeek.setTextColor(color)
                    tvMonth.setTextColor(color)
                }

                // Same size scheme as the grid designs, applied to widgetContainer, which also
                // needs RelativeLayout params. Medium uses 30dp sides with 5dp top and bottom.
                when (size) {
                    WidgetSize.SMALL -> {
                        val pd: Int = SystemUtils.dpToPx(12)

                        val params: RelativeLayout.LayoutParams =
                            widgetContainer.getLayoutParams() as RelativeLayout.LayoutParams
                        params.setMargins(pd, pd, pd, pd)
                        widgetContainer.setLayoutParams(params)

                        tvTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 36f)
                        tvWeek.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26f)
                        tvMonth.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
                    }

                    WidgetSize.MEDIUM -> {
                        val pdLeftRight: Int = SystemUtils.dpToPx(30)
                        val pdTopBottom: Int = SystemUtils.dpToPx(5)

                        val paramsMedium: RelativeLayout.LayoutParams =
                            widgetContainer.getLayoutParams() as RelativeLayout.LayoutParams
                        paramsMedium.setMargins(pdLeftRight, pdTopBottom, pdLeftRight, pdTopBottom)
                        widgetContainer.setLayoutParams(paramsMedium)

                        tvTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 38f)
                        tvWeek.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 34f)
                        tvMonth.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22f)
                    }

                    WidgetSize.LARGE -> {
                        val pdLarge: Int = SystemUtils.dpToPx(20)

                        val paramsLarge: RelativeLayout.LayoutParams =
                            widgetContainer.getLayoutParams() as RelativeLayout.LayoutParams
                        paramsLarge.setMargins(pdLarge, pdLarge, pdLarge, pdLarge)
                        widgetContainer.setLayoutParams(paramsLarge)

                        tvTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 66f)
                        tvWeek.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 48f)
                        tvMonth.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 34f)
                    }
                }
            }

            // Overlapping design, with one layout per size. tvYear is treated as optional through
            // the null checks below, while tvWeek and tvMonth must exist.
            VIEW_TYPE_OVERLAPPING -> {
                val cal: Calendar = Calendar.getInstance()
                cal.firstDayOfWeek = Calendar.SUNDAY
                cal.minimalDaysInFirstWeek = 1
                val month: Int = cal.get(Calendar.MONTH)
                val day: Int = cal.get(Calendar.DAY_OF_MONTH)
                val dayOfWeek: Int = cal.get(Calendar.DAY_OF_WEEK)
                val week: Int = cal.get(Calendar.WEEK_OF_MONTH)

                val tvWeek = view.findViewById<TextView>(R.id.tvWeek)
                val tvMonth = view.findViewById<TextView>(R.id.tvMonth)
                val tvYear = view.findViewById<TextView>(R.id.tvYear)


                // SimpleDateFormat E gives the abbreviated weekday name in the default locale,
                // taken from a new Date rather than cal. The month label appends the day number
                // after the month name.
                tvWeek.text = SimpleDateFormat("E").format(Date())
                tvMonth.text = DateFormat.format("MMMM", cal).toString() + " " + day

                if (tvYear != null) {
                    val dateFormat = SimpleDateFormat("yyyy")
                    val currentYear: String = dateFormat.format(Date())
                    tvYear.text = currentYear
                }

                // Defaults differ from the other designs: the damion face and white
                // COLOR_TEXT_DEFAULT. tvWeek never gets a typeface here, only a color, so it keeps
                // the one from its layout.
                try {
                    if (info.font.isNullOrBlank()) {
                        tvMonth.setTypeface(
                            WidgetManager.loadTypeface("damion"),
                            Typeface.NORMAL
                        )

                        if (tvYear != null) {
                            tvYear.setTypeface(
                                WidgetManager.loadTypeface("damion"),
                                Typeface.NORMAL
                            )
                        }
                    } else {
                        tvMonth.setTypeface(
                            WidgetManager.loadTypeface(info.font),
                            Typeface.NORMAL
                        )

                        if (tvYear != null) {
                            tvYear.setTypeface(
                                WidgetManager.loadTypeface(info.font),
                                Typeface.NORMAL
                            )
                        }
                    }

                    if (info.textColor.isNullOrBlank()) {
                        tvWeek.setTextColor(Color.parseColor(COLOR_TEXT_DEFAULT))
                        tvMonth.setTextColor(Color.parseColor(COLOR_TEXT_DEFAULT))

                        if (tvYear != null) {
                            tvYear.setTextColor(Color.parseColor(COLOR_TEXT_DEFAULT))
                        }
                    } else {
                        tvWeek.setTextColor(Color.parseColor(info.textColor))
                        tvMonth.setTextColor(Color.parseColor(info.textColor))

                        if (tvYear != null) {
                            tvYear.setTextColor(Color.parseColor(info.textColor))
                        }
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    tvWeek.setTextColor(Color.parseColor(COLOR_TEXT_DEFAULT))
                    tvMonth.setTextColor(Color.parseColor(COLOR_TEXT_DEFAULT))

                    if (tvYear != null) {
                        tvYear.setTextColor(Color.parseColor(COLOR_TEXT_DEFAULT))
                    }
                }

                // Sizes are raw pixels from SystemUtils.scaleToScreenWidthInt, not dp. Small and
                // medium share values, and the year size is set only for large.
                when (size) {
                    WidgetSize.SMALL, WidgetSize.MEDIUM -> {
                        tvWeek.setTextSize(
                            TypedValue.COMPLEX_UNIT_PX,
                            SystemUtils.scaleToScreenWidthInt(58).toFloat()
                        )
                        tvMonth.setTextSize(
                            TypedValue.COMPLEX_UNIT_PX,
                            SystemUtils.scaleToScreenWidthInt(20).toFloat()
                        )
                    }

                    WidgetSize.LARGE -> {
                        tvWeek.setTextSize(
                            TypedValue.COMPLEX_UNIT_PX,
                            SystemUtils.scaleToScreenWidthInt(70).toFloat()
                        )
                        tvMonth.setTextSize(
                            TypedValue.COMPLEX_UNIT_PX,
                            SystemUtils.scaleToScreenWidthInt(20).toFloat()
                        )

                        if (tvYear != null) {
                            tvYear.setTextSize(
                                TypedValue.COMPLEX_UNIT_PX,
                                SystemUtils.scaleToScreenWidthInt(20).toFloat()
                            )
                        }
                    }
                }

                // Small stops after the header, so the calendar id is never looked up for the
                // small layout.
                if (size == WidgetSize.SMALL) {
                    return
                }

                // Lùi date về ngày đầu tiên của tuần đầu tiên trong tháng
                cal.add(Calendar.DAY_OF_YEAR, -(dayOfWeek - Calendar.SUNDAY + (week - 1) * 7))

                // From here the grid follows the 6-column design: the same start date, 42-day
                // walk, hidden neighbour-month cells and skipped empty rows.
                val llCalendarFo = view.findViewById<LinearLayout>(R.id.calendar)
                llCalendarFo.removeAllViews()

                for (i in 0..5) {
                    val row = LinearLayout(context)
                    row.orientation = LinearLayout.HORIZONTAL

                    var hasCurrentMonthDate = false

                    for (j in 0..6) {
                        val isCurrentMonth = cal.get(Calendar.MONTH) == month
                        val isToday =
                            isCurrentMonth && cal.get(Calendar.DAY_OF_MONTH) == day
                        val cell = FrameLayout(context)
                        val dateText = TextView(context)
                        dateText.gravity = Gravity.CENTER
                        val pd: Int = SystemUtils.dpToPx(1)

                        dateText.setPadding(pd, pd, pd, pd)
                        cell.addView(
                            dateText,
                            FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.WRAP_CONTENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT,
                                Gravity.CENTER
                            )
                        )

                        dateText.setTypeface(
                            WidgetManager.loadTypeface("quicksand"), Typeface.BOLD
                        )

                        val dateStr: String = cal.get(Calendar.DAY_OF_MONTH).toString()
                        dateText.text = dateStr

                        // SMALL never reaches this point because of the return above, so the else
                        // branch does nothing. Cell text here is sized in screen-width-scaled
                        // pixels rather than dp.
                        when (size) {
                            WidgetSize.MEDIUM -> {
                                val pdwh: Int = SystemUtils.dpToPx(20)

                                val p: FrameLayout.LayoutParams =
                                    dateText.getLayoutParams() as FrameLayout.LayoutParams
                                p.width = pdwh
                                p.height = pdwh
                                dateText.setLayoutParams(p)

                                dateText.setTextSize(
                                    TypedValue.COMPLEX_UNIT_PX,
                                    SystemUtils.scaleToScreenWidthInt(10).toFloat()
                                )
                            }

                            WidgetSize.LARGE -> {
                                val pdwh: Int = SystemUtils.dpToPx(30)

                                val p: FrameLayout.LayoutParams =
                                    dateText.getLayoutParams() as FrameLayout.LayoutParams
                                p.width = pdwh
                                p.height = pdwh
                                dateText.setLayoutParams(p)

                                dateText.setTextSize(
                                    TypedValue.COMPLEX_UNIT_PX,
                                    SystemUtils.scaleToScreenWidthInt(14).toFloat()
                                )
                            }

                            else -> {}
                        }

                        try {
                            if (info.textColor.isNullOrBlank()) {
                                dateText.setTextColor(Color.parseColor(COLOR_TEXT_DEFAULT))
                            } else {
                                dateText.setTextColor(Color.parseColor(info.textColor))
                            }
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                            dateText.setTextColor(Color.parseColor(COLOR_TEXT_DEFAULT))
                        }

                        // This design draws the highlight at alpha 0x4D, about 30%, over the text
                        // color. On a parse failure it falls back to COLOR_TEXT_ALPHA20, which is
                        // white at that alpha. A null or blank textColor does not build a valid
                        // color, so it also takes the fallback.
                        if (isToday) {
                            val todayBackground = GradientDrawable()
                            todayBackground.shape = GradientDrawable.RECTANGLE
                            todayBackground.cornerRadius = SystemUtils.dpToPxFloat(25)

                            try {
                                val alpha20textColor = "4D" + info.textColor?.substring(1)
                                todayBackground.setColor(Color.parseColor("#$alpha20textColor"))
                            } catch (ex: Exception) {
                                ex.printStackTrace()
                                todayBackground.setColor(Color.parseColor(COLOR_TEXT_ALPHA20))
                            }

                            dateText.background = todayBackground
                        } else {
                            dateText.setBackground(null)
                        }

                        cell.visibility = if (isCurrentMonth) View.VISIBLE else View.INVISIBLE
                        if (isCurrentMonth) {
                            hasCurrentMonthDate = true
                        }
                        row.addView(
                            cell,
                            LinearLayout.LayoutParams(
                                0,
                                LinearLayout.LayoutParams.FILL_PARENT,
                                1f
                            )
                        )

                        cal.add(Calendar.DAY_OF_YEAR, 1)
                    }

                    if (hasCurrentMonthDate) {
                        llCalendarFo.addView(
                            row, LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.FILL_PARENT,
                                0,
                                1f
                            )
                        )
                    }
                }
            }

            else -> {
                // Default design for any other view type: a full weekday name, a month-and-day
                // label and the month grid. Its defaults are the dm face in italic and
                // COLOR_DEFAULT.
                val cal: Calendar = Calendar.getInstance()
                cal.firstDayOfWeek = Calendar.SUNDAY
                cal.minimalDaysInFirstWeek = 1
                val month: Int = cal.get(Calendar.MONTH)
                val day: Int = cal.get(Calendar.DAY_OF_MONTH)
                val dayOfWeek: Int = cal.get(Calendar.DAY_OF_WEEK)
                val week: Int = cal.get(Calendar.WEEK_OF_MONTH)

                val ll_root = view.findViewById<LinearLayout>(R.id.ll_root)
                val week_label = view.findViewById<TextView>(R.id.week_label)
                val month_label = view.findViewById<TextView>(R.id.month_label)

                // Same direct DAY_OF_WEEK index into weekdays as the date header design.
                week_label.text = DateFormatSymbols.getInstance().weekdays[dayOfWeek]
                month_label.text = DateFormat.format("MMMM", cal).toString() + " " + day

                // Only week_label gets the chosen font; month_label keeps the typeface from its
                // layout. Both labels share one catch, so a failed font load or color parse resets
                // both colors to COLOR_DEFAULT.
                try {
                    if (info.font.isNullOrBlank()) {
                        week_label.setTypeface(
                            WidgetManager.loadTypeface("dm"),
                            Typeface.ITALIC
                        )
                    } else {
                        week_label.setTypeface(
                            WidgetManager.loadTypeface(info.font),
                            Typeface.ITALIC
                        )
                    }

                    if (info.textColor.isNullOrBlank()) {
                        week_label.setTextColor(Color.parseColor(COLOR_DEFAULT))
                    } else {
                        week_label.setTextColor(Color.parseColor(info.textColor))
                    }

                    if (info.textColor.isNullOrBlank()) {
                        month_label.setTextColor(Color.parseColor(COLOR_DEFAULT))
                    } else {
                        month_label.setTextColor(Color.parseColor(info.textColor))
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    week_label.setTextColor(Color.parseColor(COLOR_DEFAULT))
                    month_label.setTextColor(Color.parseColor(COLOR_DEFAULT))
                }

                when (size) {
                    WidgetSize.SMALL -> {
                        val pd: Int = SystemUtils.dpToPx(12)

                        val params: RelativeLayout.LayoutParams =
                            ll_root.getLayoutParams() as RelativeLayout.LayoutParams
                        params.setMargins(pd, pd, pd, pd)
                        ll_root.setLayoutParams(params)

                        week_label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f)
                        month_label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
                    }

                    // Medium uses 50dp sides and no top or bottom margin.
                    WidgetSize.MEDIUM -> {
                        val pdLeftRight: Int = SystemUtils.dpToPx(50)
                        val pdTopBottom: Int = SystemUtils.dpToPx(0)

                        val paramsMedium: RelativeLayout.LayoutParams =
                            ll_root.getLayoutParams() as RelativeLayout.LayoutParams
                        paramsMedium.setMargins(
                            pdLeftRight,
                            pdTopBottom,
                            pdLeftRight,
                            pdTopBottom
                        )
                        ll_root.setLayoutParams(paramsMedium)

                        week_label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
                        month_label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
                    }

                    WidgetSize.LARGE -> {
                        val pdLarge: Int = SystemUtils.dpToPx(20)

                        val paramsLarge: RelativeLayout.LayoutParams =
                            ll_root.getLayoutParams() as RelativeLayout.LayoutParams
                        paramsLarge.setMargins(pdLarge, pdLarge, pdLarge, pdLarge)
                        ll_root.setLayoutParams(paramsLarge)

                        week_label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40f)
                        month_label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22f)
                    }
                }

                // Lùi date về ngày đầu tiên của tuần đầu tiên trong tháng
                cal.add(Calendar.DAY_OF_YEAR, -(dayOfWeek - Calendar.SUNDAY + (week - 1) * 7))

                // The grid build matches the 6-column design, except that dates use the dm face in
                // italic rather than quicksand bold.
                val llCalendarFo = view.findViewById<LinearLayout>(R.id.calendar)
                llCalendarFo.removeAllViews()
                for (i in 0..5) {
                    val row = LinearLayout(context)
                    row.orientation = LinearLayout.HORIZONTAL

                    var hasCurrentMonthDate = false

                    for (j in 0..6) {
                        val isCurrentMonth = cal.get(Calendar.MONTH) == month
                        val isToday =
                            isCurrentMonth && cal.get(Calendar.DAY_OF_MONTH) == day
                        val cell = FrameLayout(context)
                        val dateText = TextView(context)
                        dateText.gravity = Gravity.CENTER
                        val pd: Int = SystemUtils.dpToPx(1)

                        dateText.setPadding(pd, pd, pd, pd)
                        cell.addView(
                            dateText,
                            FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.WRAP_CONTENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT,
                                Gravity.CENTER
                            )
                        )

                        dateText.setTypeface(
                            WidgetManager.loadTypeface("dm"), Typeface.ITALIC
                        )

                        val dateStr: String = cal.get(Calendar.DAY_OF_MONTH).toString()
                        dateText.text = dateStr

                        when (size) {
                            WidgetSize.SMALL, WidgetSize.MEDIUM -> {
                                val pdwh: Int = SystemUtils.dpToPx(20)

                                val p: FrameLayout.LayoutParams =
                                    dateText.getLayoutParams() as FrameLayout.LayoutParams
                                p.width = pdwh
                                p.height = pdwh
                                dateText.setLayoutParams(p)

                                dateText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
                            }

                            WidgetSize.LARGE -> {
                                val pdwh: Int = SystemUtils.dpToPx(30)

                                val p: FrameLayout.LayoutParams =
                                    dateText.getLayoutParams() as FrameLayout.LayoutParams
                                p.width = pdwh
                                p.height = pdwh
                                dateText.setLayoutParams(p)

                                dateText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
                            }
                        }

                        try {
                            if (info.textColor.isNullOrBlank()) {
                                dateText.setTextColor(Color.parseColor(COLOR_DEFAULT))
                            } else {
                                dateText.setTextColor(Color.parseColor(info.textColor))
                            }
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                            dateText.setTextColor(Color.parseColor(COLOR_DEFAULT))
                        }

                        if (isToday) {
                            val todayBackground = GradientDrawable()
                            todayBackground.shape = GradientDrawable.RECTANGLE
                            todayBackground.cornerRadius = SystemUtils.dpToPxFloat(25)

                            try {
                                // Same alpha 0x33 highlight rule and COLOR_ALPHA20 fallback as the
                                // 6-column design.
                                val alpha20textColor = "33" + info.textColor?.substring(1)
                                todayBackground.setColor(Color.parseColor("#$alpha20textColor"))
                            } catch (ex: Exception) {
                                ex.printStackTrace()
                                todayBackground.setColor(Color.parseColor(COLOR_ALPHA20))
                            }

                            dateText.background = todayBackground
                        } else {
                            dateText.setBackground(null)
                        }

                        cell.visibility = if (isCurrentMonth) View.VISIBLE else View.INVISIBLE
                        if (isCurrentMonth) {
                            hasCurrentMonthDate = true
                        }
                        row.addView(
                            cell,
                            LinearLayout.LayoutParams(
                                0,
                                LinearLayout.LayoutParams.FILL_PARENT,
                                1f
                            )
                        )

                        cal.add(Calendar.DAY_OF_YEAR, 1)
                    }

                    if (hasCurrentMonthDate) {
                        llCalendarFo.addView(
                            row, LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.FILL_PARENT,
                                0,
                                1f
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * View type ids stored on WidgetInfo. getAsyncLayoutId and updateWidgetAsync both branch on
     * them, so a new id needs a case in each.
     */
    companion object {
        const val VIEW_TYPE_6_COLUMNS_LINE_NOT_DATE = 101
        const val VIEW_TYPE_DATE_HEADER = 102
        const val VIEW_TYPE_OVERLAPPING = 103

        /**
         * COLOR_DEFAULT and COLOR_ALPHA20 have the same RGB and differ only in the alpha byte, ff
         * against 33. The 6-column and default designs use them.
         */
        const val COLOR_DEFAULT = "#ff59514a"
        const val COLOR_ALPHA20 = "#3359514a"

        /**
         * Colors for the overlapping design: white text, and white at alpha 0x4D for the today
         * highlight.
         */
        const val COLOR_TEXT_DEFAULT = "#ffffffff"
        const val COLOR_TEXT_ALPHA20 = "#4DFFFFFF"
    }
}
