package com.talsano.shortcut.app.themes.api

import com.talsano.shortcut.app.themes.model.ThemeBean
import com.zalrara.network.bean.Result
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ThemeApi {
    /** One page (from 1) of the themes with [tag]; "New" lists them all, newest first. */
    @GET("theme/list")
    suspend fun getThemeList(@Query("page") page: String, @Query("size") size: String, @Query("tag") tag: String?): Result<ThemeBean>

    /** Reports a theme; it is left out of this user's lists from then on. */
    @POST("theme/block")
    suspend fun blockTheme(@Query("themeId") themeId: String): Result<Any>
}
