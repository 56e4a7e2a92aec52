/*
 * Handles the result of a location request and starts the weather load in the app scope. A fix is
 * stored in the repository's state flow, clears the timeout flag and goes straight to
 * CurrentLocationLoader. A null fix asks LocationManager for network updates, unless the flag is
 * set. The updates reach a RequestLocationListener, and a coroutine running
 * requestLocationFromLmTimeout runs beside it; both share a job reference and a checked flag.
 */
package com.talsano.widget.manager

import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.tasks.OnSuccessListener
import com.talsano.shortcut.ShortCutApplication
import com.talsano.shortcut.common.utils.AppDispatchers
import com.talsano.shortcut.common.utils.PrefsUtils
import com.talsano.widget.model.WeatherBean
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

class LocationSuccessListener(
    @JvmField val repository: WeatherRepository,
    @JvmField val callback: (WeatherBean?) -> Unit
) : OnSuccessListener<Location> {
    override fun onSuccess(location: Location?) {
        if (location != null) {
            // Kept so that a later null result can fall back to this fix.
            repository.weatherStateFlow.value = location
            // Clearing the flag lets the next null result try LocationManager again.
            PrefsUtils.putBoolean("location_lm_timeout", false)
            AppDispatchers.appScope.launch {
                CurrentLocationLoader(repository, location, callback)()
            }
        } else {
            // While the flag is set, LocationManager is skipped and the stored fix is used
            // instead.
            if (!PrefsUtils.getBoolean("location_lm_timeout", false)) {
                // Fall back to network location updates from LocationManager, tracked by a coroutine job
                try {
                    val lm = ShortCutApplication.holder.application
                        .getSystemService(Context.LOCATION_SERVICE) as LocationManager
                    // A null provider list launches nothing, so the callback is not called.
                    lm.getProviders(true)?.let { providers ->
                        if (providers.contains(LocationManager.NETWORK_PROVIDER)) {

                            // These Ref holders let the listener and the coroutine share the same
                            // job and checked flag.
                            val job = Ref.ObjectRef<Job?>()
                            val locationHasChecked = Ref.BooleanRef()
                            val listener = RequestLocationListener(
                                job,
                                locationHasChecked,
                                lm,
                                repository,
                                callback
                            )
                            // The job is assigned before updates are requested, so it is already
                            // set when the listener reads it.
                            job.element = AppDispatchers.appScope.launch {
                                requestLocationFromLmTimeout(
                                    locationHasChecked, lm, listener,
                                    repository, callback
                                )
                            }
                            // Updates come at most every 1000 ms, or after 1 m of movement.
                            lm.requestLocationUpdates(
                                LocationManager.NETWORK_PROVIDER, 1000L, 1.0f, listener)
                        } else {
                            // There is no network provider, so the load runs with no location.
                            AppDispatchers.appScope.launch { CurrentLocationLoader(repository, null, callback)() }
                        }
                    }
                } catch (e: Exception) {
                    // Any failure, such as a missing location permission, falls back to the stored
                    // fix, which may be null.
                    AppDispatchers.appScope.launch {
                        CurrentLocationLoader(repository, repository.weatherStateFlow.value, callback)()
                    }
                }
            } else {
                AppDispatchers.appScope.launch {
                    CurrentLocationLoader(repository, repository.weatherStateFlow.value, callback)()
                }
            }
        }
    }
}
