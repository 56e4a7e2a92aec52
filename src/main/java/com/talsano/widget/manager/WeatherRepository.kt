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

class WeatherRepository {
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
                    null, null, loadWeather()?.lat?.toDouble(), loadWeather()?.lon?.toDouble()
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
                lastUpdateTime = System.currentTimeMillis()
                PrefsUtils.putLong(lastTimeKey, getLastUpdateTime())

                cachedWeather = result.data

                // Puts the request coordinates back onto the loaded weather.
                loadWeather()?.lat = lat
                loadWeather()?.lon = lon
                loadWeather()?.let { weather ->
                    weatherCache.clear()
                    weatherCache[getLastUpdateTime()] = weather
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
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                update(null)
            }
        }
    }
}
