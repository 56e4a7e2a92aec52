/*
 * Serves as the shared AppWidgetProvider that each widget size extends, with getWidgetSize
 * selecting the size. Enable, disable, option and restore broadcasts are left to the base class,
 * which dispatches them to onEnabled and onDisabled. Other broadcasts resolve one widget id, then
 * on AppDispatchers.scope handle deletion, single updates and all-widget updates through
 * WidgetManager. An APPWIDGET_UPDATE that finds a WidgetInfo waiting in
 * WidgetReceiver.pendingWidgetInfo consumes it, binds it to the new id and saves it. goAsync keeps
 * the broadcast open until finishAsync runs at the end of the coroutine.
 */
package com.talsano.widget.provider

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import com.talsano.shortcut.common.utils.AppDispatchers
import com.talsano.shortcut.common.utils.FileUtils
import com.talsano.shortcut.common.utils.PrefsUtils
import com.talsano.widget.manager.WidgetManager
import com.talsano.widget.model.WidgetInfo
import com.talsano.widget.model.WidgetSize
import com.talsano.widget.receiver.WidgetReceiver
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import startup.InitState

abstract class BaseWidgetProvider: AppWidgetProvider() {

    /**
     * The enum's ordinal is the integer form passed to performUpdate, WidgetManager and
     * widgetSizeFlow.
     */
    abstract fun getWidgetSize(): WidgetSize

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        // InitState may already be initialized (a pin request from the app does it), so the
        // notification start is not tied to it; it is skipped while the service runs.
        if (!InitState.initialized.get()) {
            InitState.init()
        }
        WidgetManager.startNotificationIfNeeded(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The base class turns the broadcast into calls such as onEnabled and onDisabled before
        // the filtering below.
        super.onReceive(context, intent)
        val action = intent.action
        // These four actions are fully handled by the base-class dispatch above and carry no work
        // for the coroutine.
        if ("android.appwidget.action.APPWIDGET_UPDATE_OPTIONS" == action ||
                "android.appwidget.action.APPWIDGET_ENABLED" == action ||
                "android.appwidget.action.APPWIDGET_DISABLED" == action ||
                "android.appwidget.action.APPWIDGET_RESTORED" == action) {
            return
        }
        // Platform INVALID_APPWIDGET_ID is 0, so a broadcast without a single id leaves widgetId
        // at 0.
        var widgetId = 0
        try {
            widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        } catch (e:Exception) {}
        val extras = intent.extras
        val widgetIds = extras?.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS)
        // A broadcast with no single id but EXTRA_APPWIDGET_IDS of [5, 9] resolves to 9, the last
        // entry.
        if ((widgetId == -1 || widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) && widgetIds!=null && widgetIds.size > 0) {
            widgetId = widgetIds[widgetIds.size - 1]
        }

        val appWidgetManager = AppWidgetManager.getInstance(context)

        // goAsync lets the coroutine outlive onReceive; the pending result must be finished once,
        // either at the end of the coroutine or in the catch below.
        val pendingResult = goAsync()
        try {
            AppDispatchers.scope.launch {
                val realAction = intent.getStringExtra("realAction")
                val widgetSizeTmp: WidgetSize = getWidgetSize()

                val widgetSize = widgetSizeTmp.ordinal

                var widgetInfo: WidgetInfo? = null
                val pendingInfo = WidgetReceiver.pendingWidgetInfo
                // The pending info is taken only on a standard update broadcast, copied, and
                // cleared so a later update cannot bind it to another id.
                if (pendingInfo != null && TextUtils.equals("android.appwidget.action.APPWIDGET_UPDATE", action)) {
                    widgetInfo = WidgetManager.copyWidget(pendingInfo)
                    WidgetReceiver.pendingWidgetInfo = null
                }

                // Delete and update actions are handled first, then pending widget info is saved
                // for the new widget id.
                run {
                    // Deletion removes the stored widget and emits this size's ordinal on
                    // widgetSizeFlow from a separate coroutine; with no subscribers the emission
                    // is dropped.
                    if (TextUtils.equals("android.appwidget.action.APPWIDGET_DELETED", action) && widgetId != 0) {
                        WidgetManager.removeWidget(widgetId, context, getWidgetSize())
                        AppDispatchers.scope.launch { widgetSizeFlow.emit(getWidgetSize().ordinal) }
                    } else if (TextUtils.equals("android.appwidget.action.APPWIDGET_UPDATE", action)
                        || TextUtils.equals("android.iconchanger.widget.action.ACTION_APPWIDGET_UPDATE", action)) {
                        if (widgetId != 0) {
                            performUpdate(context, appWidgetManager, null, widgetSize, widgetId, realAction, widgetInfo)
                        }
                    } else if (TextUtils.equals("android.iconchanger.widget.action.ACTION_APPWIDGET_ALL_UPDATE", action)) {
                        // All widget ids of this size's provider class are fetched, but
                        // performUpdate uses that list only when widgetId resolved to 0.
                        val clsName = WidgetManager.getProviderClass(widgetSize)
                        val widgetIdx = appWidgetManager.getAppWidgetIds(ComponentName(context, clsName))
                        performUpdate(context, appWidgetManager, widgetIdx, widgetSize, widgetId, realAction, null)
                    }
                }
                run {
                    // add widget
                    if (widgetInfo != null) {
                        // The id is set before serializing so the saved JSON carries the new
                        // widget id.
                        widgetInfo.widgetId = widgetId
                        val newWidgetKey = WidgetManager.newWidgetPrefix + widgetId
                        try {
                            // Serialization or write failures are ignored, and saveWidgetInfo
                            // below still runs.
                            val json = PrefsUtils.gson.toJson(widgetInfo)
                            FileUtils.writeTextToFile(context, newWidgetKey, json)
                        } catch (e2: Throwable) {
                        }

                        // old photo widget and keep last time update
                        if ("photo" == widgetInfo.category) {
                            val keyTmp = WidgetManager.photoTimePrefix + widgetInfo.widgetId
                            // The time the photo widget went on the home screen, for photo_show/time
                            // when it is removed.
                            PrefsUtils.putLong(keyTmp, System.currentTimeMillis())
                        }

                        WidgetManager.saveWidgetInfo(widgetId, widgetInfo, widgetSize)
                    }
                }

                // cleanup
                finishAsync(this@BaseWidgetProvider, pendingResult)
            }
        } catch (e: Exception) {
            // Reached only if launching the coroutine throws, so the broadcast is still finished.
            try {
                if (pendingResult != null) {
                    pendingResult.finish()
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * widgetSize must be a valid WidgetSize ordinal, or the values() lookup throws; a nonzero
     * widgetId updates only that widget, otherwise every id in widgetIdx is updated.
     */
    fun performUpdate(context: Context, widgetManager: AppWidgetManager, widgetIdx: IntArray?, widgetSize: Int, widgetId: Int, realAction: String?, widgetInfo: WidgetInfo?) {
        val ins = WidgetManager
        val widgetSizeEnum = WidgetSize.values()[widgetSize]
        if (widgetId != 0) {
            ins.updateAppWidget(context, widgetSizeEnum, widgetId, widgetManager, widgetInfo, realAction)
        } else if (widgetIdx != null) {
            for (id in widgetIdx) {
                ins.updateAppWidget(context, widgetSizeEnum, id, widgetManager, widgetInfo, realAction)
            }
        }
    }

    companion object {
        @JvmStatic
        fun finishAsync(widgetProvider: BaseWidgetProvider?, pendingResult: BroadcastReceiver.PendingResult?) {
            try {
                if (pendingResult != null) {
                    pendingResult.finish()
                }
            } catch (e: Exception) {
            }
        }

        @JvmStatic
        val widgetSizeFlow: MutableSharedFlow<Int> = MutableSharedFlow<Int>()
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        // Reached through the base-class dispatch when the last widget of this provider is
        // removed.
        WidgetManager.onDisabled(context)
    }
}
