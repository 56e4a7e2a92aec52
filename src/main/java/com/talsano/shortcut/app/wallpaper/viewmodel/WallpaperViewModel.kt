/*
 * Applies static image wallpapers and video live wallpapers, and gates themes behind a rewarded
 * ad. The public setWallpaper picks a private variant by type and API level, and each variant
 * downloads the image through Glide, converts it with WallpaperUtils, applies it, falls back to a
 * "set as" intent, deletes the file and emits (success, type) on result. setVideoWallpaper caches
 * the video, stores its URI, and either reports success at once or launches the live-wallpaper
 * picker through the caller's launcher. Pending Glide downloads are collected in downloadTasks so
 * onCleared can cancel them, and unlock state lives in PrefsUtils.
 */
package com.talsano.shortcut.app.wallpaper.viewmodel

import adloader.RewardedAdListener as AdRewardedListener
import analytics.FacebookLoggerHolder
import android.app.Activity
import android.app.WallpaperInfo
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.activity.result.ActivityResultLauncher
import androidx.annotation.RequiresApi
import androidx.core.net.toUri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bumptech.glide.Glide
import com.bumptech.glide.request.FutureTarget
import com.talsano.shortcut.app.detail.ThemeDetailActivity
import com.talsano.shortcut.app.themes.model.Theme
import com.talsano.shortcut.app.wallpaper.model.Wallpaper
import com.talsano.shortcut.app.wallpaper.utils.WallpaperUtils
import com.talsano.shortcut.app.wallpaper.video.CustomWallpaperService
import com.talsano.shortcut.common.ad.AdManager
import com.talsano.shortcut.common.base.BaseActivity
import com.talsano.shortcut.common.utils.PrefsUtils
import com.singular.sdk.internal.Utils
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import com.talsano.shortcut.app.wallpaper.utils.fileNameOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import livewallpaper.WallpaperCallbackHolder
import attribution.SingularTracker

class WallpaperViewModel : ViewModel() {

    /**
     * A SharedFlow with no replay, so anything emitted while no collector is subscribed is
     * dropped.
     */
    private val _progress = MutableSharedFlow<Boolean>()
    val progress = _progress.asSharedFlow()

    /**
     * Pairs the success flag with the type string given to setWallpaper, or LIVE for the video
     * path.
     */
    private val _result = MutableSharedFlow<Pair<Boolean, String>>()
    internal val result = _result.asSharedFlow()

    /**
     * Only the first entry of the theme's wallpaper list is used, and a null or empty list gives
     * null.
     */
    fun getWallpaperUrl(theme: Theme): String? {
        val wallpaper = theme.wallpaper
        return if (wallpaper.isNullOrEmpty()) {
            null
        } else {
            wallpaper[0]
        }
    }

    /**
     * The unlock is a boolean pref keyed by "theme_unlock" plus the URL, so a null URL gives the
     * key "theme_unlocknull", shared by every null URL. It returns true once the write call
     * returns.
     */
    suspend fun unlockTheme(imgUrl: String?): Boolean = withContext(Dispatchers.IO) {
        val key = "theme_unlock$imgUrl"
        PrefsUtils.putBoolean(key, true)
        true
    }

    /**
     * Reads the same key unlockTheme writes, and a key never written reads as false.
     */
    fun isUnlock(imgUrl: String?): Boolean {
        val key = "theme_unlock$imgUrl"
        return PrefsUtils.getBoolean(key, false)
    }

    /**
     * A copy-on-write list, because download adds tasks from IO threads while onCleared iterates
     * them. Tasks stay here until onCleared clears the list.
     */
    private val downloadTasks: MutableList<FutureTarget<File>> = CopyOnWriteArrayList()

    /**
     * Cancelling a pending Glide future makes a blocked get() in download throw, and download
     * turns that into null.
     */
    override fun onCleared() {
        downloadTasks.forEach {
            it?.cancel(true)
        }
        downloadTasks.clear()
        super.onCleared()
    }

    @RequiresApi(Build.VERSION_CODES.N)
    private fun setWallpaper(context: Context, which: Int, imageUrl: String, type: String) {
        // Kotlin's infix or binds tighter than !=, so the third test compares against the combined
        // flag. With FLAG_SYSTEM 1 and FLAG_LOCK 2, only 1, 2 and 3 pass, and any other value
        // returns without emitting a result.
        if (which != WallpaperManager.FLAG_SYSTEM
            && which != WallpaperManager.FLAG_LOCK
            && which != WallpaperManager.FLAG_SYSTEM or WallpaperManager.FLAG_LOCK
        ) {
            return
        }
        // The order is download, convert, apply with the flag, then the intent fallback. The
        // downloaded file is deleted whether or not applying worked.
        viewModelScope.launch {
            var result = false
            val imageFile = download(imageUrl, context)
            if (imageFile != null) {
                val wallpaperFile = WallpaperUtils.transformationTargetWallpaperFiles(context, imageFile)
                result = WallpaperUtils.setWallpaperByWallpaperManager(context, wallpaperFile, which)
            }
            // The intent fallback needs a downloaded file, so a failed download emits false
            // without showing any chooser.
            if (result.not() && imageFile != null) {
                result = WallpaperUtils.launchSetAsIntent(context, imageFile)
            }
            imageFile?.let {
                withContext(Dispatchers.IO) {
                    it.delete()
                }
            }
            _result.emit(result to type)
        }
    }

    /**
     * Same pipeline as the flagged variant, but it calls the WallpaperUtils overload that takes no
     * flag. The public setWallpaper routes here below API 24 for every known type.
     */
    private fun setWallpaper(context: Context, imageUrl: String, type: String) {
        viewModelScope.launch {
            var result = false
            val imageFile = download(imageUrl, context)
            if (imageFile != null) {
                val wallpaperFile = WallpaperUtils.transformationTargetWallpaperFiles(context, imageFile)
                result = WallpaperUtils.setWallpaperByWallpaperManager(context, wallpaperFile)
            }
            if (result.not() && imageFile != null) {
                result = WallpaperUtils.launchSetAsIntent(context, imageFile)
            }
            imageFile?.let {
                withContext(Dispatchers.IO) {
                    it.delete()
                }
            }
            _result.emit(result to type)
        }
    }

    @RequiresApi(Build.VERSION_CODES.N)
    private fun setWallpaperAndLockScreen(context: Context, imageUrl: String, type: String) {
        viewModelScope.launch {
            var result = false
            val imageFile = download(imageUrl, context)
            if (imageFile != null) {
                val wallpaperFile = WallpaperUtils.transformationTargetWallpaperFiles(context, imageFile)
                // The reported result is true only when both the home-screen and lock-screen
                // applies succeed.
                val homeResult = WallpaperUtils.setWallpaperByWallpaperManager(
                    context,
                    wallpaperFile,
                    WallpaperManager.FLAG_SYSTEM,
                )
                // The lock call sits left of &&, so it runs even when the home apply failed. If
                // home fails and lock succeeds, the result is false and the intent fallback still
                // runs.
                result = WallpaperUtils.setWallpaperByWallpaperManager(
                    context,
                    wallpaperFile,
                    WallpaperManager.FLAG_LOCK,
                ) && homeResult
            }
            if (result.not() && imageFile != null) {
                result = WallpaperUtils.launchSetAsIntent(context, imageFile)
            }
            imageFile?.let {
                withContext(Dispatchers.IO) {
                    it.delete()
                }
            }
            _result.emit(result to type)
        }
    }

    /**
     * submit().get() blocks the IO thread until Glide finishes. The task is registered before
     * get() so onCleared can cancel it mid-download, and any exception, cancellation included,
     * yields null.
     */
    private suspend fun download(imageUrl: String, context: Context) =
        withContext(Dispatchers.IO) {
            try {
                val downloadTask: FutureTarget<File> = Glide.with(context)
                    .asFile()
                    .load(imageUrl)
                    .skipMemoryCache(true)
                    .submit()
                downloadTasks.add(downloadTask)
                downloadTask.get()
            } catch (e: Exception) {
                null
            }
        }

    /**
     * rewarded records whether onAdReward fired, and the close and failure callbacks pass it to
     * unlock.
     */
    class RewardedAdListener(
        private val activity: Activity,
        private val unlock: (Boolean) -> Unit,
    ) : AdRewardedListener() {

        var rewarded = false

        override fun onAdReward(unitId: String) {
            rewarded = true
            // Each first-reward event is sent once per install, guarded by a pref. The Singular
            // pref is set even when the tracker isn't initialized, so that event is then never
            // sent later.
            if (PrefsUtils.getBoolean("sng_rwd_rewarded", false).not()) {
                try {
                    if (SingularTracker.isInitialized()) {
                        if (Utils.isEmptyOrNull("sng_rwd_rewarded")) {
                            SingularTracker.logger.error("Event name can not be null or empty")
                        } else {
                            SingularTracker.instance.logEvent("sng_rwd_rewarded", null)
                        }
                    }
                } catch (e: RuntimeException) {
                    SingularTracker.reportException(e)
                    SingularTracker.logger.error("Exception", e)
                }
                PrefsUtils.putBoolean("sng_rwd_rewarded", true)
            }
            // This pref is written only after a successful log, so the Facebook event can still
            // fire on a later reward if the logger wasn't ready.
            if (FacebookLoggerHolder.isLoggerInitialized()
                && PrefsUtils.getBoolean("fb_rwd_rewarded", false).not()
            ) {
                FacebookLoggerHolder.logger.logEvent("fb_rwd_rewarded")
                PrefsUtils.putBoolean("fb_rwd_rewarded", true)
            }
        }

        /**
         * Unlocks according to whether a reward was earned before closing. It does nothing if the
         * activity is already finishing.
         */
        override fun onAdClosed(unitId: String) {
            if (activity.isFinishing) return
            unlock(rewarded)
            AdManager.showRewardAd(activity)
        }

        /**
         * Shows the timeout toast, then unlocks with the current flag, which is false unless a
         * reward arrived first.
         */
        override fun onAdFailed(unitId: String) {
            if (activity.isFinishing) return
            AdManager.showRewardTimeoutToast(unitId)
            unlock(rewarded)
        }

        /**
         * Only ThemeDetailActivity shows the ad, and only when isSelectWallpaper is true,
         * otherwise unlock(false) is called. For any other activity type, unlock is not called
         * here.
         */
        override fun onAdLoaded(unitId: String) {
            if (activity.isFinishing) return
            if (activity is ThemeDetailActivity) {
                if (activity.isSelectWallpaper) {
                    AdManager.showRewardAdWithLogging(activity, unitId)
                } else {
                    unlock(false)
                }
            }
        }
    }

    /**
     * A null activity, or one that isn't a BaseActivity, returns without ever calling unlock.
     */
    fun watchAd(activity: Activity?, unlock: (Boolean) -> Unit) {
        if (activity == null) return
        if (activity !is BaseActivity<*>) return
        AdManager.showRewardAdWithListener(
            activity,
            RewardedAdListener(activity, unlock),
        )
    }

    /**
     * A missing URL returns before progress is emitted, so nothing is reported for it.
     */
    fun setWallpaper(
        context: Context,
        wallpaper: Wallpaper,
        type: String,
    ) {
        val wallpaperUrl = wallpaper.wallpaperUrl ?: return
        viewModelScope.launch {
            _progress.emit(true)
        }
        // On API 24 and up, each known type returns after starting its flagged variant. Below 24,
        // the known types fall through to the unflagged variant, and an unknown type returns after
        // progress true with no result emitted.
        when (type) {
            ALL -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    setWallpaperAndLockScreen(context, wallpaperUrl, type)
                    return
                }
            }

            HOME_SCREEN -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    setWallpaper(context, WallpaperManager.FLAG_SYSTEM, wallpaperUrl, type)
                    return
                }
            }

            SCREEN_LOCK -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    setWallpaper(context, WallpaperManager.FLAG_LOCK, wallpaperUrl, type)
                    return
                }
            }

            else -> return
        }
        setWallpaper(context, wallpaperUrl, type)
    }

    fun setVideoWallpaper(
        context: Context,
        wallpaper: Wallpaper,
        launcher: ActivityResultLauncher<Intent>,
    ) {
        viewModelScope.launch {
            _progress.emit(true)

            val videoUrl = wallpaper.videoUrl

            // Code 0 equals Activity.RESULT_CANCELED, so an empty URL reports false for LIVE.
            if (videoUrl.isNullOrEmpty()) {
                _progress.emit(false)
                setVideoWallpaperResult(0)
                return@launch
            }

            // Download the video only when it isn't cached yet
            val file = File(context.cacheDir, fileNameOf(videoUrl))
            if (file.exists().not()) {
                val videoFile = download(videoUrl, context)
                // renameTo returns false on failure and leaves the target absent, which sends the
                // flow to the canceled branch below.
                videoFile?.renameTo(file)
            }

            if (file.exists()) {
                // The file URI string is persisted, ignoring any write failure, and passed to the
                // live-wallpaper callback before the active wallpaper is checked.
                val path = file.toUri().toString()
                try {
                    PrefsUtils.putString("live_wallpaper_path", path)
                } catch (e: Throwable) {
                }

                WallpaperCallbackHolder.callback?.onLiveWallpaperUri(Uri.parse(path))

                // If reading wallpaperInfo throws, the live wallpaper is treated as not set, and
                // the picker is launched.
                val wallpaperInfo: WallpaperInfo? = try {
                    (context.getSystemService(Context.WALLPAPER_SERVICE) as WallpaperManager).wallpaperInfo
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }

                // Already active means the current live wallpaper is this package's
                // CustomWallpaperService. In that case success is reported without showing any
                // system UI.
                val isLiveWallpaperSet = wallpaperInfo != null &&
                    wallpaperInfo.packageName == context.packageName && wallpaperInfo.serviceName == CustomWallpaperService::class.qualifiedName

                if (isLiveWallpaperSet) {
                    setVideoWallpaperResult(Activity.RESULT_OK)
                    _progress.emit(false)
                } else {
                    val wallpaperComponent = ComponentName(
                        context.applicationContext,
                        CustomWallpaperService::class.java
                    )

                    // It tries the picker with this component preselected first, then the generic
                    // chooser, and reports canceled only if both launches throw. Once an intent
                    // launches, no result is emitted here.
                    try {
                        val intent = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
                        intent.putExtra(
                            WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                            wallpaperComponent,
                        )
                        launcher.launch(intent)
                    } catch (e: Exception) {
                        try {
                            val intent = Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER)
                            intent.putExtra(
                                WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                                wallpaperComponent,
                            )
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            launcher.launch(intent)
                        } catch (e: Exception) {
                            setVideoWallpaperResult(Activity.RESULT_CANCELED)
                        }
                    }
                    // Progress turns off once the launch attempt returns, without waiting for the
                    // picker's outcome.
                    _progress.emit(false)
                }
            } else {
                setVideoWallpaperResult(Activity.RESULT_CANCELED)
                _progress.emit(false)
            }
        }
    }

    /**
     * Any code other than RESULT_OK counts as failure, and it is emitted in its own coroutine
     * under LIVE.
     */
    fun setVideoWallpaperResult(resultCode: Int) {
        viewModelScope.launch {
            if (resultCode == Activity.RESULT_OK) {
                _result.emit(true to LIVE)
            } else {
                _result.emit(false to LIVE)
            }
        }
    }

    /**
     * These strings are matched in setWallpaper's when and echoed back as the second element of
     * result.
     */
    companion object {
        const val ALL = "all"
        const val LIVE = "live"
        const val HOME_SCREEN = "home_screen"
        const val SCREEN_LOCK = "screen_lock"
    }
}
