package com.talsano.widget.manager

import analytics.EventTracker
import com.talsano.shortcut.ShortCutApplication
import com.talsano.shortcut.common.utils.FileUtils
import com.talsano.shortcut.common.utils.PrefsUtils
import com.talsano.widget.api.WidgetApi
import com.talsano.widget.model.WeatherBean
import com.zalrara.network.bean.Result
import java.text.SimpleDateFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import network.ApiClient as ApiManager
import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.core.location.LocationManagerCompat
import com.magicwidget.themepack.iconchanger.allfree.R
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow

class WeatherRepository {
    /** Prefs key of the time of the last successful fetch (also the once-a-day event's day). */
    val lastTimeKey = "weather_last_time"

    /** File under saved_objects holding [weatherCache] as JSON. */
    val cacheFileName = "weather_cache"

    /** Time of the last successful fetch, in ms; 0 until one is made or read from prefs. */
    var lastUpdateTime: Long = 0L
        get() {
            if (field == 0L) field = PrefsUtils.getLong(lastTimeKey, 0L)
            return field
        }

    /** The weather of the last fetch, read back from the disk cache after a restart. */
    var cachedWeather: WeatherBean? = null

    /** Fetch time to weather, as written to [cacheFileName]. */
    val weatherCache: HashMap<Long, WeatherBean> = HashMap()

    /** The last location fix, reused when a later request gets none. */
    val weatherStateFlow: MutableStateFlow<Location?> = MutableStateFlow(null)

    /** Weather code to drawable, for the standard weather widget (view type 350). */
    val weatherIconMap: Map<Int, Number> by lazy { iconMap(false) }

    /** Weather code to drawable, for the styled weather widget (view type 351). */
    val styledWeatherIconMap: Map<Int, Number> by lazy { iconMap(true) }

    /** The last weather, from memory or else from the disk cache (the newest entry). */
    fun loadWeather(): WeatherBean? {
        if (cachedWeather == null) {
            try {
                val file = File(ShortCutApplication.holder.application.getDir("saved_objects", Context.MODE_PRIVATE), cacheFileName)
                if (file.isFile) {
                    val map: HashMap<Long, WeatherBean>? = PrefsUtils.gson.fromJson(file.readText(), WeatherBeanMapTypeToken().type)
                    map?.maxByOrNull { it.key }?.let {
                        weatherCache.clear()
                        weatherCache[it.key] = it.value
                        cachedWeather = it.value
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return cachedWeather
    }

    /**
     * 1 when the new fix is missing (the cached place is asked for again) or lies within about a
     * kilometre of the cached coordinates, so the server may reuse the cached place's params; 0 when
     * the device has moved.
     */
    fun compareFeatureNames(lat: Double?, lon: Double?, cachedLat: Double?, cachedLon: Double?): Int {
        if (lat == null || lon == null) return 1
        if (cachedLat == null || cachedLon == null) return 0
        val distance = FloatArray(1)
        Location.distanceBetween(lat, lon, cachedLat, cachedLon, distance)
        return if (distance[0] < 1000f) 1 else 0
    }

    /** Whether the device's location services are on. */
    fun isLocationEnabled(activity: Activity): Boolean {
        val lm = activity.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return false
        return LocationManagerCompat.isLocationEnabled(lm)
    }

    /** No fix and no cached coordinates: nothing to ask for. */
    fun searchWeatherNoCoordinates(update: (WeatherBean?) -> Unit) {
        update(null)
    }

    /** One of the coordinates is empty. */
    fun searchWeatherInvalidCoordinates(update: (WeatherBean?) -> Unit) {
        update(null)
    }

    /** The request failed (network, server refusal, bad cached coordinates). */
    fun reportError(update: (WeatherBean?) -> Unit, e: Exception) {
        e.printStackTrace()
        update(null)
    }

    private fun iconMap(styled: Boolean): Map<Int, Number> {
        val sunny = if (styled) R.drawable.ic_weather_sunny_styled else R.drawable.ic_weather_sunny
        val partly = if (styled) R.drawable.ic_weather_partly_cloudy_styled else R.drawable.ic_weather_partly_cloudy
        val cloudy = if (styled) R.drawable.ic_weather_cloudy_styled else R.drawable.ic_weather_cloudy
        val rain = if (styled) R.drawable.ic_weather_rain_styled else R.drawable.ic_weather_rain
        val snow = if (styled) R.drawable.ic_weather_snow_styled else R.drawable.ic_weather_snow
        val night = if (styled) R.drawable.ic_weather_night_styled else R.drawable.ic_weather_night
        val map = HashMap<Int, Number>()
        // Codes 1-44 of the forecast codes the backend sends: day 1-32, night 33-44.
        for (code in 1..44) {
            map[code] = when (code) {
                1, 2 -> sunny
                3, 4, 5 -> partly
                6, 7, 8, 11 -> cloudy
                12, 13, 14, 15, 16, 17, 18, 26, 39, 40, 41, 42 -> rain
                19, 20, 21, 22, 23, 24, 25, 29, 43, 44 -> snow
                33, 34 -> night
                35, 36, 37, 38 -> night
                else -> cloudy
            }
        }
        return map
    }

    suspend fun searchWeather(update: (WeatherBean?) -> Unit) {
        // Only bails out here when both coordinates are empty; a single missing one is caught by
        // the check below.
        if (loadWeather()?.lat.isNullOrEmpty() &&
            loadWeather()?.lon.isNullOrEmpty()
        ) {
            withContext(Dispatchers.Main) {
                update(null)
            }
            return
        }
        try {
            val lat = loadWeather()?.lat
            val lon = loadWeather()?.lon
            // Unit is 0 when nothing is loaded, otherwise derived from the saved coordinates; a
            // non-numeric lat or lon throws and ends in update(null).
            val unit = when (loadWeather()) {
                null -> 0
                else -> compareFeatureNames(
                    null, null, loadWeather()?.lat?.toDoubleOrNull(), loadWeather()?.lon?.toDoubleOrNull()
                )
            }
            if (lat.isNullOrEmpty() || lon.isNullOrEmpty()) {
                withContext(Dispatchers.Main) {
                    update(null)
                }
                return
            }
            var params: String? = null
            loadWeather()?.params?.let {
                params = PrefsUtils.gson.toJson(it)
            }
            // Look up the cached API instance, creating it through Retrofit on first use
            val apiName = WidgetApi::class.java.name
            var api: Any? = ApiManager.serviceCache?.get(apiName)
            if (api == null) {
                try {
                    api = ApiManager.retrofit?.create(WidgetApi::class.java)
                    if (api != null) {
                        ApiManager.serviceCache?.put(apiName, api)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // If no API instance could be obtained, this cast throws and the outer catch reports
            // null.
            val result: Result<WeatherBean> =
                (api as WidgetApi).getWeather(lat, lon, params, unit)
            // Compares calendar days so the event fires at most once per day; a missing timestamp
            // (-1) formats to a day near the epoch, so the first run always counts.
            val sdf = SimpleDateFormat("yyyy-MM-dd")
            val sdfDate = sdf.format(System.currentTimeMillis())
            val perDataTime = sdf.format(PrefsUtils.getLong(lastTimeKey, -1L))

            if (sdfDate != perDataTime) {
                EventTracker.logEvent("weather_device", "count")
            }
            // Timestamp, preference and cache are all updated on Main, before the callback runs.
            withContext(Dispatchers.Main) {
                searchWeatherResult(result, lat, lon, update)
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                update(null)
            }
        }
    }

    /** A reply arrived for lat/lon: keep it (memory, prefs time, disk cache) and hand it on. */
    fun searchWeatherResult(result: Result<WeatherBean>, lat: String, lon: String, update: (WeatherBean?) -> Unit) {
        lastUpdateTime = System.currentTimeMillis()
        PrefsUtils.putLong(lastTimeKey, lastUpdateTime)

        cachedWeather = result.data

        // Puts the request coordinates back onto the loaded weather.
        loadWeather()?.lat = lat
        loadWeather()?.lon = lon
        loadWeather()?.let { weather ->
            weatherCache.clear()
            weatherCache[lastUpdateTime] = weather
            // 应该写入磁盘
            weatherCache?.let {
                // A failed disk write is only logged; the callback still receives the
                // fresh data.
                try {
                    val weatherContent = PrefsUtils.gson.toJson(it)
                    FileUtils.writeTextToFile(
                        ShortCutApplication.holder.application, cacheFileName, weatherContent
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        update(loadWeather())
    }
}
