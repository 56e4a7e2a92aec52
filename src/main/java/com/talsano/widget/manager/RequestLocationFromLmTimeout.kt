package com.talsano.widget.manager

import analytics.EventTracker
import android.location.LocationManager
import com.talsano.shortcut.common.utils.AppDispatchers
import com.talsano.shortcut.common.utils.PrefsUtils
import com.talsano.widget.api.WidgetApi
import com.talsano.widget.model.WeatherBean
import java.text.SimpleDateFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import network.ApiClient

suspend fun requestLocationFromLmTimeout(
    isCallback: Ref.BooleanRef,
    locationManager: LocationManager,
    locationListener: RequestLocationListener,
    repository: WeatherRepository,
    update: (WeatherBean?) -> Unit
) {
    // Gives the location listener 8 seconds; everything below runs only if isCallback is still
    // false after that wait.
    delay(8000L)
    if (!isCallback.element) {
        locationManager.removeUpdates(locationListener)
        PrefsUtils.putBoolean("location_lm_timeout", true)
        // Launched in appScope, so this function returns right after scheduling, and the work is
        // not cancelled along with the caller.
        AppDispatchers.appScope.launch {
            val locationInfo = repository.weatherStateFlow.value
            // A null cached weather counts as missing lat and lon; it stops only when there is no
            // live location and both are missing.
            if (locationInfo == null && repository.loadWeather()?.lat.isNullOrEmpty() == true && repository.loadWeather()?.lon.isNullOrEmpty() == true) {
                withContext(Dispatchers.Main) {
                    repository.searchWeatherNoCoordinates(update)
                }
                return@launch
            }
            try {
                val requestLat = locationInfo?.latitude?.toString() ?: repository.loadWeather()?.lat
                val requestLon = locationInfo?.longitude?.toString() ?: repository.loadWeather()?.lon
                val isLocation = if (repository.loadWeather() == null) 0 else
                    repository.compareFeatureNames(
                        locationInfo?.latitude,
                        locationInfo?.longitude,
                        repository.loadWeather()?.lat?.toDoubleOrNull(),
                        repository.loadWeather()?.lon?.toDoubleOrNull()
                    )
                if (requestLat.isNullOrEmpty() || requestLon.isNullOrEmpty()) {
                    withContext(Dispatchers.Main) {
                        repository.searchWeatherInvalidCoordinates(update)
                    }
                    return@launch
                }
                val paramsJson = repository.loadWeather()?.params?.let { PrefsUtils.gson.toJson(it) }
                // Reuse the cached Retrofit service, or create and cache it
                val serviceName = WidgetApi::class.java.name
                var service: Any? = ApiClient.serviceCache?.get(serviceName)
                if (service == null) {
                    try {
                        service = ApiClient.retrofit?.create(WidgetApi::class.java)
                        if (service != null) {
                            ApiClient.serviceCache?.put(serviceName, service)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // If no service could be created, casting null throws and the catch below reports
                // it.
                val network = service as WidgetApi
                val data = network.getWeather(requestLat, requestLon, paramsJson, isLocation)
                val dateFormat = SimpleDateFormat("yyyy-MM-dd")
                val date1 = dateFormat.format(System.currentTimeMillis())
                // An unset time reads as -1, an epoch-era date that never equals today, so the
                // event is tracked.
                val date2 = dateFormat.format(PrefsUtils.getLong(repository.lastTimeKey, -1))
                if (date1 != date2) {
                    EventTracker.logEvent("weather_device", "count")
                }
                withContext(Dispatchers.Main) {
                    repository.searchWeatherResult(data, requestLat, requestLon, update)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    repository.reportError(update, e)
                }
            }
        }
    }
}
