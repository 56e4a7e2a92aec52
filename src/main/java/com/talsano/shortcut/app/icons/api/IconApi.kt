/*
 * Retrofit endpoint that pages icon packs; page and size travel as query strings and the reply is
 * wrapped in Result.
 */
package com.talsano.shortcut.app.icons.api

import com.talsano.shortcut.app.icons.model.IconList
import com.zalrara.network.bean.Result
import retrofit2.http.GET
import retrofit2.http.Query

interface IconApi {
    /** One page (from 1) of icon packs. */
    @GET("icon/list")
    suspend fun loadIcons(@Query("page") page: String, @Query("size") size: String): Result<IconList>
}
