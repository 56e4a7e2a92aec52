/*
 * Acts as a watchdog for a LocationManager request. After an 8-second delay it checks a shared
 * flag. If the flag is still false, it removes the listener's updates, records a timeout
 * preference, and starts CurrentLocationLoader with the repository's current location state.
 */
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
    delay(8000L)
    if (!isCallback.element) {
        locationManager.removeUpdates(locationListener)
        PrefsUtils.putBoolean("location_lm_timeout", true)
        // The loader is launched in the app-wide scope rather than awaited, so this function
        // returns without waiting for it.
        AppDispatchers.appScope.launch {
            CurrentLocationLoader(repository, repository.weatherStateFlow.value, update)()
        }
    }
}
