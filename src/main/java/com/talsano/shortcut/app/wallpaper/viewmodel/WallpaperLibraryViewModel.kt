/*
 * Builds the wallpaper library list from wallpapers saved locally and, for a signed-in user,
 * wallpapers fetched from the server. loadData reverses the local list, joins its ids into a
 * comma-separated string and passes them to getOnlineResources. That method gets or creates a
 * cached UserApi Retrofit service and calls getWallpapers. The online results are reversed and
 * placed ahead of the local ones, and the merged list is emitted once on wallpaperList. A failure
 * on either side leaves that part empty instead of stopping the load.
 */
package com.talsano.shortcut.app.wallpaper.viewmodel

import app.login2.AccountManager
import app.login2.LoginManager2
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talsano.shortcut.app.user.api.UserApi
import com.talsano.shortcut.app.wallpaper.model.Wallpaper
import com.talsano.shortcut.app.wallpaper.model.WallpaperListBean
import com.talsano.shortcut.app.wallpaper.utils.WallpaperManager
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import network.ApiClient as RetrofitManager

class WallpaperLibraryViewModel : ViewModel() {
    /**
     * This flow has no replay, so a collector that subscribes after loadData has emitted gets
     * nothing until the next call.
     */
    private val _wallpaperList = MutableSharedFlow<List<Wallpaper>>()
    val wallpaperList: SharedFlow<List<Wallpaper>> = _wallpaperList.asSharedFlow()

    suspend fun getOnlineResources(ids: String? = null): List<Wallpaper> {
        return withContext(Dispatchers.IO) {
            return@withContext try {
                // 先从缓存取 UserApi，没有则由 Retrofit 创建并放入缓存
                val serviceName = UserApi::class.java.name
                // The cache and Retrofit are both nullable. If the cache misses and creation
                // fails, service stays null, the cast below throws, and the outer catch returns an
                // empty list.
                var service: Any? = RetrofitManager.serviceCache?.get(serviceName)
                if (service == null) {
                    try {
                        service = RetrofitManager.retrofit?.create(UserApi::class.java)
                        if (service != null) {
                            RetrofitManager.serviceCache?.put(serviceName, service)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                val response = (service as UserApi).getWallpapers(ids, "wallpaper")
                val wallpaperListBean: WallpaperListBean? = response.data
                // A response without data or without a list also yields an empty list.
                wallpaperListBean?.list ?: ArrayList()
            } catch (e: Exception) {
                ArrayList()
            }
        }
    }

    fun loadData() {
        viewModelScope.launch {
            val wallpapers = ArrayList<Wallpaper>()
            val onlineIds = StringBuilder()
            try {
                val localWallpapers = WallpaperManager.loadWallpapers()
                if (localWallpapers.isNotEmpty()) {
                    for (wallpaper in localWallpapers) {
                        // Each id is followed by a comma, so ids 3 and 7 produce "3,7," with a
                        // trailing comma.
                        onlineIds.append(wallpaper.id).append(",")
                    }

                    wallpapers.addAll(localWallpapers)

                    if (wallpapers.isNotEmpty()) {
                        wallpapers.reverse()
                    }
                }
            } catch (ignored: Exception) {
            }
            // Double-checked locking creates the LoginManager2 singleton only once, even if
            // several calls race here.
            if (LoginManager2.instance == null) {
                synchronized(LoginManager2::class.java) {
                    if (LoginManager2.instance == null) {
                        LoginManager2.instance = LoginManager2()
                    }
                }
            }
            val authenticator: AccountManager? = LoginManager2.instance
            // A user who is not signed in gets only the local list.
            if (authenticator != null && authenticator.isSignedIn()) {
                val wallpaperDeferred = async {
                    return@async withContext(Dispatchers.IO) {
                        try {
                            // With no local ids, null is passed.
                            val ids = if (onlineIds.isNotEmpty()) onlineIds.toString() else null
                            return@withContext getOnlineResources(ids)
                        } catch (e: Exception) {
                            return@withContext ArrayList<Wallpaper>()
                        }
                    }
                }
                // The await comes straight after the async, so the fetch effectively runs in
                // sequence. getOnlineResources already turns errors into an empty list.
                val onlineList = wallpaperDeferred.await()
                if (onlineList.isNotEmpty()) {
                    Collections.reverse(onlineList)
                    // Example: loadWallpapers gives [L1, L2], which becomes [L2, L1], and the
                    // server gives [A, B]. The result is [B, A, L2, L1].
                    wallpapers.addAll(0, onlineList)
                }
            }
            // Each call emits exactly once, even when the list is empty.
            _wallpaperList.emit(wallpapers)
        }
    }
}
