package com.talsano.widget.receiver

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import com.talsano.shortcut.common.utils.AppDispatchers
import com.talsano.shortcut.common.utils.FileUtils
import com.talsano.shortcut.common.utils.PrefsUtils
import com.talsano.widget.manager.CurrentLocationLoader
import com.talsano.widget.manager.WeatherRepository
import com.talsano.widget.manager.WidgetManager
import com.talsano.widget.model.WidgetInfo
import com.talsano.widget.model.WidgetSize
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

/**
 * Widget broadcasts of the app's own:
 * - APPWIDGET_CREATE: the pin callback (the system adds the new appWidgetId) and the rebind of a
 *   placed widget to [pendingWidgetInfo]; the info is bound to the id, saved and drawn, and a
 *   requested pin reports its size on [widgetAddedFlow];
 * - ACTION_WEATHER_UPDATE: the hourly weather alarm; the weather is fetched again and the widget
 *   redrawn.
 */
class WidgetReceiver : WidgetReceiverBase() {
    lateinit var weatherRepository: WeatherRepository

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        val sizeOrdinal = intent.getIntExtra("widgetSize", 0)
        val size = WidgetSize.values().getOrElse(sizeOrdinal) { WidgetSize.SMALL }
        val widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        val appWidgetManager = AppWidgetManager.getInstance(context)
        when (intent.action) {
            ACTION_CREATE -> {
                if (isPinRequested) {
                    isPinRequested = false
                    AppDispatchers.scope.launch { widgetAddedFlow.emit(size.ordinal) }
                }
                val info = pendingWidgetInfo
                if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return
                pendingWidgetInfo = null
                val pendingResult = goAsync()
                AppDispatchers.scope.launch {
                    try {
                        if (info != null) {
                            info.widgetId = widgetId
                            FileUtils.writeTextToFile(context, WidgetManager.newWidgetPrefix + widgetId, PrefsUtils.gson.toJson(info))
                            WidgetManager.saveWidgetInfo(widgetId, info, size.ordinal)
                        }
                        WidgetManager.updateAppWidget(context, size, widgetId, appWidgetManager, info, null)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    } finally {
                        pendingResult.finish()
                    }
                }
            }
            ACTION_WEATHER_UPDATE -> {
                if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return
                val pendingResult = goAsync()
                AppDispatchers.scope.launch {
                    try {
                        // Fetches for the cached place; without one the redraw asks for a location.
                        CurrentLocationLoader(weatherRepository, weatherRepository.weatherStateFlow.value) {
                            WidgetManager.updateAppWidget(context, size, widgetId, appWidgetManager, null, ACTION_WEATHER_UPDATE)
                        }()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    } finally {
                        pendingResult.finish()
                    }
                }
            }
        }
    }

    companion object {
        const val ACTION_CREATE = "android.iconchanger.widget.action.APPWIDGET_CREATE"
        const val ACTION_WEATHER_UPDATE = "android.iconchanger.widget.action.ACTION_WEATHER_UPDATE"

        /** The widget to bind to the next placed or rebound widget; taken once. */
        @JvmStatic
        var pendingWidgetInfo: WidgetInfo? = null

        /** Set while a pin request started by the app waits for its callback. */
        @JvmStatic
        var isPinRequested = false

        /** The size ordinal of each widget the user pinned from the app. */
        @JvmStatic
        val widgetAddedFlow = MutableSharedFlow<Int>()
    }
}
