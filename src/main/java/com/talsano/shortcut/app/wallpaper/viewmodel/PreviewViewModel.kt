/*
 * Handles a theme preview screen's server and caching work: one suspend call blocks a theme on the
 * server, and one launched job caches a theme's video and icons while reporting progress. Blocking
 * runs on the IO dispatcher and shows a toast on the main thread for every outcome. On success it
 * also pushes the theme into PreviewActivity._blockTheme. Preloading emits progress fractions on
 * downloading as each file finishes, then one result on downloadFinished.
 */
package com.talsano.shortcut.app.wallpaper.viewmodel

import android.content.Context
import android.widget.Toast
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bumptech.glide.Glide
import com.talsano.shortcut.ShortCutApplication
import com.talsano.shortcut.app.themes.api.ThemeApi
import com.talsano.shortcut.app.themes.model.PreviewBean
import com.talsano.shortcut.app.themes.model.Theme
import com.talsano.shortcut.app.wallpaper.activity.PreviewActivity
import com.talsano.shortcut.app.wallpaper.utils.fileNameOf
import com.talsano.shortcut.common.utils.GlideUtils
import com.magicwidget.themepack.iconchanger.allfree.R
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import network.ApiClient

class PreviewViewModel : ViewModel() {

    /**
     * Looks up ThemeApi by class name in ApiClient.serviceCache, creating and caching it from
     * ApiClient.retrofit on a miss, then sends the theme id as a string; it switches to IO itself,
     * so any caller dispatcher works.
     */
    suspend fun block(theme: Theme) = withContext(Dispatchers.IO) {
        try {
            // Reuse the cached service instance or create and cache a new one
            val response = (ApiClient.serviceCache?.get(ThemeApi::class.java.name)?.let {
                it as ThemeApi
            } ?: run {
                try {
                    // If retrofit is null or create throws, this yields null, the !! throws, and
                    // the outer catch shows the network_weak toast.
                    ApiClient.retrofit?.create(ThemeApi::class.java)?.apply {
                        ApiClient.serviceCache?.put(ThemeApi::class.java.name, this)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            })!!.blockTheme(theme.id.toString())

            // Only errorCode 0 counts as success; any other code shows the same toast as a thrown
            // exception.
            if (response.errorCode == 0){
                withContext(Dispatchers.Main) {
                    try {
                        Toast.makeText(
                            ShortCutApplication.holder.application,
                            R.string.ugc_block_content_success,
                            Toast.LENGTH_LONG
                        ).show()
                    }catch (_:Exception){}
                    // Runs on the main dispatcher after the toast, and only on success.
                    PreviewActivity._blockTheme.emit(theme)
                }
            } else withContext(Dispatchers.Main) {
                try {
                    Toast.makeText(
                        ShortCutApplication.holder.application,
                        R.string.network_weak,
                        Toast.LENGTH_LONG
                    ).show()
                }catch (_:Exception){}
            }
        }catch(_: Exception){
            withContext(Dispatchers.Main) {
                try {
                    Toast.makeText(
                        ShortCutApplication.holder.application,
                        R.string.network_weak,
                        Toast.LENGTH_LONG
                    ).show()
                }catch (_:Exception){
                    // do nothing
                }
            }
        }
    }

    /**
     * These flows have no replay, so values emitted while nothing collects are dropped.
     */
    private val _downloading = MutableSharedFlow<Pair<Theme, Double>>()
    private val _downloadFinished = MutableSharedFlow<Pair<Theme, Boolean>>()
    val downloading: SharedFlow<Pair<Theme, Double>>
        get() = _downloading.asSharedFlow()
    val downloadFinished: SharedFlow<Pair<Theme, Boolean>>
        get() = _downloadFinished.asSharedFlow()

    fun preloadIcons(context: Context, item: PreviewBean) {
        viewModelScope.launch {
            val theme = item.theme
            // The icon count is the denominator; a video, if present, adds one more.
            var total = theme.icons?.size ?: 0
            var current = 0
            theme.videoUrl?.getOrNull(0)?.takeIf { it.isNotEmpty() }?.let { videoUrl ->
                val job = async(Dispatchers.IO) {
                    val downloadDir = File(context.cacheDir, fileNameOf(videoUrl))
                    val file: File? = try {
                        // Fetched through Glide (or read from its cache); a failure gives null and
                        // nothing is renamed.
                        Glide.with(context).asFile().load(videoUrl).submit().get()
                    } catch (_: Exception) { null }
                    file?.renameTo(downloadDir)
                    // total is changed inside the IO job, but job.await() below finishes before
                    // total is read.
                    total++
                }
                job.await()
                current++
            }

            // With no icons, the video may still be cached, but neither flow emits, so no finished
            // event arrives.
            if (theme.icons.isNullOrEmpty()) {
                return@launch
            }

            // Example: 3 icons plus a video give total 4 and current 1, so progress goes 0.25,
            // 0.5, 0.75, 1.0; without a video it starts at 0.0.
            _downloading.emit(theme to current * 1.0 / total)
            theme.icons!!.forEach { icon ->
                val job = async { icon.img?.let { GlideUtils.download(context, it); true } ?: true }
                job.await()
                current++
                _downloading.emit(theme to current * 1.0 / total)
            }
            item.cache = true
            // The finished event follows the last progress value by about one second.
            delay(1000)
            _downloadFinished.emit(theme to (current > 0))
        }
    }

}
