package livewallpaper

import android.net.Uri

/** The running live-wallpaper engine, as seen from outside the service. */
interface VideoEngineController {
    /** Switches the playing video to [uri]; null is ignored. */
    fun setWallpaperUri(uri: Uri?)
}
