package com.talsano.widget.api

import com.talsano.widget.model.WeatherBean
import com.talsano.widget.model.WidgetsListBean
import com.zalrara.network.bean.Result
import retrofit2.http.GET
import retrofit2.http.Query

interface WidgetApi {
    /**
     * Weather at [lat]/[lon]: today and the next days, the next hours. [params] is the JSON of the
     * WeatherParams of the last reply (null on the first call); [unit] is sent as the caller
     * computes it.
     */
    @GET("widget/weather")
    suspend fun getWeather(
        @Query("lat") lat: String,
        @Query("lon") lon: String,
        @Query("params") params: String?,
        @Query("unit") unit: Int
    ): Result<WeatherBean>

    /** One page (from 1) of the widgets of [category]; null or blank lists every category. */
    @GET("widget/list")
    suspend fun getWidgetList(@Query("category") category: String?, @Query("page") page: String, @Query("size") size: String): Result<WidgetsListBean>
}
