package com.talsano.widget.adapter

import app.widget.PreviewWidgetItemProvider
import app.widget.WidgetItemProvider
import app.widget.calendar.CalendarDatesWidget
import app.widget.calendar.CalendarMonthWidget
import app.widget.calendar.ClockCalendarWidget
import app.widget.clock.ClockStyle50Provider
import app.widget.clock.ClockStyle51Provider
import app.widget.clock.ClockStyle52Provider
import app.widget.clock.ClockStyle53Provider
import app.widget.clock.ClockStyle54Provider
import app.widget.clock.ClockStyle55Provider
import com.chad.library.adapter.base.BaseProviderMultiAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.talsano.widget.adapter.photo.PhotoWidgetAdapter
import com.talsano.widget.model.WidgetInfo
import com.talsano.widget.model.WidgetSize
import widget.DailyQuoteAdapter

/**
 * The widget lists' adapter: one item provider per view type of WidgetInfo.getViewType(). Digital
 * clocks 50-55, calendars 100-102, daily quotes and photo widgets draw themselves; every other type
 * shows the widget's picture (PreviewWidgetItemProvider). source decides the badges and the row
 * layout (see WidgetItemProvider).
 */
class WidgetAdapter(widgetSize: WidgetSize, source: String) :
    BaseProviderMultiAdapter<WidgetInfo>(), LoadMoreModule {

    private val providers = ArrayList<WidgetItemProvider<WidgetInfo>>()

    /** Position of the item waiting for a rewarded ad, or -1. */
    private var watchAdDataPos = -1

    init {
        val pictureTypes = listOf(
            WidgetInfo.CLOCK_TYPE_1, WidgetInfo.CLOCK_TYPE_2, WidgetInfo.CLOCK_TYPE_3,
            WidgetInfo.CLOCK_TYPE_4, WidgetInfo.CLOCK_TYPE_5, WidgetInfo.CLOCK_TYPE_6,
            WidgetInfo.CLOCK_TYPE_7, WidgetInfo.DIGITALCLOCK_TYPE_7, WidgetInfo.CALENDAR_TYPE_4,
            WidgetInfo.WEATHER_TYPE_1, WidgetInfo.WEATHER_TYPE_2,
            WidgetInfo.EQUIPMENT_PANEL_TYPE_1, WidgetInfo.EQUIPMENT_PANEL_TYPE_2,
            WidgetInfo.EQUIPMENT_PANEL_TYPE_3, WidgetInfo.EQUIPMENT_PANEL_TYPE_4,
            WidgetInfo.EQUIPMENT_PANEL_TYPE_5,
        )
        pictureTypes.forEach { add(PreviewWidgetItemProvider(it, widgetSize, source)) }
        add(ClockStyle50Provider(widgetSize, source))
        add(ClockStyle51Provider(widgetSize, source))
        add(ClockStyle52Provider(widgetSize, source))
        add(ClockStyle53Provider(widgetSize, source))
        add(ClockStyle54Provider(widgetSize, source))
        add(ClockStyle55Provider(widgetSize, source))
        add(CalendarDatesWidget(widgetSize, source))
        add(CalendarMonthWidget(widgetSize, source))
        add(ClockCalendarWidget(widgetSize, source))
        add(DailyQuoteAdapter(WidgetInfo.DAILY_QUOTE_TYPE_1, widgetSize, source))
        add(DailyQuoteAdapter(WidgetInfo.DAILY_QUOTE_TYPE_2, widgetSize, source))
        add(DailyQuoteAdapter(WidgetInfo.DAILY_QUOTE_TYPE_3, widgetSize, source))
        add(PhotoWidgetAdapter(widgetSize, source))
    }

    private fun add(provider: WidgetItemProvider<WidgetInfo>) {
        providers.add(provider)
        addItemProvider(provider)
    }

    override fun getItemType(data: List<WidgetInfo>, position: Int): Int = data[position].getViewType()

    fun getWatchAdDataPos(): Int = watchAdDataPos

    /** Marks the item at pos as waiting for a rewarded ad (its cell shows a spinner); -1 clears it. */
    fun setWatchAdDataPos(pos: Int) {
        watchAdDataPos = pos
        providers.forEach { it.lastPosition = pos }
    }
}
