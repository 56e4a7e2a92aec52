package com.talsano.widget.manager

import com.google.android.gms.tasks.OnFailureListener
import com.talsano.shortcut.common.utils.AppDispatchers
import com.talsano.widget.model.WeatherBean
import kotlinx.coroutines.launch

/**
 * The fused location request failed (no Play services, no permission): goes on as
 * LocationSuccessListener does without a fix (the network provider of LocationManager, else the
 * last fix or the cached coordinates).
 */
class LocationFailureListener(
    @JvmField val repository: WeatherRepository,
    @JvmField val callback: (WeatherBean?) -> Unit
) : OnFailureListener {
    override fun onFailure(e: Exception) {
        LocationSuccessListener(repository, callback).onSuccess(null)
    }
}
