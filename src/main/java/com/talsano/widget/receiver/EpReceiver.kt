package com.talsano.widget.receiver

import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import com.talsano.shortcut.common.utils.SystemUtils
import com.talsano.widget.manager.WidgetManager
import com.talsano.widget.model.WidgetSize

/**
 * System-status and time broadcasts (battery, Bluetooth, Wi-Fi, brightness; time tick and
 * changes): each is passed to the three widget providers as ACTION_APPWIDGET_ALL_UPDATE with the
 * original action as realAction, and WidgetManager redraws the widgets that show it.
 */
class EpReceiver : EpReceiverBase() {
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        val action = intent.action ?: return
        if (Intent.ACTION_BATTERY_CHANGED == action) {
            val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            if (level >= 0 && scale > 0) {
                SystemUtils.batteryPercent = level * 100 / scale
            }
        }
        for (size in WidgetSize.values()) {
            val update = Intent(context, WidgetManager.getProviderClass(size.ordinal))
            update.action = "android.iconchanger.widget.action.ACTION_APPWIDGET_ALL_UPDATE"
            update.putExtra("realAction", action)
            context.sendBroadcast(update)
        }
    }
}
