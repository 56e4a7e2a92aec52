package com.talsano.widget.widgethelper

import java.util.concurrent.ConcurrentHashMap

/** The renderers of the placed widgets, by appWidgetId. */
object WidgetHelperFactory {
    val helpers: MutableMap<Int, BaseWidgetHelper> = ConcurrentHashMap()

    fun getHelper(widgetId: Int): BaseWidgetHelper? = helpers[widgetId]
}
