package com.talsano.widget.manager

import analytics.EventTracker
import android.location.Location
import android.location.LocationManager
import android.text.TextUtils
import androidx.core.location.LocationListenerCompat
import com.talsano.widget.api.WidgetApi
import com.talsano.shortcut.common.utils.AppDispatchers
import com.talsano.shortcut.common.utils.PrefsUtils
import com.talsano.widget.model.WeatherBean
import kotlin.jvm.internal.Ref
import java.text.SimpleDateFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import network.ApiClient as ServiceManager

/**
 * Single-use listener: the first callback cancels the job in the shared ref, sets the shared flag,
 * unregisters itself and requests weather for the coordinates it has.
 */
class RequestLocationListener(
    private val job: Ref.ObjectRef<Job?>,
    private val isCallback: Ref.BooleanRef,
    private val locationManager: LocationManager,
    private val weatherRepository: WeatherRepository,
    private val update: (WeatherBean?) -> Unit
) : LocationListenerCompat {

    override fun onLocationChanged(location: Location) {
        // The job is cancelled and the flag set before any network work, so the caller sees that a
        // callback arrived even if the request later fails.
        job.element?.cancel()
        isCallback.element = true
        "onLocationChanged lat =${location.latitude} lon = ${location.longitude}".d()
        // Kept in the flow so an empty-batch callback can still reuse this fix.
        weatherRepository.weatherStateFlow.value = location

        // 根据定位信息请求天气
        AppDispatchers.scope.launch {
            if (location == null && TextUtils.isEmpty(weatherRepository.loadWeather()?.lat) && TextUtils.isEmpty(
                    weatherRepository.loadWeather()?.lon
                )
            ) {
                withContext(Dispatchers.Main) { weatherRepository.searchWeatherNoCoordinates(update) }
                return@launch
            }
            try {
                val lat: String? =
                    location?.latitude?.toString() ?: weatherRepository.loadWeather()?.lat
                val lon: String? =
                    location?.longitude?.toString() ?: weatherRepository.loadWeather()?.lon

                // Zero when nothing is saved; otherwise it compares the new fix with the saved
                // one. A saved lat or lon that is not numeric throws here and ends in
                // notifySearchFailed.
                val compare = if (weatherRepository.loadWeather() == null) 0
                else weatherRepository.compareFeatureNames(
                    location?.latitude,
                    location?.longitude,
                    weatherRepository.loadWeather()?.lat?.toDoubleOrNull(),
                    weatherRepository.loadWeather()?.lon?.toDoubleOrNull()
                )
                if (TextUtils.isEmpty(lat) || TextUtils.isEmpty(lon)) {
                    withContext(Dispatchers.Main) { weatherRepository.searchWeatherInvalidCoordinates(update) }
                    return@launch
                }

                val params = weatherRepository.loadWeather()?.params
                val paramsJson = params?.let { PrefsUtils.gson.toJson(it) }

                // 先从缓存中取接口实例，没有再用 Retrofit 创建并缓存
                val name = WidgetApi::class.java.name
                // If retrofit is null or create throws, service stays null and the cast below
                // throws, which is reported through notifySearchFailed.
                var service: Any? = ServiceManager.serviceCache?.get(name)
                if (service == null) {
                    try {
                        service = ServiceManager.retrofit?.create(WidgetApi::class.java)
                        if (service != null) {
                            ServiceManager.serviceCache?.put(name, service)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                val weatherApi = service as WidgetApi
                // The non-null assertions hold because empty or null coordinates returned above.
                val weather =
                    weatherApi.getWeather(lat!!, lon!!, paramsJson, compare)

                val sdfDate = SimpleDateFormat("yyyy-MM-dd")
                val requestDate = sdfDate.format(System.currentTimeMillis())
                // With no stored time, -1 formats to a 1970-era date, so the first request of a
                // day counts. The dates use the device's default time zone.
                val lastDate = sdfDate.format(PrefsUtils.getLong(weatherRepository.lastTimeKey, -1))
                if (requestDate != lastDate) {
                    EventTracker.logEvent("weather_device", "count")
                }
                // Every repository call that receives update is made on Main.
                withContext(Dispatchers.Main) {
                    weatherRepository.searchWeatherResult(
                        weather,
                        lat,
                        lon,
                        update
                    )
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { weatherRepository.reportError(update, e) }
            }
        }
        // This runs right after launch, not after the request ends, so later fixes are ignored
        // while the coroutine runs.
        locationManager.removeUpdates(this)
    }

    /**
     * The super call passes each location to onLocationChanged(Location), so only an empty batch
     * needs handling here.
     */
    override fun onLocationChanged(locations: MutableList<Location>) {
        if (locations.isNotEmpty()) return onLocationChanged(locations[locations.size - 1])
        "onLocationChanged locations.isEmpty() = ${locations.isEmpty()}".d()
        if (locations.isEmpty()) {
            job.element?.cancel()
            isCallback.element = true
            locationManager.removeUpdates(this)

            // 根据已保存的定位信息请求天气
            AppDispatchers.scope.launch {
                // Holds the last fix stored by the single-location callback, if any. Otherwise the
                // saved weather's coordinates are used.
                val location = weatherRepository.weatherStateFlow.value
                if (location == null && TextUtils.isEmpty(
                        weatherRepository.loadWeather()?.lat
                    ) && TextUtils.isEmpty(weatherRepository.loadWeather()?.lon)
                ) {
                    withContext(Dispatchers.Main) {
                        weatherRepository.searchWeatherNoCoordinates(
                            update
                        )
                    }
                    return@launch
                }
                try {
                    val lat: String? =
                        location?.latitude?.toString() ?: weatherRepository.loadWeather()?.lat
                    val lon: String? =
                        location?.longitude?.toString() ?: weatherRepository.loadWeather()?.lon

                    // Same rules as the single-location path: zero without saved weather, and a
                    // non-numeric saved value fails the request.
                    val compare = if (weatherRepository.loadWeather() == null) 0
                    else weatherRepository.compareFeatureNames(
                        location?.latitude,
                        location?.longitude,
                        weatherRepository.loadWeather()?.lat?.toDoubleOrNull(),
                        weatherRepository.loadWeather()?.lon?.toDoubleOrNull()
                    )
                    if (TextUtils.isEmpty(lat) || TextUtils.isEmpty(lon)) {
                        withContext(Dispatchers.Main) {
                            weatherRepository.searchWeatherInvalidCoordinates(
                                update
                            )
                        }
                        return@launch
                    }

                    val params = weatherRepository.loadWeather()?.params
                    val paramsJson = params?.let { PrefsUtils.gson.toJson(it) }

                    // 先从缓存中取接口实例，没有再用 Retrofit 创建并缓存
                    val name = WidgetApi::class.java.name
                    var service: Any? = ServiceManager.serviceCache?.get(name)
                    if (service == null) {
                        try {
                            service = ServiceManager.retrofit?.create(WidgetApi::class.java)
                            if (service != null) {
                                ServiceManager.serviceCache?.put(name, service)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    val weatherApi = service as WidgetApi
                    val weather =
                        weatherApi.getWeather(lat!!, lon!!, paramsJson, compare)

                    val sdfDate = SimpleDateFormat("yyyy-MM-dd")
                    val requestDate = sdfDate.format(System.currentTimeMillis())
                    val lastDate = sdfDate.format(PrefsUtils.getLong(weatherRepository.lastTimeKey, -1))
                    if (requestDate != lastDate) {
                        EventTracker.logEvent("weather_device", "count")
                    }
                    withContext(Dispatchers.Main) {
                        weatherRepository.searchWeatherResult(
                            weather,
                            lat,
                            lon,
                            update
                        )
                    }
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) { weatherRepository.reportError(update, e) }
                }
            }
        }
    }
}
