/*
 * Renders a system status panel inside home screen widgets and keeps that panel fed with change
 * events. createRemoteViews picks a layout by view type and size, then updateWidgetAsync fills it:
 * each updateX method reads one device state (Wi-Fi, Bluetooth, brightness, battery, storage,
 * location, mobile data or clock), sets an icon, text or progress bar, paints the tile through
 * applyBackground and makes the tile open a settings screen through bindLaunchAction. After a
 * render, the first helper instance to get there registers a brightness ContentObserver and an
 * EpReceiver for battery, Bluetooth, Wi-Fi and brightness broadcasts, with the shared activeCount
 * counting how many instances hold them. onWidgetUpdate gives back one instance's share, and when
 * the count reaches zero it unregisters both.
 */
package com.talsano.widget.widgethelper

import android.appwidget.AppWidgetManager
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.graphics.Paint
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.app.PendingIntent
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import com.talsano.shortcut.ShortCutApplication
import com.talsano.shortcut.common.utils.SystemUtils
import com.talsano.widget.model.WidgetInfo
import com.talsano.widget.model.WidgetSize
import com.talsano.widget.receiver.EpReceiver
import com.magicwidget.themepack.iconchanger.allfree.R
import startup.InitState
import androidx.core.content.ContextCompat
import systemstatus.StorageUtils
import java.lang.Math as ApiClient
import com.talsano.widget.widgethelper.setTextSize as A
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class SystemStatusWidgetHelper : BaseWidgetHelper() {
    /**
     * True while this instance holds one share of activeCount, so that registering and releasing
     * stay paired per instance.
     */
    private val registered = AtomicBoolean(false)

    companion object {
        // Number of helper instances that registered the shared observer and receiver
        private val activeCount = AtomicInteger(0)

        // Shared by all instances; its Handler uses the main Looper, so onChange runs on the main
        // thread. Each change of the brightness setting becomes an explicit broadcast to
        // EpReceiver carrying the custom BRIGHTNESS_CHANGE action, which is also one of the
        // actions the dynamic receiver's filter lists.
        private val brightnessObserver = object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean) {
                super.onChange(selfChange)
                val app = ShortCutApplication.holder
                val intent = Intent(app.application, EpReceiver::class.java)
                intent.action = "android.iconchanger.widget.action.BRIGHTNESS_CHANGE"

                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // Sent from the application context held by ShortCutApplication.holder, so it does
                // not depend on any widget's Context.
                app.application.sendBroadcast(intent)
            }
        }
    }

    /**
     * Releases this instance's share of the listeners. getAndSet(false) makes the call do nothing
     * unless this instance registered in updateWidgetAsync, so repeated calls from one instance
     * decrement activeCount only once. The context, size and info arguments are not used.
     */
    override fun onWidgetUpdate(context: Context?, widgetSize: WidgetSize, widgetInfo: WidgetInfo?) {
        if (!registered.getAndSet(false)) return
        val remaining = activeCount.decrementAndGet()
        if (remaining == 0) {
            val cr = ShortCutApplication.holder.application.contentResolver
            // With a null resolver the observer is left registered.
            cr?.unregisterContentObserver(brightnessObserver)
        }

        if (remaining == 0) {
            try {
                // Any exception from unregisterReceiver is swallowed, and finally still clears
                // InitState.receiver, so the next first registration creates a new EpReceiver.
                ShortCutApplication.holder.application.unregisterReceiver(InitState.receiver)
            } catch (e: Exception) {
            } finally {
                InitState.receiver = null
            }
        }
    }

    /**
     * Fills the views for one widget, then makes sure the shared listeners are registered.
     * EQUIPMENT_PANEL_TYPE_1 and every type not listed go through updateDefaultStyle.
     * EQUIPMENT_PANEL_TYPE_5 uses its own per-size sets of tiles. previewView is not read.
     */
    override suspend fun updateWidgetAsync(
        context: Context,
        views: RemoteViews,
        widgetInfo: WidgetInfo,
        widgetId: Int,
        widgetSize: WidgetSize,
        previewView: View?,
        appWidgetManager: AppWidgetManager
    ) {
        when (widgetInfo.getViewType()) {
            WidgetInfo.EQUIPMENT_PANEL_TYPE_1 -> updateDefaultStyle(context, views, widgetSize, widgetInfo, widgetId, appWidgetManager)
            WidgetInfo.EQUIPMENT_PANEL_TYPE_5 -> {
                when (widgetSize) {
                    WidgetSize.LARGE -> {
                        updateWifi(views, context, widgetId, widgetInfo)
                        // The clock tile is styled and bound directly here rather than through
                        // updateTime, so its text sizes stay as the layout defines them.
                        applyBackground(views, R.id.llTime, widgetInfo)
                        bindLaunchAction(
                            context,
                            views,
                            widgetId,
                            "android.settings.DATE_SETTINGS"
                        )
                        updateBluetooth(views, context, widgetId, widgetInfo)
                        updateBrightness(views, context, widgetId, widgetInfo)
                        updateBattery(views, context, widgetId, widgetInfo)
                        updateStorage(views, context, widgetId, widgetInfo)
                        updateLocation(views, context, widgetId, widgetInfo)
                    }

                    WidgetSize.MEDIUM -> {
                        applyBackground(views, R.id.llTime, widgetInfo)
                        bindLaunchAction(
                            context,
                            views,
                            widgetId,
                            "android.settings.DATE_SETTINGS"
                        )
                        updateBluetooth(views, context, widgetId, widgetInfo)
                        updateLocation(views, context, widgetId, widgetInfo)
                        updateWifi(views, context, widgetId, widgetInfo)
                    }

                    WidgetSize.SMALL -> {
                        updateBluetooth(views, context, widgetId, widgetInfo)
                        updateLocation(views, context, widgetId, widgetInfo)
                        updateWifi(views, context, widgetId, widgetInfo)
                    }
                }
                // Runs after the size branch, so TYPE_5 shows the mobile tile in small, medium and
                // large layouts alike.
                updateMobile(views, context, widgetId, widgetInfo)
            }

            else -> {
                updateDefaultStyle(context, views, widgetSize, widgetInfo, widgetId, appWidgetManager)
            }
        }
        // compareAndSet flips registered once per instance, so each instance adds at most one to
        // activeCount until onWidgetUpdate clears the flag; later renders of the same instance
        // skip this block.
        if (registered.compareAndSet(false, true)) {
            // The count is read and incremented in one step, so only the first helper to
            // get here registers the observer and the receiver.
            val count = activeCount.getAndIncrement()
            if (count == 0) {
                val cr = ShortCutApplication.holder.application.contentResolver
                // notifyForDescendants is true, so changes to URIs under the brightness URI also
                // reach the observer.
                cr?.registerContentObserver(
                    Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS), true,
                    brightnessObserver
                )
            }
            // The first active helper registers the shared status receiver
            if (count == 0) {
                // Kept in InitState so that onWidgetUpdate later unregisters this same object.
                InitState.receiver = EpReceiver()
                // Three system actions plus the custom action the brightness observer sends;
                // RECEIVER_NOT_EXPORTED limits delivery to the system and this app.
                val filter = IntentFilter()
                filter.addAction("android.intent.action.BATTERY_CHANGED")
                filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED")
                filter.addAction("android.net.wifi.WIFI_STATE_CHANGED")
                filter.addAction("android.iconchanger.widget.action.BRIGHTNESS_CHANGE")
                try {
                    // A registration failure is ignored; the count above stays incremented.
                    ContextCompat.registerReceiver(ShortCutApplication.holder.application, InitState.receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
                } catch (e: Exception) {
                }
            }
        }

    }

    /**
     * Shows the battery charge as text and as a bar from 0 to 100 on the battery tile, and binds
     * the tile to the power usage screen.
     */
    fun updateBattery(views: RemoteViews, context: Context, widgetId: Int, widgetInfo: WidgetInfo) {
        // The level is cached in SystemUtils; -1 means it has not been read yet
        var batteryPercent = SystemUtils.batteryPercent
        // The first successful read is stored in SystemUtils.batteryPercent, and later calls reuse
        // it without asking BatteryManager again.
        if (batteryPercent == -1) {
            try {
                val batteryManager = ShortCutApplication.holder.application
                    .getSystemService(Context.BATTERY_SERVICE) as BatteryManager
                // Fallback example: EXTRA_LEVEL 45 with EXTRA_SCALE 50 gives 45 * 100 / 50 = 90 by
                // integer division; a missing or zero scale, or no sticky broadcast, gives -1.
                batteryPercent = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
                // Devices without the capacity property answer Integer.MIN_VALUE: read the sticky
                // battery broadcast instead (-1 if none).
                if (batteryPercent < 0) batteryPercent = ContextCompat.registerReceiver(context, null, IntentFilter(Intent.ACTION_BATTERY_CHANGED), ContextCompat.RECEIVER_NOT_EXPORTED)
                    ?.let { b -> val scale = b.getIntExtra(BatteryManager.EXTRA_SCALE, -1); if (scale > 0) b.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100 / scale else -1 } ?: -1
                // If every read fails, -1 is stored again, so the next call retries; an exception
                // thrown before this line leaves the cache unset as well.
                SystemUtils.batteryPercent = batteryPercent
            } catch (e: Exception) {
            }
        }
        views.setTextViewText(R.id.tvBattery, "$batteryPercent%")
        views.setProgressBar(R.id.batteryProgress, 100, batteryPercent, false)
        applyBackground(views, R.id.llBattery, widgetInfo)
        bindLaunchAction(
            context,
            views,
            widgetId,
            "android.intent.action.POWER_USAGE_SUMMARY"
        )
    }


    /**
     * The icon is active only when an adapter exists and is enabled; a missing adapter or any
     * exception while asking shows the inactive icon.
     */
    fun updateBluetooth(views: RemoteViews, context: Context, widgetId: Int, widgetInfo: WidgetInfo) {
        var isBluetoothOn = true
        try {
            val bluetoothManager = context.applicationContext
                .getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            val adapter = bluetoothManager.adapter
            if (adapter == null || !adapter.isEnabled) {
                isBluetoothOn = false
            }
        } catch (e: Exception) {
            isBluetoothOn = false
        }
        views.setImageViewResource(
            R.id.ivBluetooth,
            if (isBluetoothOn) R.drawable.ic_ep_bluetooth_active else R.drawable.ic_ep_bluetooth
        )
        applyBackground(views, R.id.llBluetooth, widgetInfo)
        bindLaunchAction(
            context,
            views,
            widgetId,
            "android.settings.BLUETOOTH_SETTINGS"
        )
    }

    fun updateBrightness(
        views: RemoteViews,
        context: Context,
        widgetId: Int,
        widgetInfo: WidgetInfo
    ) {
        // Reads SCREEN_BRIGHTNESS as a value from 0 to 255 and scales it to a rounded percent with
        // java.lang.Math.round, imported here as ApiClient: 128 gives 128 / 255 * 100 = 50.2,
        // rounded to 50. A null resolver or any exception, such as a missing setting, shows 50.
        val brightness = try {
            val contentResolver = ShortCutApplication.holder.application.contentResolver
            if (contentResolver != null) {
                val value = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS)
                if (value == 0) 0 else ApiClient.round(value / 255f * 100f)
            } else {
                50
            }
        } catch (e: Exception) {
            e.printStackTrace()
            50
        }
        views.setTextViewText(R.id.tvBrightness, "$brightness%")
        // Only the bar gets a floor: values from 1 to 19 are drawn at 20 while the text keeps the
        // real number, and 0 stays 0. Example: a brightness of 5 shows 5% beside a bar at 20.
        val isSetWidget = if (brightness < 20 && brightness != 0) 20 else brightness
        views.setProgressBar(R.id.brightnessProgress, 100, isSetWidget, false)
        applyBackground(views, R.id.llBrightness, widgetInfo)
        bindLaunchAction(
            context,
            views,
            widgetId,
            "android.settings.DISPLAY_SETTINGS"
        )
    }

    fun updateLocation(views: RemoteViews, context: Context, widgetId: Int, widgetInfo: WidgetInfo) {
        // Location counts as on for any nonzero LOCATION_MODE. Only SettingNotFoundException is
        // caught, which shows the inactive icon; other exceptions go up to the caller.
        val gpsEnabled = try {
            Settings.Secure.getInt(
                context.applicationContext.contentResolver,
                Settings.Secure.LOCATION_MODE
            ) != 0
        } catch (e: Settings.SettingNotFoundException) {
            e.printStackTrace()
            false
        }
        views.setImageViewResource(
            R.id.ivLocation,
            if (gpsEnabled) R.drawable.ic_ep_location_active else R.drawable.ic_ep_location
        )
        applyBackground(views, R.id.llLocation, widgetInfo)
        bindLaunchAction(
            context,
            views,
            widgetId,
            "android.settings.LOCATION_SOURCE_SETTINGS"
        )
    }

    fun updateMobile(views: RemoteViews, context: Context, widgetId: Int, widgetInfo: WidgetInfo) {
        var mobileConnected = false
        try {
            val telephonyManager = context.applicationContext
                .getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val simState = telephonyManager.simState
            // Mobile data counts as on only when the SIM state is neither unknown nor absent and
            // the reflective getMobileDataEnabled call returns true; any failure, including a
            // missing method or a failed cast, leaves the inactive icon.
            if (simState != TelephonyManager.SIM_STATE_UNKNOWN && simState != TelephonyManager.SIM_STATE_ABSENT) {
                try {
                    val connectivityManager = context.applicationContext
                        .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    // Mobile data state is only available through a hidden API
                    val method = ConnectivityManager::class.java.getDeclaredMethod("getMobileDataEnabled")
                    method.isAccessible = true
                    mobileConnected = method.invoke(connectivityManager) as Boolean
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
        }
        views.setImageViewResource(
            R.id.ivMoble,
            if (mobileConnected) R.drawable.ic_ep_mobile_active else R.drawable.ic_ep_mobile
        )
        applyBackground(views, R.id.llMobile, widgetInfo)
        bindLaunchAction(
            context,
            views,
            widgetId,
            "android.settings.DATA_ROAMING_SETTINGS"
        )
    }

    fun updateStorage(views: RemoteViews, context: Context, widgetId: Int, widgetInfo: WidgetInfo) {
        val usage = StorageUtils.getStorageInfo(context)
        "ROM".also { views.setTextViewText(R.id.tvRom, it) }
        // Used share of storage as a rounded percent of the total: total 64 and available 16 give
        // (64 - 16) / 64 * 100 = 75. The values are turned into Float first so the division is not
        // integer division; a total of 0 yields NaN, which Math.round turns into 0.
        val progress =
            ApiClient.round(((usage.total.toFloat() - usage.available.toFloat()) / usage.total.toFloat()) * 100f)
        views.setTextViewText(
            R.id.tvProgress, "$progress%"
        )
        views.setProgressBar(R.id.storageProgress, 100, progress, false)
        applyBackground(views, R.id.llStorage, widgetInfo)

        bindLaunchAction(
            context,
            views,
            widgetId,
            "android.settings.INTERNAL_STORAGE_SETTINGS"
        )
    }

    /**
     * Sizes the clock text by widget size, then styles and binds the time tile. SMALL fits the
     * time text to the widget's width; MEDIUM and LARGE set fixed sizes for time, weekday and
     * month through A.
     */
    fun updateTime(
        views: RemoteViews,
        context: Context,
        widgetId: Int,
        widgetSize: WidgetSize,
        widgetInfo: WidgetInfo,
        appWidgetManager: AppWidgetManager
    ) {
        when (widgetSize) {
            WidgetSize.SMALL -> {
                val options = appWidgetManager.getAppWidgetOptions(widgetId)
                val widthDp = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
                // Converts the reported minimum width from dp to pixels and keeps 62 percent of it
                // as the room for the time text.
                val widthPx = (SystemUtils.dpToPxFloat(widthDp) * 0.62).toInt()
                var minSp = SystemUtils.scaleToScreenWidthInt(30).toFloat()
                var maxSp = SystemUtils.scaleToScreenWidthInt(40).toFloat()

                // A widget with no reported width gets 0 from the Bundle, so the width is 0 px and
                // the text size is set to 0.
                if (widthPx <= 0) {
                    minSp = 0f
                } else {
                    // Binary search for the largest text size that fits the available width
                    val tp = Paint()
                    // Bisects between the bounds: a midpoint whose measured "12:12" reaches
                    // widthPx becomes the new upper bound, any other the new lower bound. The loop
                    // ends when the bounds are within 0.5 px, leaving minSp at the largest tried
                    // size that fit, or at the starting lower bound if none did. Example with
                    // bounds 30 and 40 and text fitting up to 36: 35 fits, 37.5 and 36.25 do not,
                    // 35.625 and 35.9375 fit, and minSp ends at 35.9375.
                    while (maxSp - minSp > 0.5f) {
                        val midSp = (minSp + maxSp) / 2
                        tp.textSize = midSp
                        val measured =
                            tp.measureText("12:12")
                        if (measured >= widthPx) maxSp =
                            midSp else minSp = midSp
                    }
                }
                // Paint.textSize is measured in pixels, so the result is applied with
                // COMPLEX_UNIT_PX.
                views.setTextViewTextSize(
                    R.id.tvTime,
                    TypedValue.COMPLEX_UNIT_PX, minSp
                )
            }

            WidgetSize.MEDIUM -> {
                views.A(R.id.tvTime, 30)
                views.A(R.id.tvWeek, 14)
                views.A(R.id.tvMonth, 8)
            }

            else -> {
                views.A(R.id.tvTime, 56)
                views.A(R.id.tvWeek, 22)
                views.A(R.id.tvMonth, 13)
            }
        }
        applyBackground(views, R.id.llTime, widgetInfo)
        bindLaunchAction(
            context,
            views,
            widgetId,
            "android.settings.DATE_SETTINGS"
        )
    }

    /**
     * The icon follows WifiManager.isWifiEnabled, which is the radio state and not whether a
     * network is joined; any exception leaves the inactive icon.
     */
    fun updateWifi(views: RemoteViews, context: Context, widgetId: Int, widgetInfo: WidgetInfo) {
        var wifiEnabled = false
        try {
            val wifiManager = context.applicationContext
                .getSystemService(Context.WIFI_SERVICE) as WifiManager
            wifiEnabled = wifiManager.isWifiEnabled
        } catch (e: Exception) {
        }
        views.setImageViewResource(
            R.id.ivWifi,
            if (wifiEnabled) R.drawable.ic_ep_wifi_active else R.drawable.ic_ep_wifi
        )
        applyBackground(views, R.id.llWifi, widgetInfo)
        bindLaunchAction(
            context,
            views,
            widgetId,
            "android.settings.WIFI_SETTINGS"
        )
    }

    /**
     * Returns -1 for every widget info and size.
     */
    override fun getAsyncLayoutId(widgetInfo: WidgetInfo, widgetSize: WidgetSize): Int {
        return -1
    }

    override fun createRemoteViews(
        context: Context,
        widgetInfo: WidgetInfo,
        widgetSize: WidgetSize
    ): RemoteViews {
        val packageName = context.packageName
        // TYPE_5 gets the _t layouts and every other view type the _o layouts, one per size; each
        // inner when covers all three WidgetSize values, so no else branch is needed.
        val layoutId = when (widgetInfo.getViewType()) {
            WidgetInfo.EQUIPMENT_PANEL_TYPE_5 -> {
                when (widgetSize) {
                    WidgetSize.SMALL -> R.layout.e_p_s_t
                    WidgetSize.MEDIUM -> R.layout.e_p_m_t
                    WidgetSize.LARGE -> R.layout.e_p_l_t
                }
            }

            else -> {
                when (widgetSize) {
                    WidgetSize.SMALL -> R.layout.e_p_s_o
                    WidgetSize.MEDIUM -> R.layout.e_p_m_o
                    WidgetSize.LARGE -> R.layout.e_p_l_o
                }
            }
        }
        return RemoteViews(packageName, layoutId)
    }

    /**
     * Builds the standard panel: LARGE fills all eight tiles, MEDIUM all but location, and SMALL
     * only Bluetooth, time and battery. Each call sets its own views, so the order of the calls
     * does not change the result.
     */
    fun updateDefaultStyle(
        context: Context, views: RemoteViews, widgetSize: WidgetSize,
        widgetInfo: WidgetInfo, widgetId: Int, appWidgetManager: AppWidgetManager
    ) {
        when (widgetSize) {
            WidgetSize.LARGE -> {
                updateWifi(views, context, widgetId, widgetInfo)
                updateTime(views, context, widgetId, widgetSize, widgetInfo, appWidgetManager)
                updateBluetooth(views, context, widgetId, widgetInfo)
                updateBrightness(views, context, widgetId, widgetInfo)
                updateBattery(views, context, widgetId, widgetInfo)
                updateStorage(views, context, widgetId, widgetInfo)
                updateLocation(views, context, widgetId, widgetInfo)
                updateMobile(views, context, widgetId, widgetInfo)
            }

            WidgetSize.MEDIUM -> {
                updateWifi(views, context, widgetId, widgetInfo)
                updateTime(views, context, widgetId, widgetSize, widgetInfo, appWidgetManager)
                updateBluetooth(views, context, widgetId, widgetInfo)
                updateBrightness(views, context, widgetId, widgetInfo)
                updateBattery(views, context, widgetId, widgetInfo)
                updateStorage(views, context, widgetId, widgetInfo)
                updateMobile(views, context, widgetId, widgetInfo)
            }

            WidgetSize.SMALL -> {
                updateBluetooth(views, context, widgetId, widgetInfo)
                updateTime(views, context, widgetId, widgetSize, widgetInfo, appWidgetManager)
                updateBattery(views, context, widgetId, widgetInfo)
            }

        }
    }

    /**
     * Chooses one background drawable by view type and applies it through RemoteViews.setInt,
     * which calls setBackgroundResource on the view when the widget is drawn. TYPE_1 and types not
     * listed get the white transparent drawable.
     */
    fun applyBackground(views: RemoteViews, viewId: Int, widgetInfo: WidgetInfo) {
        val backgroundRes = when (widgetInfo.getViewType()) {
            WidgetInfo.EQUIPMENT_PANEL_TYPE_2 -> R.drawable.bg_eq_black_transparent
            WidgetInfo.EQUIPMENT_PANEL_TYPE_3 -> R.drawable.bg_ep_bubble
            WidgetInfo.EQUIPMENT_PANEL_TYPE_4 -> R.drawable.bg_ep_4
            WidgetInfo.EQUIPMENT_PANEL_TYPE_5 -> {
                when (widgetInfo.layoutSec) {
                    0 -> R.drawable.bg_ep_5
                    else -> R.drawable.bg_ep_5
                }
            }

            else -> R.drawable.bg_ep_white_transparent
        }
        views.setInt(viewId, "setBackgroundResource", backgroundRes)
    }

    /**
     * Makes the tile that matches a settings action open that action's screen. The action string
     * picks the container view; an action not listed binds nothing, and any exception, for example
     * while creating the PendingIntent, is dropped.
     */
    fun bindLaunchAction(context: Context, views: RemoteViews, widgetId: Int, action: String) {
        try {
            val viewId = when (action) {
                "android.settings.LOCATION_SOURCE_SETTINGS" -> R.id.llLocation
                "android.settings.BLUETOOTH_SETTINGS" -> R.id.llBluetooth
                "android.settings.WIFI_SETTINGS" -> R.id.llWifi
                "android.settings.DATA_ROAMING_SETTINGS" -> R.id.llMobile
                "android.settings.DATE_SETTINGS" -> R.id.llTime
                "android.settings.DISPLAY_SETTINGS" -> R.id.llBrightness
                "android.intent.action.POWER_USAGE_SUMMARY" -> R.id.llBattery
                "android.settings.INTERNAL_STORAGE_SETTINGS" -> R.id.llStorage
                else -> -1
            }
            if (viewId != -1) {
                val intent = Intent(action)
                // widgetId is the request code for every tile of one widget; the PendingIntents
                // still stay apart because their Intents differ by action, and FLAG_UPDATE_CURRENT
                // refreshes an existing one on each render. FLAG_IMMUTABLE is added only from API
                // 23, the first level that defines it.
                val pendingIntent = PendingIntent.getActivity(
                    context, widgetId, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT.or(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0)
                )
                views.setOnClickPendingIntent(viewId, pendingIntent)
            }
        } catch (e: Exception) {
        }
    }

}
