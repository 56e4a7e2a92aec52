package di

import com.talsano.widget.manager.WeatherRepository
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/** Reaches the app's one WeatherRepository from code Hilt does not inject (widgets, fragments). */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface WeatherEntryPoint {
    fun getWeatherRepository(): WeatherRepository
}
