package com.talsano.widget

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.magicwidget.themepack.iconchanger.allfree.R
import com.talsano.shortcut.BackendRule
import com.talsano.shortcut.common.utils.PrefsUtils
import com.talsano.shortcut.common.utils.SystemUtils
import com.talsano.widget.activity.WidgetLibraryActivity
import com.talsano.widget.api.WidgetApi
import com.talsano.widget.manager.WidgetManager
import com.talsano.widget.model.WidgetInfo
import com.talsano.widget.model.WidgetSize
import com.talsano.widget.notification.WidgetNotificationService
import com.talsano.widget.receiver.EpReceiver
import com.talsano.widget.receiver.WidgetReceiver
import com.talsano.widget.widgethelper.WidgetHelperFactory
import dagger.hilt.EntryPoints
import di.WeatherEntryPoint
import kotlinx.coroutines.runBlocking
import network.ApiClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import startup.InitState
import java.time.Duration
import java.util.Calendar

/**
 * J14 (home-screen widgets) and J17 (weather), driven as the launcher drives the providers: the
 * app asks to pin a widget of the backend's library, the launcher places it (Robolectric's
 * AppWidgetManager creates the id and the provider gets APPWIDGET_UPDATE), later APPWIDGET_DELETED;
 * system broadcasts reach the app's receivers. The backend stand-in runs on a free port.
 */
@RunWith(AndroidJUnit4::class)
class WidgetsJobTest {
    @get:Rule val backend = BackendRule()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val widgets get() = AppWidgetManager.getInstance(app)
    private val placed = mutableListOf<Pair<Int, WidgetSize>>()

    @Before
    fun start() {
        PrefsUtils.init(app)
        // Process-wide widget state the app keeps in statics.
        WidgetManager.libraryWidgets = HashMap() // empty, as a fresh install reads it
        WidgetManager.unlockedWidgets = null
        WidgetHelperFactory.helpers.clear()
        WidgetReceiver.pendingWidgetInfo = null
        InitState.initialized.set(false)
        InitState.receiver = null
        SystemUtils.batteryPercent = -1
        shadowOf(widgets).setRequestPinAppWidgetSupported(true)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
    }

    @After
    fun stop() {
        // The launcher removes what the test placed, so no renderer stays registered.
        placed.forEach { (id, size) -> remove(id, size) }
    }

    @Test
    fun eachKindIsDrawnForItsSavedWidgetAndOpensTheLibrary() {
        val library = runBlocking { ApiClient.retrofit!!.create(WidgetApi::class.java).getWidgetList(null, "1", "50") }.data!!.list!!
        val kinds = listOf("clock", "digital_clock", "daily_quote", "calendar", "photo", "weather", "equipment_panel")
        kinds.forEachIndexed { i, kind ->
            val size = WidgetSize.values()[i % 3]
            val id = place(size, library.first { it.category == kind })
            if (kind == "weather") giveLocation(51.5, -0.12)
            waitUntil("$kind widget $id drawn") { drawn(id) }
            assertEquals(kind, WidgetManager.getWidgetInfo(id, size.ordinal)?.category)

            // A tap opens the widget library for this widget.
            shadowOf(widgets).getViewFor(id).findViewById<View>(R.id.widgetContainer).performClick()
            val opened = shadowOf(app).nextStartedActivity
            assertEquals(kind, WidgetLibraryActivity::class.java.name, opened?.component?.className)
            assertEquals(id, opened.getIntExtra("appWidgetId", -1))
            assertEquals(size.ordinal, opened.getIntExtra("widgetSize", -1))
        }

        // The first widget on the home screen started the notification service, which shows itself.
        val started = generateSequence { shadowOf(app).nextStartedService }.firstOrNull {
            it.component?.className == WidgetNotificationService::class.java.name
        }
        assertNotNull("notification service started", started)
        val service = Robolectric.buildService(WidgetNotificationService::class.java, started).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(app.getString(R.string.notification_widget_content), shadowOf(notification).contentText)
        // Android 14 lets it run in the foreground only as a declared type, with that type's permission.
        val declared = app.packageManager.getServiceInfo(ComponentName(app, WidgetNotificationService::class.java), 0)
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE, declared.foregroundServiceType)
        assertTrue(Manifest.permission.FOREGROUND_SERVICE_SPECIAL_USE in
            app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!)
    }

    @Test
    fun calendarWithTheDateHeaderIsDrawn() {
        val calendar = runBlocking { ApiClient.retrofit!!.create(WidgetApi::class.java).getWidgetList("calendar", "1", "10") }
            .data!!.list!!.first { it.getViewType() == WidgetInfo.CALENDAR_TYPE_3 }
        val id = place(WidgetSize.LARGE, calendar)
        waitUntil("date-header calendar drawn") { drawn(id) }
    }

    @Test
    fun statusPanelFollowsTheBatteryUntilRemoved() {
        val panel = runBlocking { ApiClient.retrofit!!.create(WidgetApi::class.java).getWidgetList("equipment_panel", "1", "10") }
            .data!!.list!!.first()
        val id = place(WidgetSize.SMALL, panel)
        waitUntil("panel drawn") { drawn(id) }

        app.sendBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 37).putExtra(BatteryManager.EXTRA_SCALE, 100))
        waitUntil("battery 37% shown") { text(id, R.id.tvBattery) == "37%" }

        // Removed from the home screen: its saved widget and its status receiver are gone.
        remove(id, WidgetSize.SMALL)
        placed.clear()
        assertNull(WidgetManager.getWidgetInfo(id, WidgetSize.SMALL.ordinal))
        val batteryReceivers = shadowOf(app).registeredReceivers.filter {
            it.broadcastReceiver is EpReceiver && it.intentFilter.hasAction(Intent.ACTION_BATTERY_CHANGED)
        }
        assertEquals(emptyList<Any>(), batteryReceivers)
    }

    @Test
    fun weatherWidgetShowsTheServersWeatherForTheLocationAndRefreshesHourly() {
        val weather = runBlocking { ApiClient.retrofit!!.create(WidgetApi::class.java).getWidgetList("weather", "1", "10") }
            .data!!.list!!.first()
        val id = place(WidgetSize.MEDIUM, weather)
        giveLocation(48.86, 2.35)
        waitUntil("weather drawn") { drawn(id) }
        val repository = EntryPoints.get(app, WeatherEntryPoint::class.java).getWeatherRepository()
        assertEquals("Paris", repository.loadWeather()?.countryName)

        // The next refresh is set for the top of the next hour.
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val alarm = alarms.scheduledAlarms.single { shadowOf(it.operation).savedIntent.action == WidgetReceiver.ACTION_WEATHER_UPDATE }
        assertEquals(id, shadowOf(alarm.operation).savedIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        val now = System.currentTimeMillis()
        assertTrue(alarm.triggerAtTime > now && alarm.triggerAtTime <= now + 3_600_000)
        assertEquals(0, Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }.get(Calendar.MINUTE))

        // When it fires, the weather is fetched again and the next alarm set.
        val fetched = repository.lastUpdateTime
        alarms.fireAlarm(alarm)
        waitUntil("weather refetched") { repository.lastUpdateTime > fetched }
        waitUntil("next alarm set") {
            alarms.scheduledAlarms.any { it !== alarm && shadowOf(it.operation).savedIntent.action == WidgetReceiver.ACTION_WEATHER_UPDATE }
        }
    }

    /**
     * The app asks to pin [info]; the launcher (Robolectric's AppWidgetManager) binds a new id to
     * the provider and sends the app's callback, and the first widget of a provider enables it.
     */
    private fun place(size: WidgetSize, info: WidgetInfo): Int {
        val provider = ComponentName(app, WidgetManager.getProviderClass(size.ordinal))
        val before = widgets.getAppWidgetIds(provider).toSet()
        assertTrue(WidgetManager.requestPinWidget(app, size, info))
        val id = widgets.getAppWidgetIds(provider).single { it !in before }
        placed += id to size
        if (before.isEmpty()) app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(provider))
        return id
    }

    private fun remove(id: Int, size: WidgetSize) {
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(ComponentName(app, WidgetManager.getProviderClass(size.ordinal)))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        waitUntil("widget $id removed") { !WidgetHelperFactory.helpers.containsKey(id) && WidgetManager.getWidgetInfo(id, size.ordinal) == null }
    }

    /** The device's network location provider reports a fix once the app listens for one. */
    private fun giveLocation(lat: Double, lon: Double) {
        val lm = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        waitUntil("location asked") { lm.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isNotEmpty() }
        lm.simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = lat
            longitude = lon
            time = System.currentTimeMillis()
        })
    }

    /** The placed widget shows a rendered widget or background, not the empty placeholder. */
    private fun drawn(id: Int): Boolean {
        val view = shadowOf(widgets).getViewFor(id) ?: return false
        return listOf(R.id.ivWidget, R.id.ivBg).any { view.findViewById<ImageView>(it)?.drawable != null }
    }

    private fun text(id: Int, viewId: Int): String? =
        shadowOf(widgets).getViewFor(id)?.findViewById<TextView>(viewId)?.text?.toString()

    private fun waitUntil(what: String, condition: () -> Boolean) {
        repeat(250) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
        fail("timed out: $what")
    }
}
