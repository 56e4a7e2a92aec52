package com.talsano.widget.widgethelper

import android.appwidget.AppWidgetManager
import android.content.Context
import com.talsano.widget.model.WidgetInfo
import com.talsano.widget.model.WidgetSize

/** What WidgetManager asks of a placed widget's renderer (one per appWidgetId). */
interface WidgetHelper {
    /** The widget this renderer last drew; null once the widget is removed. */
    var widgetInfo: WidgetInfo?

    /** Draws [widgetInfo] into the placed widget [widgetId]. */
    fun draw(
        context: Context,
        widgetInfo: WidgetInfo,
        widgetId: Int,
        widgetSize: WidgetSize,
        appWidgetManager: AppWidgetManager,
        onlyBackground: Boolean
    )

    /** The widget is being removed or rebound: release what this renderer holds for it. */
    fun onWidgetUpdate(context: Context?, widgetSize: WidgetSize, widgetInfo: WidgetInfo?)

    /** Cancels the renderer's pending alarm; [resetIntent] also forgets it. */
    fun cancelAlarm(context: Context?, resetIntent: Boolean = false)
}
