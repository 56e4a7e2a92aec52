/*
 * Turns one location callback into a weather request. The listener shares a job reference and a
 * flag with the code that built it. On a callback it cancels that job, sets the flag and
 * unregisters itself from the LocationManager. It then launches CurrentLocationLoader on the app
 * scope with a location and the update callback. A single fix is first stored in the repository's
 * state flow, which an empty batch later reads instead.
 */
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
 * The Ref holders are shared with the creator, so the cancel and flag writes here are visible to
 * it.
 */
class RequestLocationListener(
    private val job: Ref.ObjectRef<Job?>,
    private val isCallback: Ref.BooleanRef,
    private val locationManager: LocationManager,
    private val weatherRepository: WeatherRepository,
    private val update: (WeatherBean?) -> Unit
) : LocationListenerCompat {

    override fun onLocationChanged(location: Location) {
        job.element?.cancel()
        isCallback.element = true
        "onLocationChanged lat =${location.latitude} lon = ${location.longitude}".d()
        weatherRepository.weatherStateFlow.value = location

        // 根据定位信息请求天气
        AppDispatchers.scope.launch { CurrentLocationLoader(weatherRepository, location, update)() }
        // Unregistering after the first fix keeps this a one-shot request, so later fixes launch
        // no further loads.
        locationManager.removeUpdates(this)
    }

    /**
     * A batch is handled as its newest location (one request, not one per item); an empty batch
     * asks for the last fix or the saved coordinates.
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
                CurrentLocationLoader(weatherRepository, weatherRepository.weatherStateFlow.value, update)()
            }
        }
    }
}
