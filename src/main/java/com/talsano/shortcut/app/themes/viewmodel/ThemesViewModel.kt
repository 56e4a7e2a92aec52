/*
 * Loads pages of themes for a category and publishes each result on a shared flow. loadData runs
 * on the IO dispatcher and either resets or advances pageNum. It fetches 20 items per page through
 * a cached ThemeApi service and emits a ThemeBean. On any failure it emits an empty bean instead,
 * so each call emits exactly one bean.
 */
package com.talsano.shortcut.app.themes.viewmodel

import androidx.lifecycle.ViewModel
import com.talsano.shortcut.app.themes.api.ThemeApi
import com.talsano.shortcut.app.themes.model.ThemeBean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.withContext
import network.ApiClient

class ThemesViewModel :ViewModel(){

    /**
     * With no replay, a bean emitted while nothing is collecting is dropped.
     */
    private val _themeList = MutableSharedFlow<ThemeBean>()
    val themeList = _themeList.asSharedFlow()

    /**
     * The last page requested; a load without isLoadMore resets it to 1.
     */
    var pageNum = 1

    suspend fun loadData(isLoadMore:Boolean=false,category:String="New") {
        withContext(Dispatchers.IO) {
            if (isLoadMore) {
                pageNum++
            } else pageNum = 1
            try {
                val tag = if (category == "K-pop") "Idol" else category
                // Look up the cached API service, creating it through Retrofit on first use
                val name = ThemeApi::class.java.name
                var api: Any? = ApiClient.serviceCache?.get(name)
                if (api == null) {
                    try {
                        api = ApiClient.retrofit?.create(ThemeApi::class.java)
                        if (api != null) {
                            ApiClient.serviceCache?.put(name, api)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    if (api == null) {
                        // This is caught by the outer handler below, which emits an empty bean.
                        throw NullPointerException("null cannot be cast to non-null type com.talsano.shortcut.app.themes.api.ThemeApi")
                    }
                }
                val result = (api as ThemeApi).getThemeList(pageNum.toString(), "20", tag)
                if (result.data == null) {
                    result.data = ThemeBean(isLoadMore, false, ArrayList())
                } else if (result.data?.list == null) {
                    result.data?.list = ArrayList()
                }
                result.data?.isLoadMore = isLoadMore
                // An empty page ends paging: for example, page 4 returning 0 items sets
                // hasLoadMore to false.
                result.data?.hasLoadMore = (result.data?.list?.size ?: 0) != 0
                _themeList.emit(result.data!!)
            } catch (e: Exception) {
                // Undoes the increment so the next load-more retries the same page; for example, a
                // failed page 3 leaves pageNum at 2.
                if (pageNum > 1) {
                    pageNum--
                }
                _themeList.emit(ThemeBean(isLoadMore, false, ArrayList()))
            }
        }
    }

}
