/*
 * Keeps a wallpaper library as a JSON list and mirrors each addition and deletion to a remote user
 * API. The first loadWallpapers call reads the "wallpaper_library" file from the app's private
 * "saved_objects" directory into cachedWallpapers. Every add and delete then changes that shared
 * in-memory list and launches a coroutine on AppDispatchers.scope that writes the whole list back
 * through FileUtils. Remote calls go through UserApi only when LoginManager2 reports a signed-in
 * user, and they create and cache the Retrofit service on first use. Disk and network failures are
 * printed or ignored, so callers never see them.
 */
package com.talsano.shortcut.app.wallpaper.utils

import android.content.Context
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.talsano.shortcut.ShortCutApplication
import com.talsano.shortcut.app.themes.model.Theme
import com.talsano.shortcut.app.user.api.UserApi
import com.talsano.shortcut.app.wallpaper.model.Wallpaper
import com.talsano.shortcut.common.utils.AppDispatchers
import com.talsano.shortcut.common.utils.FileUtils
import com.talsano.shortcut.common.utils.PrefsUtils
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import kotlinx.coroutines.launch
import app.login2.LoginManager2
import network.ApiClient

object WallpaperManager {

    // Loaded once from disk; later calls share and modify the same list
    var cachedWallpapers: MutableList<Wallpaper>? = null

    /**
     * Returns the cached list when there is one. Otherwise it parses the file once, and a missing
     * file or any read or parse exception gives an empty list.
     */
    fun loadWallpapers(): MutableList<Wallpaper> {
        if (cachedWallpapers != null) {
            return cachedWallpapers!!
        }
        val fileName = "wallpaper_library"
        val loadedList: MutableList<Wallpaper>? = try {
            val file = File(ShortCutApplication.holder.application.getDir("saved_objects", Context.MODE_PRIVATE), fileName)
            if (file.exists() && file.isFile) {
                // The TypeToken keeps the generic element type that erasure would drop, so Gson
                // builds Wallpaper objects and not maps.
                val type = object : TypeToken<List<Wallpaper>>() {}.type
                // The use block closes the reader, and with it the file stream, even when parsing
                // throws.
                JsonReader(InputStreamReader(FileInputStream(file))).use { reader ->
                    PrefsUtils.gson.fromJson<MutableList<Wallpaper>>(reader, type)
                }
            } else {
                arrayListOf()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            arrayListOf()
        }
        cachedWallpapers = loadedList
        // Gson returns null for an empty document, so an empty file still ends up as an empty,
        // non-null cached list.
        if (loadedList == null) {
            cachedWallpapers = arrayListOf()
        }

        return cachedWallpapers!!
    }

    /**
     * A null argument does nothing. A wallpaper that list.contains already finds is neither added
     * nor written again, but it is still uploaded.
     */
    fun addWallpaper(wallpaperToBeInserted: Wallpaper?) {
        wallpaperToBeInserted?.let {
            val list = loadWallpapers()
            if (!list.contains(wallpaperToBeInserted)) {
                list.add(wallpaperToBeInserted)
                val fileName = "wallpaper_library"
                // The coroutine serializes the shared list itself, so it writes whatever the list
                // holds when it runs, including later changes.
                AppDispatchers.scope.launch {
                    try {
                        val json = PrefsUtils.gson.toJson(list)
                        FileUtils.writeTextToFile(ShortCutApplication.holder.application, fileName, json)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            uploadWallpaper(wallpaperToBeInserted.id)
        }
    }

    /**
     * A null id returns at once. LoginManager2 is created lazily with double-checked locking, and
     * nothing is sent unless the user is signed in.
     */
    fun uploadWallpaper(wallpaperId: String?) {
        wallpaperId ?: return

        // Check if user is signed in
        if (LoginManager2.instance == null) {
            synchronized(LoginManager2::class.java) {
                if (LoginManager2.instance == null) {
                    LoginManager2.instance = LoginManager2()
                }
            }
        }
        val loginManager = LoginManager2.instance
        if (loginManager == null || !loginManager.isSignedIn()) {
            return
        }

        AppDispatchers.scope.launch {
            try {
                val name = UserApi::class.java.name
                // Services are cached under the interface's class name, so only the first call
                // asks Retrofit to create one.
                var service: Any? = ApiClient.serviceCache?.get(name)
                if (service == null) {
                    try {
                        service = ApiClient.retrofit?.create(UserApi::class.java)
                        if (service != null) {
                            ApiClient.serviceCache?.put(name, service)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // When no service could be obtained, this cast throws, the outer catch absorbs it,
                // and the upload is silently skipped.
                val userApi = service as UserApi
                userApi.addItem("wallpaper", wallpaperId, null)
            } catch (e: Exception) {
                // Ignore upload errors
            }
        }
    }

    /**
     * Unlike addWallpaper, this uploads only when the wallpaper is newly added. The upload is also
     * sequenced after the write attempt inside the same coroutine.
     */
    fun addThemeWallpaper(theme: Theme) {
        val wallpaper = toWallpaper(theme)

        val list = loadWallpapers()
        if (!list.contains(wallpaper)) {
            list.add(wallpaper)
            val fileName = "wallpaper_library"
            AppDispatchers.scope.launch {
                try {
                    val json = PrefsUtils.gson.toJson(list)
                    FileUtils.writeTextToFile(ShortCutApplication.holder.application, fileName, json)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // A null id skips the upload.
                wallpaper.id?.let(::uploadWallpaper)
            }
        }
    }

    /**
     * Only the first preview, wallpaper and video entry is kept. A null list gives a null field;
     * an empty list gives a null field too.
     */
    fun toWallpaper(theme: Theme): Wallpaper {
        return Wallpaper(
            theme.id,
            theme.name,
            theme.vip,
            theme.preview?.firstOrNull(),
            theme.wallpaper?.firstOrNull(),
            theme.videoUrl?.firstOrNull()
        )
    }

    /**
     * The remote delete runs only for a signed-in user and is launched before the local removal.
     * The local list is matched by id, not by equality.
     */
    fun deleteWallpaper(wallpaper: Wallpaper) {
        // Check if user is signed in
        if (LoginManager2.instance == null) {
            synchronized(LoginManager2::class.java) {
                if (LoginManager2.instance == null) {
                    LoginManager2.instance = LoginManager2()
                }
            }
        }
        val loginManager = LoginManager2.instance
        if (loginManager != null && loginManager.isSignedIn()) {
            AppDispatchers.scope.launch {
                try {
                    val name = UserApi::class.java.name
                    var service: Any? = ApiClient.serviceCache?.get(name)
                    if (service == null) {
                        try {
                            service = ApiClient.retrofit?.create(UserApi::class.java)
                            if (service != null) {
                                ApiClient.serviceCache?.put(name, service)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    val userApi = service as UserApi
                    userApi.deleteItem("wallpaper", wallpaper.id, null)
                } catch (e: Exception) {
                    // Ignore delete errors
                }
            }
        }

        // Update local storage
        val list = loadWallpapers()
        // Removing through the iterator avoids the ConcurrentModificationException that
        // list.remove would cause mid-loop.
        val iterator = list.listIterator()
        while (iterator.hasNext()) {
            val wallpaperInList = iterator.next()
            if (wallpaperInList.id == wallpaper.id) {
                iterator.remove()
                val fileName = "wallpaper_library"
                AppDispatchers.scope.launch {
                    try {
                        val json = PrefsUtils.gson.toJson(list)
                        FileUtils.writeTextToFile(ShortCutApplication.holder.application, fileName, json)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // Stopping at the first match removes one entry, so any further entries with the
                // same id stay. When nothing matches, no write happens.
                break
            }
        }
    }
}
