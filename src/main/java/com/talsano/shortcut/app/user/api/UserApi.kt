package com.talsano.shortcut.app.user.api

import com.talsano.shortcut.app.wallpaper.model.WallpaperListBean
import com.talsano.widget.model.WidgetsListBean
import com.zalrara.network.bean.Result
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The signed-in user's account and library on the backend. The user is the one named by the
 * firebaseId header (added by ApiConfig's interceptor). A library item is (type, id, extra):
 * type "wallpaper" or "widget", extra the widget size ordinal.
 */
interface UserApi {
    @POST("user/login")
    suspend fun login(@Query("debug") debug: Boolean): Result<Any>

    @POST("user/delete")
    suspend fun deleteAccount(@Query("debug") debug: Boolean): Result<Any>

    @POST("user/item/add")
    suspend fun addItem(@Query("type") type: String, @Query("id") id: String?, @Query("extra") extra: String?): Result<Any>

    @POST("user/item/delete")
    suspend fun deleteItem(@Query("type") type: String, @Query("id") id: String?, @Query("extra") extra: String?): Result<Any>

    @POST("user/item/add")
    suspend fun saveWidget(@Query("type") type: String, @Query("id") id: String?, @Query("extra") extra: String?): Result<Any>

    @POST("user/item/delete")
    suspend fun removeWidget(@Query("type") type: String, @Query("id") id: String?, @Query("extra") extra: String?): Result<Any>

    /** The user's wallpapers, less those whose ids are in the comma list [ids]. */
    @GET("user/items")
    suspend fun getWallpapers(@Query("ids") ids: String?, @Query("type") type: String): Result<WallpaperListBean>

    /** The user's widgets of one size, less those whose ids are in the comma list [ids]. */
    @GET("user/items")
    suspend fun fetchResources(@Query("extra") size: String, @Query("ids") ids: String?, @Query("type") type: String): Result<WidgetsListBean>
}
