/*
 * Requests weather for the location currently held in the repository's state flow, using the
 * cached weather's coordinates when that value is null. The work runs as a single suspend call. It
 * resolves coordinates, reuses or creates the cached WidgetApi Retrofit service, performs the
 * request, and may log a per-day device event. It then hands the result, or any caught exception,
 * to WeatherRepository on the main thread.
 */
package com.talsano.widget.manager

import analytics.EventTracker
import android.location.Location
import android.text.TextUtils
import com.talsano.widget.api.WidgetApi
import com.talsano.shortcut.common.utils.PrefsUtils
import com.talsano.widget.model.WeatherBean
import java.text.SimpleDateFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import network.ApiClient as RetrofitManager

class LocationRequestLoader(
    private val weatherRepository: WeatherRepository,
    private val update: (WeatherBean?) -> Unit
) {

    suspend operator fun invoke() {
        // The flow value is read once, so a location emitted later in this call is not used.
        val location: Location? = weatherRepository.weatherStateFlow.value
        if (location == null) {
            // Stops early only when both cached coordinates are empty; a single missing one falls
            // through to the invalid-coordinates check.
            if (TextUtils.isEmpty(
                    weatherRepository.loadWeather()?.lat
                ) && TextUtils.isEmpty(weatherRepository.loadWeather()?.lon)
            ) {
                withContext(Dispatchers.Main) { weatherRepository.searchWeatherNoCoordinates(update) }
                return
            }
        }
        try {
            val latitude = location?.latitude?.toString() ?: weatherRepository.loadWeather()?.lat
            val longitude = location?.longitude?.toString() ?: weatherRepository.loadWeather()?.lon
            // The flag is 0 when nothing is cached; otherwise compareFeatureNames gets the current
            // position, null when the flow is empty, and the cached one parsed to doubles.
            val nameFeature = if (weatherRepository.loadWeather() == null)
                0 else weatherRepository.compareFeatureNames(
                location?.latitude,
                location?.longitude,
                weatherRepository.loadWeather()?.lat?.toDoubleOrNull(),
                weatherRepository.loadWeather()?.lon?.toDoubleOrNull()
            )

            if (latitude.isNullOrEmpty() || longitude.isNullOrEmpty()) {
                withContext(Dispatchers.Main) { weatherRepository.searchWeatherInvalidCoordinates(update) }
                return
            }
            val paramsJson = weatherRepository.loadWeather()?.params?.let { PrefsUtils.gson.toJson(it) }
            // Reuse the cached Retrofit service, or create and cache it
            val serviceName = WidgetApi::class.java.name
            var service: Any? = RetrofitManager.serviceCache?.get(serviceName)
            // Any failure creating the service is only printed; a null service then fails at the
            // cast below and reaches reportError.
            if (service == null) {
                try {
                    service = RetrofitManager.retrofit?.create(WidgetApi::class.java)
                    if (service != null) {
                        RetrofitManager.serviceCache?.put(serviceName, service)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            val result = (service as WidgetApi).getWeather(
                latitude,
                longitude,
                paramsJson,
                nameFeature
            )
            val sdf = SimpleDateFormat("yyyy-MM-dd")
            val today = sdf.format(System.currentTimeMillis())
            // For example, a stored time from yesterday formats to a different day string than
            // today, so the event is logged; the -1 default also never matches.
            val lastDay = sdf.format(PrefsUtils.getLong(weatherRepository.lastTimeKey, -1L))
            if (today != lastDay) {
                EventTracker.logEvent("weather_device", "count")
            }
            withContext(Dispatchers.Main) {
                weatherRepository.searchWeatherResult(
                    result,
                    latitude,
                    longitude,
                    update
                )
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) { weatherRepository.reportError(update, e) }
        }
    }
}
