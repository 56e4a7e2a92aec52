/*
 * Keeps the catalogue of home-screen widget designs and turns placed widgets into drawn views.
 * Saved designs live in a map from size ordinal to a list of designs. Unlocked designs live in a
 * separate list. Both are read lazily from JSON files in the app's private "saved_objects"
 * directory, cached in fields of this object, changed in memory, and then written back from the
 * app coroutine scope. For signed-in users, each library save or removal of a non-photo design is
 * also sent to the user API. updateAppWidget resolves a placed widget id to its design, filters
 * broadcast actions by category, picks or creates a category helper, and draws, or draws an empty
 * placeholder that opens the widget library.
 */
package com.talsano.widget.manager

import analytics.EventTracker
import android.annotation.SuppressLint
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.text.TextUtils
import android.widget.RemoteViews
import androidx.core.content.res.ResourcesCompat
import network.ApiClient
import com.google.android.gms.location.LocationServices
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.talsano.shortcut.ServiceStarterIdleHandler
import com.talsano.shortcut.ShortCutApplication
import com.talsano.shortcut.common.config.RemoteConfigRepository
import com.talsano.shortcut.common.utils.AppDispatchers
import com.talsano.shortcut.common.utils.FileUtils
import com.talsano.shortcut.common.utils.PrefsUtils
import com.talsano.shortcut.common.utils.SystemUtils
import com.talsano.widget.activity.WidgetLibraryActivity
import com.talsano.widget.model.WeatherBean
import com.talsano.widget.model.WidgetInfo
import com.talsano.widget.model.WidgetSize
import com.talsano.widget.notification.ForegroundNotification
import com.talsano.widget.notification.WidgetNotificationService
import com.talsano.widget.provider.BaseWidgetProvider
import com.talsano.widget.provider.Widget2x2Provider
import com.talsano.widget.provider.Widget4x2Provider
import com.talsano.widget.provider.Widget4x4Provider
import com.talsano.widget.receiver.WidgetReceiver
import com.talsano.widget.widgethelper.BaseWidgetHelper
import com.talsano.widget.widgethelper.CalendarWidgetHelper
import com.talsano.widget.widgethelper.ClockHelper
import com.talsano.widget.widgethelper.DailyQuoteHelper
import com.talsano.widget.widgethelper.DigitalClockHelper
import com.talsano.widget.widgethelper.PhotoWidgetHelper
import com.talsano.widget.widgethelper.SystemStatusWidgetHelper
import com.talsano.widget.widgethelper.WeatherHelper
import com.talsano.widget.widgethelper.WidgetHelper
import com.talsano.widget.widgethelper.WidgetHelperFactory
import com.magicwidget.themepack.iconchanger.allfree.R
import di.WeatherEntryPoint
import dagger.hilt.EntryPoints
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.login2.LoginManager2 as LoginManager
import org.json.JSONArray
import startup.InitState
import com.talsano.shortcut.app.user.api.UserApi
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.text.DateFormatSymbols
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Process-wide singleton, so every provider, receiver and activity shares the same cached library,
 * unlocked list, fonts and size caches.
 */
object WidgetManager {

    /**
     * Builds a new photo design whose id is "photo_" plus the current epoch milliseconds, so ids
     * differ only by creation time. The small, medium and large preview images come from the
     * remote config key "photo_preview_show", read as a JSON array of three strings.
     */
    fun createPhotoWidget(): WidgetInfo {
        val photoWidget = WidgetInfo(photoPrefix + System.currentTimeMillis(), null, category = "photo")
        val imgStr = RemoteConfigRepository.getString("photo_preview_show", "")
        // An absent or empty config value falls back to the built-in preview images for all three
        // sizes.
        if (TextUtils.isEmpty(imgStr)) {
            photoWidget.imgS = "https://cdn.assets.example/picture/themePack/20220922/s.png"
            photoWidget.imgM = "https://cdn.assets.example/picture/themePack/20220922/m.png"
            photoWidget.imgL = "https://cdn.assets.example/picture/themePack/20220922/l.png"
        } else {
            try {
                val imgArray = JSONArray(imgStr)
                // optString uses the built-in image for any index the array lacks. A one-element
                // array therefore sets only the small image from config.
                photoWidget.imgS = imgArray.optString(0, "https://cdn.assets.example/picture/themePack/20220922/s.png")
                photoWidget.imgM = imgArray.optString(1, "https://cdn.assets.example/picture/themePack/20220922/m.png")
                photoWidget.imgL = imgArray.optString(2, "https://cdn.assets.example/picture/themePack/20220922/l.png")
            } catch (_: Exception) {
            }
        }
        return photoWidget
    }

    /**
     * Maps a font key to a bundled font resource and caches the loaded Typeface per key. A null
     * key returns null without touching the cache.
     */
    fun loadTypeface(typeface: String?): Typeface? {
        typeface?.let {
            var typefaceResult = typefaceCache[it]
            if (typefaceResult == null) {
                // An unknown key maps to -1, which is not a valid resource id. getFont then
                // throws, the catch yields null, and nothing is cached, so the lookup is retried
                // on every call.
                val fontResId = when (it) {
                    "comfortaa" -> R.font.comfortaa
                    "righteous" -> R.font.righteous
                    "damion" -> R.font.damion
                    "hf_track" -> R.font.hf_track
                    "hf_intimate" -> R.font.hf_intimate
                    "dm" -> R.font.dm
                    "bebas" -> R.font.bebas
                    "quicksand" -> R.font.quicksand
                    "notable" -> R.font.notable
                    else -> -1
                }
                typefaceResult = try {
                    ResourcesCompat.getFont(ShortCutApplication.holder.application, fontResId)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
                // ConcurrentHashMap rejects null values
                if (typefaceResult != null) {
                    typefaceCache[it] = typefaceResult
                }
            }
            return typefaceResult
        }
        return null
    }

    /**
     * Returns the live cached list of unlocked designs and loads it from "widgets_unlock" on first
     * use. Callers mutate this same list, so saveUnlockedWidget must follow any change that should
     * persist.
     */
    fun getUnlockedWidgets(): MutableList<WidgetInfo> {
        if (unlockedWidgets != null) {
            return unlockedWidgets!!
        }
        var list: MutableList<WidgetInfo>?
        try {
            val dir = ShortCutApplication.holder.application.getDir("saved_objects", 0)
            val file = File(dir, "widgets_unlock")
            // A missing file or a directory with that name yields an empty list rather than an
            // error.
            list = if (!file.exists() || !file.isFile) {
                ArrayList()
            } else {
                PrefsUtils.gson.fromJson<MutableList<WidgetInfo>>(
                    file.readText(),
                    WidgetInfoListToken().type
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Any read or parse failure also starts from an empty list. The next save then
            // overwrites the unreadable file.
            list = ArrayList()
        }
        unlockedWidgets = list
        // Gson returns null for empty file text, so this fallback guarantees a non-null cached
        // list.
        return unlockedWidgets ?: ArrayList<WidgetInfo>().also { unlockedWidgets = it }
    }

    /**
     * Finds the design shown by a placed widget. It first scans the library list for that size for
     * an entry carrying this app widget id. If none matches, it reads the per-widget file
     * "new_widget_<id>". It returns null when neither source has it.
     */
    fun getWidgetInfo(widgetId: Int, sizeOrdinal: Int): WidgetInfo? {
        // An absent size key makes the scan a no-op rather than an error.
        getWidgetLibrary()[sizeOrdinal]?.forEach {
            if (it.widgetId == widgetId) {
                return it
            }
        }
        val fileName = newWidgetPrefix + widgetId.toString()
        var widgetInfo: WidgetInfo? = null
        try {
            val dir = ShortCutApplication.holder.application.getDir("saved_objects", 0)
            val file = File(dir, fileName)
            if (file.exists() && file.isFile) {
                widgetInfo = PrefsUtils.gson.fromJson<WidgetInfo>(
                    file.readText(),
                    WidgetInfoToken().type
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return widgetInfo
    }

    /**
     * Returns the live cached library map, keyed by WidgetSize ordinal, and loads it from
     * "widgets_library" on first use. Every save path below writes this same map object back to
     * disk.
     */
    fun getWidgetLibrary(): HashMap<Int, MutableList<WidgetInfo>> {
        if (libraryWidgets != null) {
            return libraryWidgets!!
        }
        var hashMap: HashMap<Int, MutableList<WidgetInfo>>?
        try {
            val dir = ShortCutApplication.holder.application.getDir("saved_objects", 0)
            val file = File(dir, "widgets_library")
            hashMap = if (!file.exists() || !file.isFile) {
                HashMap()
            } else {
                PrefsUtils.gson.fromJson<HashMap<Int, MutableList<WidgetInfo>>>(
                    file.readText(),
                    WidgetInfoMapToken().type
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // A corrupt or unreadable library file is replaced in memory by an empty map, so a
            // later save persists only what is added afterwards.
            hashMap = HashMap()
        }
        libraryWidgets = hashMap
        return libraryWidgets ?: HashMap<Int, MutableList<WidgetInfo>>().also { libraryWidgets = it }
    }

    /**
     * Returns the preview width and height in pixels for a size and caches the result per ordinal.
     * The cache is never cleared, so a later change of screen width is not reflected. With a
     * screen width of 1080, SMALL gives (464, 464), MEDIUM gives (939, 469) and LARGE gives (939,
     * 939).
     */
    fun getWidgetDimensions(type: WidgetSize): Pair<Int, Int> {
        val ordinal = type.ordinal
        val cachedValue = pixelSizeCache[ordinal]
        if (cachedValue != null) {
            return cachedValue
        }
        val sizeDimension = getSizeDimension(type)
        val pair = Pair(sizeDimension, when (type) {
            WidgetSize.SMALL -> getSizeDimension(type)
            WidgetSize.MEDIUM -> getSizeDimension(type) / 2
            WidgetSize.LARGE -> getSizeDimension(type)
        })
        pixelSizeCache[ordinal] = pair
        return pair
    }

    /**
     * Derives the side length from the screen width. SMALL uses 43 percent of the width; MEDIUM
     * and LARGE use 87 percent. The float result is truncated, so 1080 * 0.43 = 464.4 becomes 464.
     */
    fun getSizeDimension(sizeType: WidgetSize): Int {
        val screenWidth = SystemUtils.screenWidth
        return when (sizeType) {
            WidgetSize.SMALL -> (screenWidth * 0.43f).toInt()
            WidgetSize.MEDIUM, WidgetSize.LARGE -> (screenWidth * 0.87f).toInt()
        }
    }

    /**
     * Weekday names for the default locale at the time this object is first used. Index 0 is
     * empty, and Calendar.SUNDAY (1) through SATURDAY (7) index the names.
     */
    val weekdayNames = DateFormatSymbols.getInstance().weekdays

    /**
     * Reports how long a photo widget was shown, in whole minutes, from a start timestamp stored
     * under "photo_time_<id>". A value of 0 means no start was recorded, and nothing is logged.
     */
    fun logPhotoDuration(widgetId: Int) {
        val prefKey = photoTimePrefix + widgetId
        val timestamp = PrefsUtils.getLong(prefKey, 0L)
        if (timestamp != 0L) {
            try {
                // The integer divisions floor the result: a start 90.5 minutes ago is reported as
                // "90".
                val duration = (System.currentTimeMillis() - timestamp) / 1000 / 60
                val bundle = Bundle()
                bundle.putString("duration", duration.toString())
                EventTracker.logEvent("photo_show", "time", bundle)
            } catch (_: Exception) {
            }
            // The key is removed after logging, so each recorded start produces at most one event,
            // even when logging throws.
            PrefsUtils.remove(prefKey)
        }
    }

    /**
     * Detaches a design from a placed widget that was deleted. The photo duration is logged, the
     * library entry's widgetId is reset to 0 and persisted, the per-widget file is deleted, and
     * the widget's helper is cleared and dropped.
     */
    fun removeWidget(widgetId: Int, context: Context?, size: WidgetSize) {
        try {
            // When no design is found, this assertion throws. The catch at the end then skips
            // every step below, including helper cleanup.
            val widgetInfo = getWidgetInfo(widgetId, size.ordinal)!!
            if ("photo" == widgetInfo.category) {
                logPhotoDuration(widgetId)
            }
            // When the info came from the library scan, it is the library entry itself. Setting 0
            // here marks that entry as no longer placed, and updateWidgetInfo below persists the
            // change.
            widgetInfo.widgetId = 0
            val library = getWidgetLibrary()
            val widgets = library[size.ordinal]
            if (widgets != null && widgets.contains(widgetInfo)) {
                widgets.forEach {
                    if (it == widgetInfo) {
                        updateWidgetInfo(it, widgetInfo, true, library, size, widgets)
                    }
                }
            }
            // With a null context the per-widget file is left on disk, but the helper steps below
            // still run.
            context?.let { File(it.getDir("saved_objects", 0), newWidgetPrefix + widgetId).delete() }
            val helper = WidgetHelperFactory.helpers[widgetId]
            if (helper != null) {
                helper.widgetInfo = null
                // The helper's alarm is cancelled before its final update. This stops periodic
                // redraws aimed at an id that no longer exists.
                helper.cancelAlarm(context, true)
                helper.onWidgetUpdate(context, size, widgetInfo)
            }
            WidgetHelperFactory.helpers.remove(widgetId)
        } catch (_: Exception) {
        }
    }

    /**
     * Removes the first library entry equal to the given design from its size list and persists
     * the map. Signed-in users also get a background API call for non-photo designs.
     */
    fun removeWidgetFromLibrary(widget: WidgetInfo, widgetSize: WidgetSize) {
        // Double-checked creation of the login singleton, so both sync paths in this object see
        // the same instance.
        if (LoginManager.instance == null) {
            synchronized(LoginManager::class.java) {
                if (LoginManager.instance == null) {
                    LoginManager.instance = LoginManager()
                }
            }
        }
        val loginManager = LoginManager.instance
        if (loginManager != null && loginManager.isSignedIn() && "photo" != widget.category) {
            AppDispatchers.appScope.launch {
                try {
                    // Cached Retrofit service lookup
                    val name = UserApi::class.java.name
                    var service: Any? = ApiClient.serviceCache?.get(name)
                    if (service == null) {
                        try {
                            service = ApiClient.retrofit?.create(UserApi::class.java)
                            if (service != null) {
                                ApiClient.serviceCache?.put(name, service)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    // If both the cache and Retrofit produce nothing, this cast throws. The outer
                    // catch then drops the remote call silently, and the local removal below still
                    // happens.
                    val api = service as UserApi
                    api.removeWidget("widget", widget.id, widgetSize.ordinal.toString())
                } catch (_: Exception) {
                }
            }
        }
        val library = getWidgetLibrary()
        // A missing size key is treated as an empty list. The map is still written back, so the
        // key exists and is saved even when nothing was removed.
        val widgets = library[widgetSize.ordinal] ?: ArrayList()
        val iter = widgets.listIterator()
        while (iter.hasNext()) {
            if (iter.next() == widget) {
                iter.remove()
                // Only the first matching entry is removed. Duplicates of the same design stay in
                // the list.
                break
            }
        }
        library[widgetSize.ordinal] = widgets
        // Persisting is asynchronous. The in-memory map is already updated when this method
        // returns, but the file may not be yet.
        AppDispatchers.appScope.launch {
            try {
                val jsonString = PrefsUtils.gson.toJson(library)
                val application = ShortCutApplication.holder.application
                FileUtils.writeTextToFile(application, "widgets_library", jsonString)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    fun requestPinWidget(context: Context, widgetSize: WidgetSize, widgetInfo: WidgetInfo): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // Makes sure the app's startup receiver state is set up before a widget can
                // appear.
                InitState.init()
                val appWidgetManager = context.getSystemService(AppWidgetManager::class.java)
                if (appWidgetManager.isRequestPinAppWidgetSupported) {
                    val intent = Intent(context, WidgetReceiver::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.action = "android.iconchanger.widget.action.APPWIDGET_CREATE"
                    intent.putExtra("widgetSize", widgetSize.ordinal)
                    // The design travels through a static field instead of the intent. The
                    // receiver of the creation broadcast is expected to pick it up, and it is
                    // cleared here only when the request throws.
                    WidgetReceiver.pendingWidgetInfo = widgetInfo

                    val providerClass = when (widgetSize) {
                        WidgetSize.SMALL -> Widget2x2Provider::class.java
                        WidgetSize.MEDIUM -> Widget4x2Provider::class.java
                        WidgetSize.LARGE -> Widget4x4Provider::class.java
                    }
                    // The success callback is a broadcast to WidgetReceiver with request code 0.
                    // FLAG_UPDATE_CURRENT makes a newer request replace the extras of an older
                    // pending one. From API 31 it must be mutable so the system can add the new
                    // app widget id to it.
                    return appWidgetManager.requestPinAppWidget(
                        ComponentName(context, providerClass),
                        intent.extras,
                        PendingIntent.getBroadcast(
                            context,
                            0,
                            intent,
                            PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
                        )
                    )
                }
            } catch (e: Exception) {
                WidgetReceiver.pendingWidgetInfo = null
                e.printStackTrace()
            }
        }
        return false
    }

    /**
     * Appends a design to the unlocked list and writes the whole list to "widgets_unlock"
     * synchronously on the calling thread. Duplicates are not checked, so unlocking twice stores
     * two entries.
     */
    fun saveUnlockedWidget(widget: WidgetInfo) {
        if (unlockedWidgets == null) {
            unlockedWidgets = getUnlockedWidgets()
        }
        try {
            unlockedWidgets?.add(widget)
        } catch (_: Exception) {
        }
        unlockedWidgets?.let {
            try {
                val jsonString = PrefsUtils.gson.toJson(it)
                val application = ShortCutApplication.holder.application
                FileUtils.writeTextToFile(application, "widgets_unlock", jsonString)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Adds a design to the library for a size, or updates the matching entry in place. For
     * signed-in users, the save is also sent to the user API for non-photo designs.
     */
    fun saveWidgetLibrary(widgetSize: WidgetSize, widget: WidgetInfo) {
        if (LoginManager.instance == null) {
            synchronized(LoginManager::class.java) {
                if (LoginManager.instance == null) {
                    LoginManager.instance = LoginManager()
                }
            }
        }
        val loginManager = LoginManager.instance
        if (loginManager != null && loginManager.isSignedIn() && widget.category != "photo") {
            AppDispatchers.appScope.launch {
                try {
                    // Cached Retrofit service lookup
                    val name = UserApi::class.java.name
                    var service: Any? = ApiClient.serviceCache?.get(name)
                    if (service == null) {
                        try {
                            service = ApiClient.retrofit?.create(UserApi::class.java)
                            if (service != null) {
                                ApiClient.serviceCache?.put(name, service)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    val api = service as UserApi
                    api.saveWidget("widget", widget.id, widgetSize.ordinal.toString())
                } catch (_: Exception) {
                }
            }
        }
        val library = getWidgetLibrary()
        val widgets = library[widgetSize.ordinal] ?: ArrayList()
        if (!widgets.contains(widget)) {
            // A copy is stored so that later edits to the caller's object do not silently change
            // the library entry.
            widgets.add(copyWidget(widget))
            library[widgetSize.ordinal] = widgets
            AppDispatchers.appScope.launch {
                try {
                    val jsonString = PrefsUtils.gson.toJson(library)
                    val application = ShortCutApplication.holder.application
                    FileUtils.writeTextToFile(application, "widgets_library", jsonString)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } else {
            widgets.forEach {
                if (it == widget) {
                    // For an existing entry, fields are copied with copyId false, so the entry
                    // keeps the app widget id it is already placed on.
                    updateWidgetInfo(it, widget, false, library, widgetSize, widgets)
                }
            }
        }
    }

    /**
     * Redraws one placed widget in response to an update or a system broadcast named by action.
     * The design comes from widgetInfo when given; otherwise it is looked up by id and size.
     */
    fun updateAppWidget(
        context: Context,
        size: WidgetSize,
        widgetId: Int,
        appWidgetManager: AppWidgetManager,
        widgetInfo: WidgetInfo?,
        action: String?
    ) {
        var widget: WidgetInfo? = null
        // Id 0 is the value removeWidget uses for an unplaced entry. Here it triggers cleanup of
        // file and helper only, and no drawing.
        if (widgetId == 0) {
            File(context.getDir("saved_objects", 0), newWidgetPrefix + widgetId).delete()
            val helper = WidgetHelperFactory.helpers[widgetId]
            if (helper != null) {
                helper.widgetInfo = null
                helper.cancelAlarm(context, true)
                helper.onWidgetUpdate(context, size, widgetInfo)
            }
            try {
                WidgetHelperFactory.helpers.remove(widgetId)
            } catch (_: Exception) {
            }
            return
        }
        try {
            widget = widgetInfo ?: getWidgetInfo(widgetId, size.ordinal)
        } catch (e: Exception) {
        }
        "getWidgetInfo widgetId = $widgetId widget == null ${widget == null}"

        // With no design or no category, the size-specific empty layout is drawn, and tapping it
        // opens the library for this widget.
        if (widget == null || TextUtils.isEmpty(widget.category)) {
            "drawAppWidget drawEmptyWidget = ${size.name}"
            val layoutRes = when (size) {
                WidgetSize.SMALL -> R.layout.widget_layout_small_empty
                WidgetSize.MEDIUM -> R.layout.widget_layout_medium_empty
                WidgetSize.LARGE -> R.layout.widget_layout_large_empty
            }
            val views = RemoteViews(context.packageName, layoutRes)
            setLibraryClickIntent(context, widgetId, size, views)
            try {
                appWidgetManager.updateAppWidget(widgetId, views)
            } catch (_: Exception) {
            }
        } else {
            // Connectivity, brightness, Bluetooth and battery broadcasts only redraw the system
            // status design. For every other category they return early, so those widgets are not
            // redrawn on each event.
            if ((action == "android.net.wifi.WIFI_STATE_CHANGED" ||
                        action == "android.iconchanger.widget.action.BRIGHTNESS_CHANGE" ||
                        action == "android.bluetooth.adapter.action.STATE_CHANGED" ||
                        action == "android.intent.action.BATTERY_CHANGED") &&
                !TextUtils.equals("equipment_panel", widget.category)
            ) {
                "return CONNECTIVITY_ACTION widgetCategory = ${widget.category} widgetId = $widgetId"
                return
            }
            // The per-minute tick redraws only digital clocks.
            if (TextUtils.equals("android.intent.action.TIME_TICK", action) &&
                !TextUtils.equals("digital_clock", widget.category)
            ) {
                "return ACTION_TIME_TICK widgetCategory = ${widget.category} widgetId = $widgetId"
                return
            }
            // Time, timezone and unlock events redraw only digital clock, weather and calendar
            // designs. Any other action, including null, falls through for all categories.
            if (TextUtils.equals("android.intent.action.TIME_SET", action) ||
                TextUtils.equals("android.intent.action.TIMEZONE_CHANGED", action) ||
                TextUtils.equals("android.intent.action.USER_PRESENT", action)
            ) {
                if (!TextUtils.equals("digital_clock", widget.category) &&
                    !TextUtils.equals("weather", widget.category) &&
                    !TextUtils.equals("calendar", widget.category)
                ) {
                    "return ACTION_TIME_CHANGED widgetCategory = ${widget.category} widgetId = $widgetId"
                    return
                }
            }

            // draw tells the helper whether this is a first render. It is true when a new helper
            // is created and registered for the widget id, and false when the stored helper
            // already has the right type for the category.
            var draw = false
            var helper: BaseWidgetHelper?

            if (widget.category == null) {
                helper = null
                draw = true
            } else {
                helper = WidgetHelperFactory.getHelper(widgetId)
                when (widget.category) {
                    "clock" -> {
                        // The helper type must match the category. If the user switches a widget
                        // to another design, the old helper is replaced and the new one draws from
                        // scratch.
                        if (helper is ClockHelper) {
                            draw = false
                        } else {
                            helper = ClockHelper()
                            WidgetHelperFactory.helpers[widgetId] = helper
                            draw = true
                        }
                    }
                    "digital_clock" -> {
                        if (helper is DigitalClockHelper) {
                            draw = false
                        } else {
                            helper = DigitalClockHelper()
                            WidgetHelperFactory.helpers[widgetId] = helper
                            draw = true
                        }
                    }
                    "daily_quote" -> {
                        if (helper is DailyQuoteHelper) {
                            draw = false
                        } else {
                            helper = DailyQuoteHelper()
                            WidgetHelperFactory.helpers[widgetId] = helper
                            draw = true
                        }
                    }
                    "calendar" -> {
                        if (helper is CalendarWidgetHelper) {
                            draw = false
                        } else {
                            helper = CalendarWidgetHelper()
                            WidgetHelperFactory.helpers[widgetId] = helper
                            draw = true
                        }
                    }
                    "photo" -> {
                        if (helper is PhotoWidgetHelper) {
                            draw = false
                        } else {
                            helper = PhotoWidgetHelper()
                            WidgetHelperFactory.helpers[widgetId] = helper
                            draw = true
                        }
                    }
                    "weather" -> {
                        if (helper is WeatherHelper) {
                            draw = false
                        } else {
                            // The weather repository is taken from the Hilt entry point because
                            // this object is not injected.
                            val weatherSpUtils = EntryPoints.get(ShortCutApplication.holder.application, WeatherEntryPoint::class.java).getWeatherRepository()
                            helper = WeatherHelper(weatherSpUtils)
                            WidgetHelperFactory.helpers[widgetId] = helper
                            draw = true
                        }
                    }
                    "equipment_panel" -> {
                        if (helper is SystemStatusWidgetHelper) {
                            draw = false
                        } else {
                            helper = SystemStatusWidgetHelper()
                            WidgetHelperFactory.helpers[widgetId] = helper
                            draw = true
                        }
                    }
                    else -> {
                        helper = null
                        draw = true
                    }
                }
            }

            if (helper is WeatherHelper) {
                "drawAppWidget widgetSize = ${size.name} widgetCategory = ${widget.category} widgetId = $widgetId"
                // Time-set broadcasts never redraw weather widgets, even though the earlier filter
                // lets them through.
                if (!TextUtils.equals("android.intent.action.TIME_SET", action)) {
                    try {
                        val weatherSpUtils =
                            EntryPoints.get(ShortCutApplication.holder.application, WeatherEntryPoint::class.java)
                                .getWeatherRepository()
                        // A new weather helper with cached weather draws at once without checking
                        // how fresh the data is.
                        if (draw && weatherSpUtils.loadWeather() != null) {
                            drawWidget(helper, context, widget, widgetId, size, appWidgetManager, draw)
                        } else {
                            // A timezone change forces a fresh location and weather fetch even
                            // when the cache is still valid.
                            val needUpdate = TextUtils.equals(
                                "android.intent.action.TIMEZONE_CHANGED",
                                action
                            )
                            // Draws only when weather data is present. A null result leaves the
                            // widget as it was.
                            val drawAction: (WeatherBean?) -> Unit = { weatherBean ->
                                if (weatherBean != null) {
                                    drawWidget(
                                        helper,
                                        context,
                                        widget,
                                        widgetId,
                                        size,
                                        appWidgetManager,
                                        draw
                                    )
                                }
                            }
                            // The cache stays valid until the top of the hour after the last
                            // update. For an update at 10:20 the limit is 60 - 20 = 40 minutes: at
                            // 10:50 the cache is used, and at 11:05 a new fetch starts. If
                            // formatting fails, the limit stays at 60 minutes.
                            var minutes = 60L
                            try {
                                minutes = (60L - SimpleDateFormat("mm").format(
                                    Date(weatherSpUtils.lastUpdateTime)
                                ).toInt())
                            } catch (_: Exception) {
                            }
                            try {
                                if (!needUpdate && weatherSpUtils.loadWeather() != null &&
                                    System.currentTimeMillis() - weatherSpUtils.lastUpdateTime <
                                    TimeUnit.MINUTES.toMillis(minutes)
                                ) {
                                    drawAction(weatherSpUtils.loadWeather())
                                } else {
                                    val fusedLocationClient = LocationServices.getFusedLocationProviderClient(
                                        ShortCutApplication.holder.application
                                    )
                                    // Both listeners receive the repository and drawAction, so
                                    // drawing happens asynchronously after this method has
                                    // returned.
                                    fusedLocationClient.getCurrentLocation(
                                        104, // low-power priority
                                        NeverCancellationToken()
                                    )
                                        .addOnSuccessListener(LocationSuccessListener(weatherSpUtils, drawAction))
                                        .addOnFailureListener(LocationFailureListener(weatherSpUtils, drawAction))
                                }
                            } catch (e: Exception) {
                                try {
                                    // On failure, drawAction(null) draws nothing, so the widget
                                    // keeps its last rendering.
                                    drawAction(null)
                                } catch (_: Exception) {
                                }
                            }
                        }
                    } catch (_: Exception) {
                    }
                }
            } else {
                "drawAppWidget widgetSize = ${size.name} widgetCategory = ${widget.category} widgetId = $widgetId"
                drawWidget(helper, context, widget, widgetId, size, appWidgetManager, draw)
            }
        }
    }

    /**
     * Copies design fields from newWidget onto widgetInfo in place, keeping object identity so
     * list entries stay the same objects. The app widget id is overwritten only when copyId is
     * true, and name is left untouched.
     */
    fun copyWidgetFields(widgetInfo: WidgetInfo, newWidget: WidgetInfo, copyId: Boolean) {
        if (copyId) {
            widgetInfo.widgetId = newWidget.widgetId
        }
        widgetInfo.photos = newWidget.photos
        widgetInfo.photoPreview = newWidget.photoPreview
        widgetInfo.photoRandom = newWidget.photoRandom
        widgetInfo.photoFrame = newWidget.photoFrame
        widgetInfo.textGravity = newWidget.textGravity
        widgetInfo.text = newWidget.text
        widgetInfo.font = newWidget.font
        widgetInfo.textColor = newWidget.textColor
        widgetInfo.textSize = newWidget.textSize
        widgetInfo.timeUnit = newWidget.timeUnit
        widgetInfo.widgetLayout = newWidget.widgetLayout
        widgetInfo.vip = newWidget.vip
        widgetInfo.dailyQuote = newWidget.dailyQuote
        widgetInfo.bgS = newWidget.bgS
        widgetInfo.bgM = newWidget.bgM
        widgetInfo.bgL = newWidget.bgL
        widgetInfo.bgSec = newWidget.bgSec
        widgetInfo.layoutSec = newWidget.layoutSec
        widgetInfo.imgS = newWidget.imgS
        widgetInfo.imgM = newWidget.imgM
        widgetInfo.imgL = newWidget.imgL
        widgetInfo.dailyQuote = newWidget.dailyQuote
        widgetInfo.category = newWidget.category
        widgetInfo.img = newWidget.img
        widgetInfo.id = newWidget.id
    }

    /**
     * Copies design fields onto a library entry, puts the size list back under its key, and
     * persists the whole library map asynchronously.
     */
    fun updateWidgetInfo(
        widgetInfo: WidgetInfo,
        newWidget: WidgetInfo,
        copyId: Boolean,
        library: HashMap<Int, MutableList<WidgetInfo>>,
        widgetSize: WidgetSize,
        widgets: MutableList<WidgetInfo>
    ) {
        copyWidgetFields(widgetInfo, newWidget, copyId)
        library[widgetSize.ordinal] = widgets
        AppDispatchers.appScope.launch {
            try {
                val jsonString = PrefsUtils.gson.toJson(library)
                val application = ShortCutApplication.holder.application
                FileUtils.writeTextToFile(application, "widgets_library", jsonString)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Returns scale multiplied by a density factor computed once and cached. The screen density is
     * clamped to 300–400 dpi and divided by 300, so 240 dpi gives 1.0, 320 gives about 1.067 and
     * 480 gives about 1.333. A field value of 0 means not yet computed.
     */
    fun scaleByDensity(scale: Float): Float {
        if (densityScale == 0f) {
            var densityDpi = ShortCutApplication.holder.application
                .resources.displayMetrics.densityDpi
            if (densityDpi < 300) {
                densityDpi = 300
            }
            densityScale = (if (densityDpi > 400) 400 else densityDpi) / 300f
        }
        return densityScale * scale
    }

    /**
     * Creates a new WidgetInfo carrying every listed field, including widgetId and name.
     * Collection fields such as photos refer to the same objects as the source.
     */
    fun copyWidget(widget: WidgetInfo): WidgetInfo {
        return WidgetInfo(
            dailyQuote = widget.dailyQuote,
            id = widget.id,
            img = widget.img,
            name = widget.name,
            font = widget.font,
            photos = widget.photos,
            category = widget.category,
            photoRandom = widget.photoRandom,
            photoPreview = widget.photoPreview,
            widgetId = widget.widgetId,
            imgS = widget.imgS,
            imgM = widget.imgM,
            imgL = widget.imgL,
            photoFrame = widget.photoFrame,
            textGravity = widget.textGravity,
            text = widget.text,
            textSize = widget.textSize,
            timeUnit = widget.timeUnit,
            bgS = widget.bgS,
            bgM = widget.bgM,
            bgL = widget.bgL,
            bgSec = widget.bgSec,
            layoutSec = widget.layoutSec,
            textColor = widget.textColor,
            widgetLayout = widget.widgetLayout,
            vip = widget.vip
        )
    }

    /**
     * Hands drawing to the helper. A null helper does nothing, and any exception from drawing is
     * swallowed, so one failing widget does not stop others from updating.
     */
    fun drawWidget(
        helper: WidgetHelper?,
        context: Context,
        widget: WidgetInfo,
        widgetId: Int,
        size: WidgetSize,
        appWidgetManager: AppWidgetManager,
        init: Boolean
    ) {
        try {
            helper?.let {
                (it as BaseWidgetHelper).draw(context, widget, widgetId, size, appWidgetManager, init)
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Returns width and height scale factors capped at 1. MEDIUM halves the shrink: 0.6 gives 1 -
     * 0.4 / 2 = 0.8, while the other sizes keep 0.6. An input of 1.4 gives 1.2 for MEDIUM, and
     * both results cap at 1.0.
     */
    fun getScaleFactors(widgetSize: WidgetSize, scaleFactor: Float): Pair<Float, Float> {
        val width = if (widgetSize == WidgetSize.MEDIUM) 1.0f - (1.0f - scaleFactor) / 2.0f else scaleFactor
        val height = if (widgetSize == WidgetSize.MEDIUM) 1.0f - (1.0f - scaleFactor) / 2.0f else scaleFactor
        return Pair(if (width > 1.0f) 1.0f else width, if (height > 1.0f) 1.0f else height)
    }

    /**
     * Maps a size ordinal to its provider class. Any unknown ordinal falls back to the 2x2
     * provider.
     */
    fun getProviderClass(sizeOrdinal: Int): Class<out BaseWidgetProvider> {
        return when (sizeOrdinal) {
            WidgetSize.SMALL.ordinal -> Widget2x2Provider::class.java
            WidgetSize.MEDIUM.ordinal -> Widget4x2Provider::class.java
            WidgetSize.LARGE.ordinal -> Widget4x4Provider::class.java
            else -> Widget2x2Provider::class.java
        }
    }

    fun getSizeName(widgetSize: WidgetSize): String {
        return when (widgetSize) {
            WidgetSize.SMALL -> "small"
            WidgetSize.MEDIUM -> "medium"
            WidgetSize.LARGE -> "large"
        }
    }

    /**
     * Picks a count from the available width. LARGE always gets 10 and MEDIUM gets 3 or 4. SMALL
     * gets fewer as the width grows past the scaled thresholds of 16, 18, 22 and 28, and 10 below
     * the smallest.
     */
    fun getCellCount(maxWidth: Float, widgetSize: WidgetSize): Int {
        val scaledWidth = SystemUtils.scaleToScreenWidth(maxWidth)
        return when {
            widgetSize == WidgetSize.LARGE -> 10
            widgetSize == WidgetSize.MEDIUM -> {
                if (scaledWidth >= SystemUtils.scaleToScreenWidthInt(26)) 3 else 4
            }
            scaledWidth >= SystemUtils.scaleToScreenWidthInt(28) -> 3
            scaledWidth >= SystemUtils.scaleToScreenWidthInt(22) -> 4
            scaledWidth >= SystemUtils.scaleToScreenWidthInt(18) -> 5
            scaledWidth >= SystemUtils.scaleToScreenWidthInt(16) -> 6
            else -> 10
        }
    }

    /**
     * A design counts as unlocked only if its id is non-empty and equals the id of an entry in the
     * unlocked list. Other fields are ignored, and a null design is never unlocked.
     */
    fun isUnlocked(widget: WidgetInfo?): Boolean {
        widget ?: return false
        val unlockedList = getUnlockedWidgets()
        try {
            unlockedList.forEach {
                if (!TextUtils.isEmpty(widget.id) && widget.id == it.id) {
                    return true
                }
            }
        } catch (_: Exception) {
        }
        return false
    }

    /**
     * Runs when a provider loses its last widget. The three providers are checked together, so
     * teardown happens only when no widget of any size remains.
     */
    fun onDisabled(context: Context?) {
        context?.let { ctx ->
            AppDispatchers.appScope.launch {
                val appWidgetManager = AppWidgetManager.getInstance(ctx)
                val ids2x2 = appWidgetManager.getAppWidgetIds(ComponentName(ctx, Widget2x2Provider::class.java))
                val ids4x2 = appWidgetManager.getAppWidgetIds(ComponentName(ctx, Widget4x2Provider::class.java))
                val ids4x4 = appWidgetManager.getAppWidgetIds(ComponentName(ctx, Widget4x4Provider::class.java))
                if (ids2x2.isEmpty() && ids4x2.isEmpty() && ids4x4.isEmpty()) {
                    try {
                        withContext(Dispatchers.Main) {
                            try {
                                // The receiver is unregistered on the main thread. The finally
                                // block resets the init state even when unregistering throws, so a
                                // later InitState.init() can register it again.
                                ShortCutApplication.holder.application.unregisterReceiver(InitState.receiver)
                            } catch (_: Exception) {
                            } finally {
                                InitState.initialized.set(false)
                                InitState.receiver = null
                            }
                            // The foreground service stops five seconds after teardown. This
                            // suspends only this coroutine and does not block the main thread.
                            delay(5000L)
                            ForegroundNotification.stopService(ctx.applicationContext)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * Binds a design to a placed widget id. The caller's object gets the id first, and then every
     * equal library entry for that size takes all its fields, including the id. A persist is
     * launched once per match.
     */
    fun saveWidgetInfo(widgetId: Int, widget: WidgetInfo, sizeOrdinal: Int) {
        val library = getWidgetLibrary()
        val widgets = library[sizeOrdinal]
        widget.widgetId = widgetId
        // When the size list does not exist, nothing is saved and only the caller's object carries
        // the new id.
        widgets?.forEach {
            if (it == widget) {
                copyWidgetFields(it, widget, true)
                library[sizeOrdinal] = widgets
                AppDispatchers.appScope.launch {
                    try {
                        val jsonString = PrefsUtils.gson.toJson(library)
                        val application = ShortCutApplication.holder.application
                        FileUtils.writeTextToFile(application, "widgets_library", jsonString)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * File-name prefix for the per-widget design file, followed by the app widget id.
     */
    const val newWidgetPrefix = "new_widget_"
    const val photoPrefix = "photo_"
    /**
     * Preference-key prefix for the photo display start timestamp, followed by the app widget id.
     */
    const val photoTimePrefix = "photo_time_"
    /**
     * Cache for getWidgetLibrary, keyed by size ordinal. It is null until the first load and
     * afterwards is the single instance every save writes out.
     */
    var libraryWidgets: HashMap<Int, MutableList<WidgetInfo>>? = null
    @JvmField
    var unlockedWidgets: MutableList<WidgetInfo>? = null
    /**
     * Loaded fonts by key. Failed loads are not stored, so they are retried on the next call.
     */
    val typefaceCache = ConcurrentHashMap<String, Typeface>()
    /**
     * Preview pixel sizes by WidgetSize ordinal, computed once per size.
     */
    val pixelSizeCache = ConcurrentHashMap<Int, Pair<Int, Int>>()
    var densityScale = 0f

    /**
     * Makes the whole widget open the library screen for this widget id and size. The request code
     * is the widget id, so each placed widget keeps its own PendingIntent and extras.
     */
    fun setLibraryClickIntent(context: Context, widgetId: Int, size: WidgetSize, views: RemoteViews?) {
        // A null views object makes this a no-op.
        views ?: return
        try {
            val intent = Intent(context, WidgetLibraryActivity::class.java).apply {
                putExtra("appWidgetId", widgetId)
                putExtra("widgetSize", size.ordinal)
                putExtra("source", "widget")
                // Clear-task together with new-task starts the library in a fresh task, even when
                // a previous one is still open.
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            views.setOnClickPendingIntent(
                R.id.widgetContainer,
                PendingIntent.getActivity(
                    context,
                    widgetId,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
                )
            )
        } catch (_: Exception) {
        }
    }

    /**
     * Starts the notification service only if it is not already running. The start is deferred to
     * an idle handler on the calling thread's message queue, so it waits until that thread has
     * finished its pending work.
     */
    fun startNotificationIfNeeded(context: Context?) {
        context?.let {
            try {
                if (ForegroundNotification.isServiceRunning(it, WidgetNotificationService::class.java.name)) {
                    return
                }
                Looper.myQueue().addIdleHandler(ServiceStarterIdleHandler(it, 1))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Gson type tokens that keep the generic list, single-object and map types needed to read the
     * saved JSON files.
     */
    class WidgetInfoListToken : TypeToken<MutableList<WidgetInfo>>()
    class WidgetInfoToken : TypeToken<WidgetInfo>()
    class WidgetInfoMapToken : TypeToken<HashMap<Int, MutableList<WidgetInfo>>>()
}
