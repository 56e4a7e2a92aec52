/*
 * Fetches weather for the current coordinates and hands the outcome to the update callback. It
 * takes coordinates from the repository's live state flow first and falls back to the saved
 * weather record. Missing coordinates are routed to the repository's no-coordinate or
 * invalid-coordinate handlers. Otherwise it calls WidgetApi and logs a daily device event. Every
 * branch, including any exception, ends in a repository call made on the Main dispatcher, so
 * update is invoked from the main thread.
 */
package com.talsano.widget.manager

import analytics.EventTracker
import com.talsano.shortcut.common.utils.PrefsUtils
import com.talsano.widget.api.WidgetApi
import com.talsano.widget.model.WeatherBean
import java.text.SimpleDateFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import network.ApiClient

suspend fun requestLocationFromLmSearch(
    repository: WeatherRepository, update: (WeatherBean?) -> Unit
) {
    val locationInfo = repository.weatherStateFlow.value
    // This early exit needs both the saved lat and the saved lon to be empty; a null saved record
    // counts as empty, because null?.lat is null and isNullOrEmpty() is then true. If only one of
    // them is empty, the code goes on and is caught by the check below.
    if (locationInfo == null && repository.loadWeather()?.lat.isNullOrEmpty() == true && repository.loadWeather()?.lon.isNullOrEmpty() == true) {
        withContext(Dispatchers.Main) {
            repository.searchWeatherNoCoordinates(update)
        }
        return
    }
    try {
        // Live coordinates take priority over the saved ones; a latitude of 31.2 from the flow
        // becomes "31.2" even when a different latitude was saved.
        val requestLat = locationInfo?.latitude?.toString() ?: repository.loadWeather()?.lat
        val requestLon = locationInfo?.longitude?.toString() ?: repository.loadWeather()?.lon
        // The flag sent to the API is 0 when nothing is saved; otherwise it is whatever
        // compareFeatureNames returns for the live and saved coordinate pairs.
        val isLocation =
            if (repository.loadWeather() == null) 0 else repository.compareFeatureNames(
                locationInfo?.latitude,
                locationInfo?.longitude,
                repository.loadWeather()?.lat?.toDoubleOrNull(),
                repository.loadWeather()?.lon?.toDoubleOrNull()
            )

        if (requestLat.isNullOrEmpty() || requestLon.isNullOrEmpty()) {
            //  "lat" "lon" 为空!
            withContext(Dispatchers.Main) {
                repository.searchWeatherInvalidCoordinates(update)
            }
            return
        }

        val paramsJson = repository.loadWeather()?.params?.let { PrefsUtils.gson.toJson(it) }
        // Reuse the cached Retrofit service, or create and cache it
        val serviceName = WidgetApi::class.java.name
        // If neither a cached service nor one from Retrofit is obtained, the cast below throws and
        // the outer catch reports it through reportError.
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
        val network = service as WidgetApi
        val data = network.getWeather(requestLat, requestLon, paramsJson, isLocation)

        val dateFormat = SimpleDateFormat("yyyy-MM-dd")
        val date1 = dateFormat.format(System.currentTimeMillis())
        // With no stored time the default -1 formats to a day at the epoch, which never matches
        // today, so the event is logged.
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
