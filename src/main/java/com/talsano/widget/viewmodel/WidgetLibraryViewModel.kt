/*
 * Builds the widget library list for one widget size and publishes it on widgetsList. loadData
 * first takes the local widgets from WidgetManager for that size and runs initWidgetId on each,
 * which keeps a widgetId only if the host still has it placed and its saved info matches the same
 * library item. If the user is signed in, it then fetches online widgets through
 * getOnlineResources, passing the comma-joined ids of the non-photo local widgets, and puts them
 * ahead of the local ones. The combined list is emitted once per call.
 */
package com.talsano.widget.viewmodel

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talsano.shortcut.app.user.api.UserApi
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.talsano.shortcut.ShortCutApplication
import com.talsano.shortcut.common.utils.PrefsUtils
import com.talsano.widget.manager.WidgetManager
import com.talsano.widget.model.WidgetInfo
import com.talsano.widget.model.WidgetSize
import com.talsano.widget.provider.Widget2x2Provider
import com.talsano.widget.provider.Widget4x2Provider
import com.talsano.widget.provider.Widget4x4Provider
import com.talsano.widget.widgethelper.WidgetHelperFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.login2.LoginManager2
import network.ApiClient
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.util.Collections

class WidgetLibraryViewModel : ViewModel() {

    /**
     * A default MutableSharedFlow has no replay and no buffer, so a list emitted while nobody is
     * collecting is lost; collectors must subscribe before loadData emits.
     */
    private val _widgetsList = MutableSharedFlow<List<WidgetInfo>>()
    val widgetsList: SharedFlow<List<WidgetInfo>> = _widgetsList.asSharedFlow()

    // Load thêm widget online từ Api
    suspend fun getOnlineResources(
        size: WidgetSize,
        ids: String? = null,
    ): List<WidgetInfo> = withContext(Dispatchers.IO) {
        // Any failure here, including a missing service making the cast below throw, produces an
        // empty list rather than an exception.
        try {
            // 从缓存中获取 UserApi 服务，没有则创建并缓存
            val serviceName = UserApi::class.java.name
            // The Retrofit service is reused from the cache keyed by its class name and is created
            // and cached only when missing.
            var service = ApiClient.serviceCache?.get(serviceName)
            if (service == null) {
                try {
                    service = ApiClient.retrofit?.create(UserApi::class.java)
                    if (service != null) {
                        ApiClient.serviceCache?.put(serviceName, service)
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
            val userApi = service as UserApi
            // The size is sent as the position of its WidgetSize constant, in string form.
            val sizeValue = size.ordinal.toString()
            val response = userApi.fetchResources(sizeValue, ids, "widget")
            response.data?.list ?: arrayListOf()
        } catch (ex: Exception) {
            arrayListOf()
        }
    }

    /**
     * Sets widgetId to 0 unless it is non-zero, among the host's ids for this size, and backed by
     * saved info with the same library id; for example, widgetId 17 checked against host ids [12,
     * 15] becomes 0.
     */
    private fun initWidgetId(widgetInfo: WidgetInfo, appWidgetIds: IntArray) {
        //判断该组件id是否有效
        if (widgetInfo.widgetId == 0 || (widgetInfo.widgetId !in appWidgetIds)) { //如果是无效的id，则设置为0
            widgetInfo.widgetId = 0
            //判断该组件id对应的信息是否保存，如果没有保存或者保存的id和该组件的id不一致，则将该组件id设置为0
        } else {
            // Live helper info is tried first; otherwise the JSON file named prefix plus widgetId
            // in the private saved_objects directory is read.
            val savedInfo = WidgetHelperFactory.getHelper(widgetInfo.widgetId)?.widgetInfo ?: run {
                var savedObject: WidgetInfo? = null
                val objName = WidgetManager.newWidgetPrefix + widgetInfo.widgetId
                try {
                    val file = File(
                        ShortCutApplication.holder.application.getDir("saved_objects", Context.MODE_PRIVATE),
                        objName
                    )
                    try {
                        if (file.exists() && file.isFile) {
                            // The TypeToken gives Gson the target type for parsing the file.
                            val type = object : TypeToken<WidgetInfo>() {}.type
                            savedObject = JsonReader(InputStreamReader(FileInputStream(file))).use { reader ->
                                PrefsUtils.gson.fromJson<WidgetInfo>(
                                    reader,
                                    type
                                )
                            }
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
                // Stays null when the file is missing or unreadable, which then resets the id
                // below.
                savedObject
            }
            // For example, host widget 12 saved for library item 5 but checked against item 7 gets
            // reset to 0.
            if (savedInfo == null || widgetInfo.id != (savedInfo as? WidgetInfo)?.id) {
                widgetInfo.widgetId = 0
            }
        }
    }

    /**
     * Each size maps to its own provider class, and the result holds the ids the host has placed
     * for that provider, possibly none.
     */
    private fun getAppWidgetIds(size: WidgetSize): IntArray {
        val shortCutApplication = ShortCutApplication
        val appWidgetManager = AppWidgetManager.getInstance(shortCutApplication.application)
        val ids =
            when (size) {
                WidgetSize.SMALL -> {
                    val cName =
                        ComponentName(
                            shortCutApplication.application,
                            Widget2x2Provider::class.java
                        )
                    appWidgetManager.getAppWidgetIds(cName)
                }

                WidgetSize.MEDIUM -> {
                    val cName =
                        ComponentName(
                            shortCutApplication.application,
                            Widget4x2Provider::class.java
                        )
                    appWidgetManager.getAppWidgetIds(cName)
                }

                WidgetSize.LARGE -> {
                    val cName =
                        ComponentName(
                            shortCutApplication.application,
                            Widget4x4Provider::class.java
                        )
                    appWidgetManager.getAppWidgetIds(cName)
                }
            }
        return ids
    }


    /**
     * Runs in viewModelScope, so the work stops if the ViewModel is cleared before the emit.
     */
    fun loadData(widgetSize: WidgetSize) {
        viewModelScope.launch {
            val list = arrayListOf<WidgetInfo>()
            val widgetIdsBuilder = StringBuilder()
            try {
                // The library is indexed by the size's ordinal, so its order must follow
                // WidgetSize.
                val localWidgets = WidgetManager.getWidgetLibrary()[widgetSize.ordinal]
                if (localWidgets?.isNotEmpty() == true) {
                    async {
                        withContext(Dispatchers.IO) {
                            val appWidgetIds = getAppWidgetIds(widgetSize)
                            localWidgets.forEach {
                                // Photo widgets are left out of the id list sent online but still
                                // get their widgetId checked.
                                if (it.category != "photo") {
                                    // Each id is followed by a comma, so items 3 and 5 give
                                    // "3,5,".
                                    widgetIdsBuilder.append("${it.id},")
                                }
                                initWidgetId(it, appWidgetIds)
                            }
                            list.addAll(localWidgets)
                            if (list.isNotEmpty()) {
                                // Reversed so that later library entries are listed first.
                                list.reverse()
                            }
                        }
                    }.await()
                }
            } catch (ex: Exception) {
            }

            // Double-checked creation of the shared LoginManager2 instance, locking only when it
            // is still null.
            if (LoginManager2.instance == null) {
                synchronized(LoginManager2::class.java) {
                    if (LoginManager2.instance == null) {
                        LoginManager2.instance = LoginManager2()
                    }
                }
            }
            val loginManager = LoginManager2.instance
            if (loginManager?.isSignedIn() == true) {
                val onlineWidgets = async {
                    withContext(Dispatchers.IO) {
                        try {
                            // Null is passed instead of an empty string when no non-photo local
                            // widget was found.
                            val ids = if (widgetIdsBuilder.isNotEmpty()) {
                                widgetIdsBuilder.toString()
                            } else null
                            getOnlineResources(widgetSize, ids)
                        } catch (ex: Exception) {
                            arrayListOf()
                        }
                    }
                }.await()
                if (onlineWidgets.isNotEmpty()) {
                    // Reversed and inserted at index 0, so online results [A, B] with local [L2,
                    // L1] yield [B, A, L2, L1].
                    Collections.reverse(onlineWidgets)
                    list.addAll(0, onlineWidgets)
                }
            }

            // Emitted even when the list is empty after failures or when signed out with no local
            // widgets.
            _widgetsList.emit(list)
        }
    }


}
