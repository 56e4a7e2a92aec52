/*
 * Shows a theme's wallpaper preview and lets the user set it as home, lock, both or live
 * wallpaper. The preview is a Glide image, plus a looping ExoPlayer video when the theme has a
 * video URL. A VIP wallpaper stays locked until the user subscribes, watches a rewarded ad or
 * spends gems; each path sets the shared unlock flag, refreshes the page and opens the
 * set-wallpaper bottom sheet. The sheet's buttons call WallpaperViewModel, and the fragment
 * collects its progress and result flows to drive the sheet's overlay, the toast and the success
 * screen. initView must run first, because it assigns the lateinit theme that later members read.
 */
package com.talsano.shortcut.app.wallpaper.fragment

import adlistener.AdListener2
import ads.loader.NativeAd2
import ads.loader.NativeAdConfig
import analytics.EventTracker
import android.app.Activity
import android.animation.Animator
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import attribution.SingularTracker
import base.GemsBaseFragment
import com.bumptech.glide.GenericTransitionOptions
import com.bumptech.glide.Glide
import com.bumptech.glide.TransitionOptions
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.talsano.shortcut.ShortCutApplication
import com.talsano.shortcut.app.detail.ThemeDetailActivity
import com.talsano.shortcut.app.icons.fragment.ChangeIconFragment
import com.talsano.shortcut.app.themes.model.Theme
import com.talsano.shortcut.app.vip.VipActivity
import com.talsano.shortcut.app.wallpaper.model.Wallpaper
import com.talsano.shortcut.app.wallpaper.utils.WallpaperManager
import com.talsano.shortcut.app.wallpaper.viewmodel.WallpaperViewModel
import com.talsano.shortcut.common.activity.AddSuccessActivity
import com.talsano.shortcut.common.ad.AdManager
import com.talsano.shortcut.common.base.BaseActivity
import com.talsano.shortcut.common.config.RemoteConfigRepository
import com.talsano.shortcut.common.subscribe.isSubscribed
import com.talsano.shortcut.common.subscribe.getSubscriptionState
import com.talsano.shortcut.common.utils.AdUtils
import com.talsano.shortcut.common.utils.MemoryUtils
import com.talsano.shortcut.common.utils.PrefsUtils
import com.talsano.shortcut.common.utils.SystemUtils
import com.talsano.shortcut.databinding.FragmentWallpaperBinding
import com.talsano.widget.dialog.BaseBottomSheetDialog
import com.magicwidget.themepack.iconchanger.allfree.BuildConfig
import com.magicwidget.themepack.iconchanger.allfree.R
import com.singular.sdk.internal.Utils
import analytics.FacebookLoggerHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import com.talsano.shortcut.app.wallpaper.utils.fileNameOf
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import repository.GemsRepository
import adloader.RewardedAdListener
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import java.io.File

class WallpaperFragment : GemsBaseFragment<FragmentWallpaperBinding>() {

    /**
     * Override read by GemsBaseFragment; the value is the same fixed tag whichever theme is shown.
     */
    override fun getSource(): String {
        return "theme_detail"
    }

    companion object {

        const val THEME = "theme"

        // Entry points of the click listeners shared between screens (the sheet's and the unlock
        // layout's buttons); each calls the fragment's own handler.
        @JvmStatic
        fun onSubscribeClick(fragment: WallpaperFragment, view: View) = fragment.onSubscribeClick(view)

        @JvmStatic
        fun onGemsUnlockClick(fragment: WallpaperFragment, view: View) = fragment.onGemsUnlockClick(view)

        @JvmStatic
        fun onSetScreenLockClick(fragment: WallpaperFragment, context: Context, wallpaper: Wallpaper, view: View) =
            fragment.onSetScreenLockClick(context, wallpaper, view)

        @JvmStatic
        fun onSetAllClick(fragment: WallpaperFragment, context: Context, wallpaper: Wallpaper, view: View) =
            fragment.onSetAllClick(context, wallpaper, view)
    }

    /**
     * Derived from the theme by the view model in initView. It is the Glide source for the
     * preview, the key for the unlock checks and unlockTheme, and the image passed to the success
     * screen.
     */
    var wallpaperUrl: String? = null
    /**
     * Snapshot of theme.isVip() taken in initView; the locking UI applies only while this is true.
     */
    private var vip: Boolean = false
    /**
     * Starts from the view model's saved unlock state. After that, this class only ever sets it to
     * true: on subscription, on a RESULT_OK from request 111, or in unlock().
     */
    private var unlock: Boolean = false
    /**
     * Non-null only while a sheet exists: assigned when one is built, and nulled on dismiss and
     * after a successful set. The result collector uses non-null to decide whether to toast and
     * open the success screen.
     */
    var bottomSheetDialog: BaseBottomSheetDialog? = null
    /**
     * Overlay inside the sheet layout, so it stays null until the first sheet is built. Each
     * progress emission shows it and each result hides it.
     */
    var progressBar: FrameLayout? = null

    /**
     * Assigned only in initView from the fragment arguments; onResume, onPause and the click
     * handlers all read it.
     */
    private lateinit var theme: Theme

    private val viewModel by viewModels<WallpaperViewModel>()
    /**
     * Remote-config gem price, 200 when the key is unset. It is shown on the gems button and
     * passed to spendGems after narrowing to Int.
     */
    private val cost = RemoteConfigRepository.getLong("wallpaper_cost", 200L)
    /**
     * Built in initPageView only when needCache is true, attached to videoView, and released
     * through videoView.player in onDestroyView.
     */
    lateinit var exoplayer: SimpleExoPlayer
    /**
     * Registered as a property initializer so registration happens while the fragment is created,
     * as the Activity Result API requires. Results go to onVideoResult.
     */
    private val launcher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            onVideoResult(it)
        }

    /**
     * The return inside the inline run leaves initView itself, so when the arguments lack a theme
     * no state is set and the page is never built.
     */
    override fun initView(savedInstanceState: Bundle?) {
        arguments?.run {
            theme = getParcelable(ChangeIconFragment.THEME) ?: return
            vip = theme.isVip()
            wallpaperUrl = viewModel.getWallpaperUrl(theme)
            unlock = viewModel.isUnlock(wallpaperUrl)
            binding.layoutUnlock.tvGemsUnlock.text = cost.toString()
            initPageView()
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun initObserves() {
        binding.layoutUnlock.vipUnlock.setOnClickListener {
            onSubscribeClick(it)
        }
        binding.layoutUnlock.gemsUnlock.setOnClickListener {
            onGemsUnlockClick(it)
        }

        binding.ivPreview.setOnClickListener(themeClickListener)
        binding.videoMask.setOnClickListener(themeClickListener)
        binding.tvInstallWallpaper.setOnClickListener {
            onSaveClick(it)
        }

        lifecycleScope.launch {
            // The emitted value is ignored; any emission just shows the sheet's overlay.
            viewModel.progress.collect {
                progressBar?.visibility = View.VISIBLE
            }
        }

        lifecycleScope.launch {
            // Each result is a pair of success flag and mode constant. For example, (true,
            // SCREEN_LOCK) picks the lock-screen success text. An unknown mode gives an empty
            // toast, and the overlay is hidden for every result, including failures.
            viewModel.result.collect {
                if (it.first) {
                    // Records the theme as applied before any UI work, so it is stored even when
                    // the sheet is already gone.
                    WallpaperManager.addThemeWallpaper(theme)
                    val body = when (it.second) {
                        WallpaperViewModel.HOME_SCREEN -> {
                            getString(R.string.set_wallpaper_success)
                        }
                        WallpaperViewModel.SCREEN_LOCK -> {
                            getString(R.string.set_wallpaper_lock_success)
                        }
                        WallpaperViewModel.ALL, WallpaperViewModel.LIVE -> {
                            getString(R.string.set_wallpaper_all_success)
                        }
                        else -> ""
                    }
                    // A null sheet means the user dismissed it while the set was running, so no
                    // toast or success screen is shown for that result.
                    if (bottomSheetDialog != null) {
                        try {
                            // Uses the application context so the toast does not depend on this
                            // fragment still being attached.
                            Toast.makeText(ShortCutApplication.holder.application, body, Toast.LENGTH_SHORT).show()
                        } catch (ignored: Exception) {
                            //ignored
                        }
                        activity?.run {
                            AddSuccessActivity.startImage(this, "wall", wallpaperUrl)
                            bottomSheetDialog?.dismiss()
                            bottomSheetDialog = null
                        }
                    }
                }
                progressBar?.visibility = View.GONE
            }
        }

        // A true emission unlocks permanently. A false emission leaves unlock as it was but still
        // redraws the lock state, without reloading the image or rebuilding the player.
        getSubscriptionState().onEach {
            if (it) {
                unlock = true
            }
            initPageView(false)
        }.launchIn(viewLifecycleOwner.lifecycleScope)
    }

    /**
     * Handles taps on the preview and the video mask. A locked VIP wallpaper starts a rewarded ad;
     * otherwise the tap logs a save and opens the sheet.
     */
    private val themeClickListener = View.OnClickListener {
        // The visible spinner means an ad request is already pending, so further taps are ignored
        // rather than starting a second request.
        if (binding.includeWatchAd.lvLoading.visibility == View.VISIBLE) {
            return@OnClickListener
        }
        if (!isSubscribed() && !unlock && vip) {
            EventTracker.logEvent("unlock_ad", "click")
            binding.includeWatchAd.tvFreeWithAd.visibility = View.GONE
            binding.includeWatchAd.lvLoading.visibility = View.VISIBLE
            viewModel
            val activity = activity
            val fragment = this@WallpaperFragment
            // The rewarded ad is requested only when the host is a BaseActivity.
            if (activity is BaseActivity<*>) {
                AdManager.showRewardAdWithListener(activity, object : RewardedAdListener() {
                    // Set by onAdReward. Close and failure unlock only when it is true, so closing
                    // an ad early grants nothing.
                    var rewardEarned: Boolean = false

                    override fun onAdReward(unitId: String) {
                        rewardEarned = true
                        // One-time attribution events: each prefs flag is set after the first
                        // rewarded ad, so later rewards skip them. The Singular flag is set even
                        // when the tracker is not initialized.
                        if (!PrefsUtils.getBoolean("sng_rwd_rewarded", false)) {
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
                        if (FacebookLoggerHolder.isLoggerInitialized() &&
                            !PrefsUtils.getBoolean("fb_rwd_rewarded", false)) {
                            FacebookLoggerHolder.logger.logEvent("fb_rwd_rewarded")
                            PrefsUtils.putBoolean("fb_rwd_rewarded", true)
                        }
                    }

                    // Skips all view work if the host is finishing. Otherwise it restores the
                    // watch-ad button, unlocks when a reward was earned, then calls
                    // AdManager.showRewardAd.
                    override fun onAdClosed(unitId: String) {
                        if (activity.isFinishing) {
                            return
                        }
                        fragment.binding.includeWatchAd.tvFreeWithAd.visibility =
                            View.VISIBLE
                        fragment.binding.includeWatchAd.lvLoading.visibility = View.GONE
                        if (rewardEarned) {
                            fragment.unlock()
                        }
                        AdManager.showRewardAd(activity)
                    }

                    // Also unlocks on failure when a reward was already earned, so an error after
                    // the reward still grants it.
                    override fun onAdFailed(unitId: String) {
                        if (activity.isFinishing) {
                            return
                        }
                        AdManager.showRewardTimeoutToast(unitId)
                        fragment.binding.includeWatchAd.tvFreeWithAd.visibility =
                            View.VISIBLE
                        fragment.binding.includeWatchAd.lvLoading.visibility = View.GONE
                        if (rewardEarned) {
                            fragment.unlock()
                        }
                    }

                    // Shows the loaded ad only while a ThemeDetailActivity host is on the
                    // wallpaper selection. Otherwise it just restores the button. Hosts of any
                    // other type get no change here.
                    override fun onAdLoaded(unitId: String) {
                        if (activity.isFinishing) {
                            return
                        }
                        if (activity is ThemeDetailActivity) {
                            if (activity.isSelectWallpaper) {
                                AdManager.showRewardAdWithLogging(activity, unitId)
                            } else {
                                fragment.binding.includeWatchAd.tvFreeWithAd.visibility =
                                    View.VISIBLE
                                fragment.binding.includeWatchAd.lvLoading.visibility = View.GONE
                            }
                        }
                    }
                })
            }
            return@OnClickListener
        }
        val bundle = Bundle()
        bundle.putString("name", theme.name)
        EventTracker.logEvent("wallpaper", "save", bundle)
        showBottomSheetDialog(theme)
    }

    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): FragmentWallpaperBinding {
        return FragmentWallpaperBinding.inflate(inflater, container, false)
    }

    /**
     * GemsBaseFragment hook. It resets the watch-ad button and runs the same unlock path as a
     * rewarded ad.
     */
    override fun gemsUnlock() {
        binding.includeWatchAd.tvFreeWithAd.visibility = View.VISIBLE
        binding.includeWatchAd.lvLoading.visibility = View.GONE
        unlock()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request 111 (VipActivity, forwarded by ThemeDetailActivity) unlocks the wallpaper and
        // opens the sheet only when the user subscribed (RESULT_OK).
        if (requestCode == 111 && resultCode == Activity.RESULT_OK) {
            unlock = true
            // Passes false so the lock UI is redrawn without reloading the preview or building a
            // second player.
            initPageView(false)
            showBottomSheetDialog(theme)
        }
    }

    /**
     * Clears the Glide target, stops the ad pulse, destroys the native ad and releases the player,
     * all before super.onDestroyView().
     */
    override fun onDestroyView() {
        try {
            Glide.with(binding.ivPreview.context).clear(binding.ivPreview)
        } catch (ignored: Exception) {
            //ignored
        }
        cancelAnimator()
        mADMNativeAD?.destroy()
        mADMNativeAD = null
        binding.videoView.player?.release()
        super.onDestroyView()
    }

    /**
     * Only video themes have a playing player. onResume prepares the player again and starts
     * playback.
     */
    override fun onPause() {
        super.onPause()
        if (!theme.videoUrl.isNullOrEmpty()) {
            binding.videoView.player?.pause()
        }
    }

    /**
     * Sets the lock-or-install layout; when needCache is true it also loads the preview and builds
     * the player. Only initView passes true. Example: vip true, unlock false and not subscribed
     * shows the unlock layout and watch-ad button and makes the install row INVISIBLE, which keeps
     * its space. The themepack flavor always hides the tree and hat; the christmas flavor shows
     * them only when unlocked.
     */
    private fun initPageView(needCache: Boolean = true) {
        if ("themepack" == BuildConfig.FLAVOR) {
            binding.ivTree.visibility = View.GONE
            binding.ivHat.visibility = View.GONE
        }
        if (!vip || unlock || isSubscribed()) {
            binding.layoutUnlock.llUnlock.visibility = View.GONE
            binding.includeWatchAd.flFreeWithAd.visibility = View.GONE
            binding.llInstallWallpaper.visibility = View.VISIBLE
            if ("christmas" == BuildConfig.FLAVOR) {
                binding.ivTree.visibility = View.VISIBLE
                binding.ivHat.visibility = View.VISIBLE
            }
        } else {
            binding.includeWatchAd.flFreeWithAd.visibility = View.VISIBLE
            binding.layoutUnlock.llUnlock.visibility = View.VISIBLE
            binding.llInstallWallpaper.visibility = View.INVISIBLE
            if ("christmas" == BuildConfig.FLAVOR) {
                binding.ivTree.visibility = View.GONE
                binding.ivHat.visibility = View.GONE
            }
        }
        if (needCache) {
            context?.let {
                // Preview is 95% of the screen width at a 2:3 aspect ratio; for a 1080 px screen
                // that gives 1026 × 1539.
                val width = (SystemUtils.screenWidth * 0.95F).toInt()
                val height = (1.5f * width).toInt()
                // On low memory the crossfade is skipped so no transition drawable is created.
                val transitionOptions: TransitionOptions<*, in Drawable> = if (MemoryUtils.isLowMemory(it)) {
                    GenericTransitionOptions.withNoTransition()
                } else {
                    DrawableTransitionOptions.withCrossFade()
                }
                Glide.with(it)
                    .load(wallpaperUrl)
                    .transition(transitionOptions)
                    .placeholder(R.color.placeholder_color)
                    .override(width, height)
                    .skipMemoryCache(true)
                    .into(binding.ivPreview)
                // A player is built even for image-only themes, but the media item is set only in
                // onResume, and only for video themes.
                exoplayer = SimpleExoPlayer.Builder(it).build()
                binding.videoView.player = exoplayer

                val videoUrl: String? = theme.videoUrl?.getOrNull(0)
                if (!videoUrl.isNullOrEmpty()) {
                    // The preview image covers the video until the first frame is ready. This
                    // listener then hides it, and only video themes get the listener.
                    binding.videoView.player?.addListener(object : Player.Listener {

                        override fun onPlaybackStateChanged(playbackState: Int) {
                            if (playbackState == Player.STATE_READY) {
                                binding.ivPreview.visibility = View.GONE
                            }
                        }
                    })
                }
            }
        }
    }

    /**
     * For video themes it shows the preview again and re-covers it with the image when the player
     * has already advanced past zero, so the stale frame stays hidden until STATE_READY fires. It
     * then downloads and plays the video.
     */
    override fun onResume() {
        super.onResume()
        if (!theme.videoUrl.isNullOrEmpty()) {
            val width = (SystemUtils.screenWidth * 0.95F).toInt()
            val height = (1.5f * width).toInt()

            binding.ivPreview.visibility = View.VISIBLE
            if (binding.videoView.player != null) {
                if (binding.videoView.player?.currentPosition!! > 0L) {
                    Glide.with(binding.ivPreview)
                        .load(wallpaperUrl)
                        .placeholder(R.color.placeholder_color)
                        .override(width, height)
                        .skipMemoryCache(true)
                        .into(binding.ivPreview)
                }
            }
            binding.videoView.visibility = View.VISIBLE
            binding.videoMask.visibility = View.VISIBLE
            lifecycleScope.launch {
                context?.let {
                    val videoUrl: String? = theme.videoUrl?.get(0)
                    // Cache target named by fileNameOf(videoUrl) inside the app cache directory.
                    val videoCacheDir = File(it.cacheDir, fileNameOf(videoUrl))
                    // Download the video into the cache folder, playing it from there if it succeeded
                    async(Dispatchers.IO) {
                        val cache: File? = try {
                            Glide.with(it)
                                .downloadOnly()
                                .load(videoUrl)
                                .skipMemoryCache(true)
                                .submit().get()
                        } catch (e: Exception) {
                            null
                        }
                        // renameTo moves Glide's downloaded file to that name. A null download or
                        // a failed rename leaves the target absent.
                        cache?.renameTo(videoCacheDir)
                    }.await()
                    // If the cached file exists it plays locally; otherwise the player streams the
                    // remote URL.
                    if (videoCacheDir.exists()) {
                        binding.videoView.player?.setMediaItem(MediaItem.fromUri(Uri.parse(videoCacheDir.absolutePath)))
                    } else {
                        binding.videoView.player?.setMediaItem(MediaItem.fromUri(Uri.parse(videoUrl)))
                    }
                    binding.videoView.requestFocus()
                    // The video loops indefinitely; prepare followed by playWhenReady starts
                    // playback as soon as it is buffered.
                    binding.videoView.player?.repeatMode = Player.REPEAT_MODE_ALL
                    binding.videoView.player?.prepare()
                    binding.videoView.player?.playWhenReady = true
                }
            }
        }
    }

    /**
     * Native ad currently shown in the sheet. It is destroyed before each reload, on dismiss and
     * in onDestroyView.
     */
    private var mADMNativeAD: NativeAd2<*>? = null
    /**
     * Pulse animation on the ad button; cancelled on reload, dismiss and view destruction.
     */
    private var mAnimator: Animator? = null


    /**
     * Does nothing while a sheet is already showing. Otherwise it sends the one-time attribution
     * events and, only for a ThemeDetailActivity host on the wallpaper selection, builds and shows
     * the sheet. Every button in the sheet uses the single Wallpaper converted here.
     */
    private fun showBottomSheetDialog(theme: Theme) {
        if (bottomSheetDialog?.isShowing == true) {
            return
        }

        // The prefs flag is set after the first attempt, so "sng_save" is sent at most once, even
        // if the tracker was not ready then.
        if (!PrefsUtils.getBoolean("sng_save", false)) {
            try {
                if (SingularTracker.isInitialized()) {
                    if (!Utils.isEmptyOrNull("sng_save")) {
                        SingularTracker.instance.logEvent("sng_save", null)
                    }
                }
            } catch (e: RuntimeException) {
                SingularTracker.reportException(e)
            }
            PrefsUtils.putBoolean("sng_save", true)
        }

        if (FacebookLoggerHolder.isLoggerInitialized() &&
            !PrefsUtils.getBoolean("sng_save_fb", false)) {
            FacebookLoggerHolder.logger.logEvent("sng_save_fb")
            PrefsUtils.putBoolean("sng_save_fb", true)
        }

        EventTracker.logEvent("set_wall", "show")
        val activity = activity
        if (activity is ThemeDetailActivity) {
            if (!activity.isSelectWallpaper) return
            context?.let { ctx ->
                val wallpaper = WallpaperManager.toWallpaper(theme)
                bottomSheetDialog = BaseBottomSheetDialog(ctx)
                val view = View.inflate(
                    ctx,
                    R.layout.dialog_bottom_sheet_set_wallpaper,
                    null
                )
                bottomSheetDialog?.setContentView(view)
                // Makes the Material sheet container transparent so only the inflated layout's own
                // background shows.
                bottomSheetDialog?.findViewById<FrameLayout>(R.id.design_bottom_sheet)?.setBackgroundResource(
                    android.R.color.transparent
                )
                val tvClose = view.findViewById<TextView>(R.id.tvClose)
                val tvSetLiveWallpaper = view.findViewById<TextView>(R.id.tvSetLiveWallpaper)
                val tvSetWallpaper = view.findViewById<TextView>(R.id.tvSetWallpaper)
                val tvSetScreenLock = view.findViewById<TextView>(R.id.tvSetScreenlock)
                val tvSetAll = view.findViewById<TextView>(R.id.tvSetAll)
                progressBar = view.findViewById(R.id.progressBar)
                val flAdContainer = view.findViewById<FrameLayout>(R.id.adContainer)
                tvClose.setOnClickListener(::onCloseSheetClick)
                tvSetLiveWallpaper.setOnClickListener {
                    onSetLiveClick(ctx, wallpaper, it)
                }
                tvSetWallpaper.setOnClickListener {
                    onSetHomeClick(ctx, wallpaper, it)
                }

                // Lock-screen targeting needs API 24 (N), so below that only home and live options
                // remain.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    tvSetScreenLock.visibility = View.GONE
                    tvSetAll.visibility = View.GONE
                }
                tvSetScreenLock.setOnClickListener {
                    onSetScreenLockClick(ctx, wallpaper, it)
                }
                tvSetAll.setOnClickListener {
                    onSetAllClick(ctx, wallpaper, it)
                }

                // A video wallpaper offers only the live option; an image wallpaper offers every
                // option except live.
                if (!TextUtils.isEmpty(wallpaper.videoUrl)) {
                    tvSetWallpaper.visibility = View.GONE
                    tvSetScreenLock.visibility = View.GONE
                    tvSetAll.visibility = View.GONE
                } else {
                    tvSetLiveWallpaper.visibility = View.GONE
                }
                // Swallows clicks so the sheet can't be used while the progress overlay is shown
                progressBar?.setOnClickListener { }
                // A fresh native ad is requested each time the sheet is shown.
                bottomSheetDialog?.setOnShowListener {
                    loadNativeAd(flAdContainer)
                }
                // Cleanup runs on every dismiss. Nulling the field lets the sheet be opened again
                // and makes a later result skip the success screen.
                bottomSheetDialog?.setOnDismissListener {
                    try {
                        if (mAnimator != null && mAnimator!!.isRunning) {
                            mAnimator!!.cancel()
                        }
                        mAnimator = null
                        mADMNativeAD?.destroy()
                        flAdContainer.removeAllViews()
                    } catch (e: Exception) {
                        //ignored
                    }
                    bottomSheetDialog = null
                    EventTracker.logEvent("set_wall", "close")
                }
                bottomSheetDialog?.show()
            }
        }
    }

    /**
     * Acts only while the sheet is showing. It stores the ad even when null, and a null ad hides
     * the container. AdMob and AppLovin layouts share the same view ids, so the button lookup
     * after rendering works for either. Non-Meta ads get a full-width pulsing button; others get a
     * fixed 163 dp button.
     */
    fun onNativeAdLoaded(admNativeAD: NativeAd2<*>?, flAdContainer: FrameLayout) {
        if (bottomSheetDialog != null && bottomSheetDialog!!.isShowing) {
            mADMNativeAD = admNativeAD
            if (admNativeAD == null) {
                flAdContainer.visibility = View.GONE
                return
            }
            val admobNativeAdConfig =
                NativeAdConfig.NativeAdConfigBuilder(R.layout.ad_native_admob).apply {
                    network = "admob"
                    mediaViewId = R.id.media_view
                    buttonId = R.id.ad_button
                    iconId = R.id.ad_icon
                    titleId = R.id.ad_title
                    descId = R.id.ad_desc
                }.build()
            val applovinNativeAdConfig =
                NativeAdConfig.NativeAdConfigBuilder(R.layout.ad_native_applovin).apply {
                    network = "applovin"
                    mediaViewId = R.id.media_view
                    buttonId = R.id.ad_button
                    iconId = R.id.ad_icon
                    titleId = R.id.ad_title
                    descId = R.id.ad_desc
                }.build()
            val configs: MutableList<NativeAdConfig> = mutableListOf()
            configs.add(admobNativeAdConfig)
            configs.add(applovinNativeAdConfig)
            AdManager.initAndGetSdk()?.adSlotLoader?.renderNativeAd(
                flAdContainer.context,
                admNativeAD,
                flAdContainer,
                configs
            )
            val button: AppCompatButton =
                flAdContainer.findViewById(R.id.ad_button)
            button.text = "GO"
            val buttonLayoutParams = button.layoutParams
            val nativeAd = mADMNativeAD
            if (nativeAd != null && AdUtils.isNotMetaOrFacebookAd(nativeAd)) {
                buttonLayoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT
                val llButton =
                    flAdContainer.findViewById<FrameLayout>(R.id.flAdButton)
                mAnimator = AdUtils.createPulseAnimator(llButton)
                mAnimator?.start()
            } else {
                buttonLayoutParams.width = SystemUtils.dpToPxFloat(163).toInt()
            }
            button.layoutParams = buttonLayoutParams
            flAdContainer.visibility = View.VISIBLE
        }
    }

    /**
     * Listeners are removed before cancel so that cancel does not fire the animator's cancel and
     * end callbacks.
     */
    private fun cancelAnimator() {
        if (mAnimator != null) {
            mAnimator!!.removeAllListeners()
            mAnimator!!.cancel()
            mAnimator = null
        }
    }

    /**
     * Clears any previous ad and pulse before requesting the "detailNative" slot. A load that
     * arrives after the sheet closed is ignored, and a failure hides the container.
     */
    private fun loadNativeAd(flAdContainer: FrameLayout) {
        cancelAnimator()
        mADMNativeAD?.destroy()
        flAdContainer.removeAllViews()
        AdManager.showInterstitialAdWithListener(
            flAdContainer.context,
            "detailNative",
            object : AdListener2() {
                override fun onAdLoaded(slotId: String) {
                    if (bottomSheetDialog != null && bottomSheetDialog!!.isShowing) {
                        val it: NativeAd2<*>? =
                            AdManager.getFirstInterstitialAd("detailNative")
                        if (it != null) {
                            onNativeAdLoaded(it, flAdContainer)
                        }
                        AdManager.showInterstitialAd(
                            flAdContainer.context,
                            "detailNative"
                        )
                    }
                }

                override fun onAdFailed(slotId: String) {
                    flAdContainer.visibility = View.GONE
                }
            })
    }

    /**
     * Waits for unlockTheme to finish before setting the flag, redrawing the lock state and
     * opening the sheet.
     */
    fun unlock() {
        lifecycleScope.launch {
            async { viewModel.unlockTheme(wallpaperUrl) }.await()
            unlock = true
            initPageView(false)
            showBottomSheetDialog(theme)
        }
    }

    /**
     * Forwards only the result code to the view model; the returned intent is not used.
     */
    private fun onVideoResult(result: ActivityResult) {
        viewModel.setVideoWallpaperResult(result.resultCode)
    }

    private fun onSubscribeClick(view: View) {
        EventTracker.logEvent("subs_entry", "click")
        activity?.let { VipActivity.start(it, "details") }
    }

    /**
     * Only asks GemsRepository to spend the cost; the unlock itself is done in gemsUnlock.
     */
    private fun onGemsUnlockClick(view: View) {
        EventTracker.logEvent("wallpaper_coin", "click")
        GemsRepository.getInstance().spendGems(cost.toInt())
    }

    /**
     * Unlike a preview tap, which plays a rewarded ad, a locked VIP wallpaper here opens the
     * subscription screen.
     */
    private fun onSaveClick(view: View) {
        if (vip && !isSubscribed() && !unlock) {
            EventTracker.logEvent("subs_entry", "click")
            activity?.let { VipActivity.start(it, "details") }
        } else {
            val bundle = Bundle()
            bundle.putString("name", theme.name)
            EventTracker.logEvent("wallpaper", "save", bundle)
            showBottomSheetDialog(theme)
        }
    }

    private fun onCloseSheetClick(view: View) {
        bottomSheetDialog?.dismiss()
    }

    /**
     * Passes launcher so an activity started by the view model reports back through onVideoResult.
     */
    private fun onSetLiveClick(context: Context, wallpaper: Wallpaper, view: View) {
        EventTracker.logEvent("live_save", "click")
        viewModel.setVideoWallpaper(context, wallpaper, launcher)
    }

    /**
     * Each set handler logs its own event and passes a mode constant; the result collector maps
     * that constant to the toast text.
     */
    private fun onSetHomeClick(context: Context, wallpaper: Wallpaper, view: View) {
        EventTracker.logEvent("set_home", "click")
        viewModel.setWallpaper(context, wallpaper, WallpaperViewModel.HOME_SCREEN)
    }

    private fun onSetScreenLockClick(context: Context, wallpaper: Wallpaper, view: View) {
        EventTracker.logEvent("set_lock", "click")
        viewModel.setWallpaper(context, wallpaper, WallpaperViewModel.SCREEN_LOCK)
    }

    private fun onSetAllClick(context: Context, wallpaper: Wallpaper, view: View) {
        EventTracker.logEvent("set_all", "click")
        viewModel.setWallpaper(context, wallpaper, WallpaperViewModel.ALL)
    }
}
