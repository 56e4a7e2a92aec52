package livewallpaper

import android.net.Uri

/** Told about a newly chosen live-wallpaper video. */
fun interface LiveWallpaperCallback {
    fun onLiveWallpaperUri(uri: Uri)
}

/**
 * Where a new live-wallpaper video is announced. By default it goes straight to the running
 * engine, so a live wallpaper that is already set switches video without the system picker.
 */
object WallpaperCallbackHolder {
    var callback: LiveWallpaperCallback? = LiveWallpaperCallback { uri ->
        VideoEngineHolder.engine?.setWallpaperUri(uri)
    }
}
