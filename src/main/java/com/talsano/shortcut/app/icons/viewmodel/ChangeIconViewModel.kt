/*
 * Builds the icon list shown for a theme, pins launcher shortcuts that use those icons (one at a
 * time or as a batch) and decides when to report success or ask the screen for a
 * shortcut-permission prompt. loadData matches each Icon to an installed app and emits the result
 * on icons. installShortCut(context, icon) downloads and decodes the image, then either settles an
 * already pinned shortcut or asks ShortCutManager to create one. A batch waits in addIconList and
 * is drained by installShortCut(context), which later calls from onResume or from an
 * already-pinned result drive. onPause and onResume track whether the system add-shortcut dialog
 * seems to cover the screen, and that gates the permission prompt, while watchAd and
 * RewardAdListener unlock icons through rewarded ads.
 */
package com.talsano.shortcut.app.icons.viewmodel

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.text.TextUtils
import android.widget.Toast

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.Target.SIZE_ORIGINAL
import com.talsano.shortcut.ShortCutApplication
import com.talsano.shortcut.app.applist.manager.AppListManager
import com.talsano.shortcut.app.detail.ThemeDetailActivity
import com.talsano.shortcut.app.icons.model.Icon
import com.talsano.shortcut.app.vip.VipDialogHelper
import com.talsano.shortcut.common.ad.AdManager
import com.talsano.shortcut.common.base.BaseActivity
import com.talsano.shortcut.common.utils.PrefsUtils
import com.magicwidget.themepack.iconchanger.allfree.R

import com.singular.sdk.internal.Utils

import adloader.RewardedAdListener
import app.shortcut.ShortCutManager
import appinfo.AppInfo
import iconmodel.IconData
import analytics.FacebookLoggerHolder
import attribution.SingularTracker

import java.io.File
import java.util.Locale
import java.util.concurrent.ExecutionException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChangeIconViewModel : ViewModel() {

    /**
     * Wait before each delayed hasPinnedShortcut check, giving the launcher time to act on a
     * create request.
     */
    private val TIMEOUT_MILLIS = 200L
    val icons: SharedFlow<List<IconData>>
        get() = _icons.asSharedFlow()

    /**
     * Can fire more than once for one icon, since several paths below emit the same IconData.
     */
    val installSuccess: SharedFlow<IconData>
        get() = _installSuccess.asSharedFlow()

    /**
     * Created with no replay, so a list emitted while nothing collects is dropped; the screen must
     * collect before loadData finishes.
     */
    private val _icons = MutableSharedFlow<List<IconData>>()

    private val _installSuccess = MutableSharedFlow<IconData>()

    /**
     * Must be assigned before loadData, or the lateinit access throws
     * UninitializedPropertyAccessException.
     */
    lateinit var appListManager: AppListManager

    lateinit var shortCutManager: ShortCutManager

    /**
     * Held only so watchAd and RewardAdListener can reach the host; onCleared drops it.
     */
    @SuppressLint("StaticFieldLeak")
    var activity: Activity? = null

    /**
     * Gate for the permission prompt: onPause turns it off when the add dialog seems to cover the
     * screen and back on after a pause without it, and a pause caused by a permission activity
     * also resets it to true.
     */
    private var showIconPermissionDialog = true

    /**
     * Batch queue; the list passed to installAllShortCut is itself emptied by removeAt and set to
     * null once drained.
     */
    private var addIconList: MutableList<IconData>? = null


    /**
     * Set when a pinned check already confirmed a shortcut, so onResume can still emit success if
     * its own later check reads false; reset after use.
     */
    private var installIconSuccess = false

    /**
     * Icon whose outcome is still open; written inside coroutines and read in lifecycle callbacks,
     * and cleared once success is settled or onResume has handled it.
     */
    @Volatile
    private var lastIconDataToInstall: IconData? = null


    /**
     * True between onResume and onPause; on xiaomi and vivo, onPause uses it to ignore the single
     * pending icon.
     */
    private var onResume = false

    /**
     * Set by the screen before it opens a permission activity, so the next onPause is not taken as
     * the add dialog covering the screen.
     */
    var startPermissionActivity = false

    /**
     * img of a batch's first icon on API 26+; only that icon gets the delayed permission check in
     * installShortCut(context).
     */
    var firstIconDataToInstall: String? = null

    /**
     * onPause's guess that the system pin dialog paused the screen; a prompt is only requested
     * while it is false.
     */
    private var addDialogShowing = false
    val showIconPermission: SharedFlow<Boolean>
        get() = _showIconPermission.asSharedFlow()
    private val _showIconPermission = MutableSharedFlow<Boolean>()


    /**
     * Gives null for an empty img or a failed download; other exception types propagate to the
     * caller.
     */
    private suspend fun getIconBitmap(context: Context, img: String?): Bitmap? =
        withContext(Dispatchers.IO) {
            if (!TextUtils.isEmpty(img)) {
                try {
                    // downloadOnly: asFile caches only remote data, so a local crop never loaded.
                    val file: File = Glide.with(context)
                        .downloadOnly()
                        .load(img)
                        .skipMemoryCache(true)
                        .submit(SIZE_ORIGINAL, SIZE_ORIGINAL)
                        .get()
                    // decodeFile gives null for data it cannot decode, and a null bitmap makes
                    // installShortCut skip the icon.
                    return@withContext BitmapFactory.decodeFile(file.path)
                } catch (e: ExecutionException) {
                    e.printStackTrace()
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }
            return@withContext null
        }

    /**
     * Below API 26 the whole queue is started in one call and success is reported once, for the
     * last icon. On API 26+ one icon is taken per call, and the next call comes from onResume or
     * from an already-pinned result. Example with A, B, C: A is removed and marked first (2 left),
     * then B on the next resume, then C, which empties the queue and clears both fields.
     */
    private fun installShortCut(context: Context) {
        val iconList = addIconList
        if (iconList != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                while (iconList.isNotEmpty()) {
                    val dataToInstall = iconList.removeAt(0)
                    installShortCut(context, dataToInstall, true)
                    if (iconList.isEmpty()) {
                        addIconList = null
                        viewModelScope.launch {
                            _installSuccess.emit(dataToInstall)
                        }
                        try {
                            Toast.makeText(
                                ShortCutApplication.permissionActivity,
                                R.string.shortcut_success,
                                Toast.LENGTH_SHORT
                            ).show()
                        } catch (e: Exception) {
                        }
                        lastIconDataToInstall = null
                    }
                }
            } else if (iconList.isNotEmpty()) {
                val dataToInstall = iconList.removeAt(0)
                if (firstIconDataToInstall == null) {
                    firstIconDataToInstall = dataToInstall.img
                }
                installShortCut(context, dataToInstall, true)
                // Only the batch's first icon gets this check; it asks for the prompt when the
                // shortcut is still absent and no add dialog was detected.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && dataToInstall.img == firstIconDataToInstall) {
                    viewModelScope.launch {
                        // Any exception inside the check ends the coroutine without emitting.
                        try {
                            delay(TIMEOUT_MILLIS)
                            // An icon without an app ends the check with no emission.
                            val appInfo = dataToInstall.appInfo ?: return@launch
                            val plResultSuccess = shortCutManager.hasPinnedShortcut(
                                context,
                                shortCutManager.buildShortcutId(
                                    appInfo.activityInfo.packageName,
                                    dataToInstall.label ?: appInfo.appName,
                                    dataToInstall.img!!
                                )
                            )
                            log("install timeout onResume = $onResume addDialogShowing = $addDialogShowing shortCutInstalled = $plResultSuccess")
                            if (showIconPermissionDialog) {
                                // When prompting, the queue is dropped so later resumes do not
                                // keep installing the rest of the batch.
                                val show = (!addDialogShowing) && !plResultSuccess
                                if (show) {
                                    addIconList = null
                                    firstIconDataToInstall = null
                                }
                                // false is emitted too, so the screen also learns when no prompt
                                // is wanted.
                                _showIconPermission.emit(show)
                            }
                        } catch (e: Exception) {
                        }
                    }
                }
                // The last icon has been requested, so the batch state is reset.
                if (iconList.isEmpty()) {
                    addIconList = null
                    firstIconDataToInstall = null
                }
            }
        }
    }

    /**
     * The unlock flag is stored per image under "icon_unlock" plus img; unlockIcon writes the same
     * key.
     */
    private fun isUnlock(img: String?): Boolean {
        return PrefsUtils.getBoolean("icon_unlock" + img, false)
    }

    /**
     * Icons with exactly one matching app are put first. Since each goes to index 0, matched A
     * then B end up as B, A, and unmatched icons keep their order at the end. When icons is null
     * nothing is emitted, although the app list was already queried.
     */
    suspend fun loadData(icons: List<Icon>?, vip: Boolean) = withContext(Dispatchers.IO) {
        val appInfoList = appListManager.queryAppList()
        if (icons == null) {
            return@withContext
        }
        val list: MutableList<IconData> =
            ArrayList()
        for (icon in icons) {
            val pkgName = icon.pkgName
            val data = IconData(icon.img, pkgName)
            if (pkgName != null) {
                var hasInstall = false
                var appInfo: AppInfo? = null
                //适配模糊匹配
                for (info in appInfoList) {
                    val packageName = info.activityInfo.packageName
                    // Substring match, and two hits cancel each other: a pkgName contained in two
                    // installed package names leaves the icon with no app.
                    if (packageName.contains(pkgName)) {
                        if (!hasInstall) {
                            hasInstall = true
                            appInfo = info
                        } else {
                            hasInstall = false
                            appInfo = null
                            break
                        }
                    }
                }
                data.appInfo = appInfo
            }
            // When vip is false, unlocked keeps IconData's default.
            if (vip) {
                data.unlocked = isUnlock(data.img)
            }
            if (data.appInfo != null) {
                list.add(0, data)
            } else {
                list.add(data)
            }
        }
        _icons.emit(list)
    }

    /**
     * Runs after the system pin dialog or a permission screen returns. Mid-batch, it only records
     * success for the pending icon. For a single or final icon it checks again after the delay and
     * emits success. On xiaomi and vivo with API 26+ it also decides the prompt here. It then
     * always continues any queue.
     */
    fun onResume(context: Context) {
        log("onResume()")
        startPermissionActivity = false
        addDialogShowing = false
        onResume = true
        if (lastIconDataToInstall != null) {
            val iconData = lastIconDataToInstall
            if (iconData?.appInfo != null && iconData.appInfo?.appName?.isNotEmpty() == true && iconData.appInfo?.activityInfo?.packageName?.isNotEmpty() == true) {
                val img = iconData.img
                if ((img != null) && img.isNotEmpty()) {
                    // Mid-batch, success is only recorded; the event is left to the final icon.
                    if (addIconList != null && addIconList?.isNotEmpty() == true) {
                        if (shortCutManager.hasPinnedShortcut(
                                context,
                                shortCutManager.buildShortcutId(
                                    iconData.appInfo!!.activityInfo.packageName,
                                    iconData.label
                                        ?: iconData.appInfo!!.appName,
                                    iconData.img!!
                                )
                            )
                        ) {
                            installIconSuccess = true
                            try {
                                Toast.makeText(
                                    ShortCutApplication.permissionActivity,
                                    R.string.shortcut_success,
                                    Toast.LENGTH_SHORT
                                ).show()
                            } catch (e: Exception) {
                            }
                        }
                    }
                    if ((addIconList == null) || addIconList?.isEmpty() == true) {
                        viewModelScope.launch {
                            delay(TIMEOUT_MILLIS)
                            val shortCutInstalled = shortCutManager.hasPinnedShortcut(
                                context,
                                shortCutManager.buildShortcutId(
                                    iconData.appInfo!!.activityInfo.packageName,
                                    iconData.label
                                        ?: iconData.appInfo!!.appName,
                                    iconData.img!!
                                )
                            )
                            if (shortCutInstalled) {
                                viewModelScope.launch {
                                    _installSuccess.emit(iconData)
                                }
                                try {
                                    Toast.makeText(
                                        ShortCutApplication.permissionActivity,
                                        R.string.shortcut_success,
                                        Toast.LENGTH_SHORT
                                    ).show()
                                } catch (e: Exception) {
                                }
                            } else if (installIconSuccess) {
                                viewModelScope.launch {
                                    _installSuccess.emit(iconData)
                                }
                            }
                            installIconSuccess = false
                            log("install timeout addDialogShowing = $addDialogShowing shortCutInstalled = $shortCutInstalled")
                            val brand = Build.MANUFACTURER.lowercase(Locale.getDefault())
                            // For these two makers the prompt is decided here, because
                            // installShortCut skips its own delayed check for them.
                            if ((("xiaomi" == brand || "vivo" == brand)
                                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                && showIconPermissionDialog
                            ) {
                                val show = (!addDialogShowing) && !shortCutInstalled
                                _showIconPermission.emit(show)
                            }
                        }
                    }
                }
            }
            // Cleared before the delayed coroutine runs, which keeps its own captured iconData.
            lastIconDataToInstall = null
        }
        // Continues a batch; it does nothing when addIconList is null or empty.
        installShortCut(context)
    }

    /**
     * Guesses whether the pause came from the system add dialog, taking it as true while an
     * install is pending. On xiaomi and vivo, a pause that follows a resume counts only a
     * non-empty queue. A pause after startPermissionActivity instead resets both flags.
     */
    fun onPause() {
        if (!startPermissionActivity) {
            val brand = Build.MANUFACTURER.lowercase(Locale.getDefault())
            addDialogShowing = if (("xiaomi" == brand || "vivo" == brand)) {
                if (onResume) {
                    (addIconList != null) && addIconList?.isNotEmpty() == true
                } else {
                    (lastIconDataToInstall != null) || ((addIconList != null) && addIconList?.isNotEmpty() == true)
                }
            } else {
                (lastIconDataToInstall != null) || ((addIconList != null) && addIconList?.isNotEmpty() == true)
            }
            // A detected dialog turns the prompt off until a later pause without one turns it back
            // on.
            if (showIconPermissionDialog && addDialogShowing) {
                showIconPermissionDialog = false
            } else if (!showIconPermissionDialog && !addDialogShowing) {
                showIconPermissionDialog = true
            }
        } else {
            showIconPermissionDialog = true
            addDialogShowing = false
        }
        log("onPause() addDialogShowing = $addDialogShowing")
        onResume = false
    }

    /**
     * Drops the Activity reference so a cleared model does not keep it alive.
     */
    override fun onCleared() {
        activity = null
        super.onCleared()
    }


    /**
     * Resetting the first-icon marker lets the new batch's first icon get the delayed permission
     * check.
     */
    fun installAllShortCut(context: Context, list: MutableList<IconData>) {
        firstIconDataToInstall = null
        addIconList = list
        installShortCut(context)
    }

    /**
     * A later loadData with vip true then reports this image as unlocked.
     */
    suspend fun unlockIcon(img: String?) = withContext(Dispatchers.IO) {
        PrefsUtils.putBoolean("icon_unlock" + img, true)
    }

    /**
     * Icons without an app are ignored. The icon is recorded as pending, and the bitmap is loaded
     * on IO while this coroutine waits. A null bitmap stops here. An already pinned shortcut
     * settles success or moves the batch on; otherwise createShortcut is called and the result is
     * judged by API level and maker.
     */
    fun installShortCut(context: Context, icon: IconData, isInstallAll: Boolean = false) {
        val appInfo = icon.appInfo ?: return

        lastIconDataToInstall = icon

        viewModelScope.launch {
            val decodeFile = async { getIconBitmap(context, icon.img) }

            val bitmap = decodeFile.await()

            bitmap?.let {
                if (shortCutManager.hasPinnedShortcut(
                        context,
                        shortCutManager.buildShortcutId(
                            appInfo.activityInfo.packageName,
                            icon.label ?: appInfo.appName,
                            icon.img!!
                        )
                    )
                ) {
                    // Already pinned means no system dialog will pause the screen, so the outcome
                    // is settled here.
                    installIconSuccess = true
                    lastIconDataToInstall = null

                    if ((addIconList == null) || addIconList?.isEmpty() == true) {
                        try {
                            Toast.makeText(
                                ShortCutApplication.permissionActivity,
                                R.string.shortcut_success,
                                Toast.LENGTH_SHORT
                            ).show()
                        } catch (e: Exception) {
                        }
                        viewModelScope.launch {
                            _installSuccess.emit(icon)
                            installIconSuccess = false
                        }
                    } else {
                        // Mid-batch, move straight on, since no pause and resume will drive the
                        // queue.
                        installShortCut(context)
                    }
                } else {

                    icon.img?.let {
                        shortCutManager.createShortcut(
                            context,
                            appInfo.activityInfo.packageName,
                            icon.label ?: appInfo.appName,
                            appInfo.activityInfo.name,
                            bitmap,
                            it
                        )
                    }
                    // Below API 26 the request counts as done at once; single installs report
                    // here, while batches leave it to installShortCut(context).
                    if (!isInstallAll && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        viewModelScope.launch {
                            _installSuccess.emit(icon)
                        }
                        try {
                            Toast.makeText(
                                ShortCutApplication.permissionActivity,
                                R.string.shortcut_success,
                                Toast.LENGTH_SHORT
                            ).show()
                        } catch (e: Exception) {
                        }
                        lastIconDataToInstall = null
                    }

                    val brand = Build.MANUFACTURER.lowercase(Locale.getDefault())
                    // On API 26+ only single installs on other makers get this check; batches use
                    // the first-icon check, and xiaomi and vivo use onResume.
                    if (!isInstallAll && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && ("xiaomi" != brand && "vivo" != brand)) {
                        viewModelScope.launch {
                            delay(TIMEOUT_MILLIS)
                            icon.img?.let {
                                val shortCutInstalled = shortCutManager.hasPinnedShortcut(
                                    context,
                                    shortCutManager.buildShortcutId(
                                        appInfo.activityInfo.packageName,
                                        icon.label ?: appInfo.appName,
                                        it
                                    )
                                )
                                log("install timeout addDialogShowing = $addDialogShowing shortCutInstalled = $shortCutInstalled")
                                if (showIconPermissionDialog) {
                                    val show = (!addDialogShowing) && !shortCutInstalled
                                    _showIconPermission.emit(show)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Does nothing unless activity is a BaseActivity. unlock later receives whether a reward was
     * earned, or false when a ThemeDetailActivity is not selecting icons.
     */
    fun watchAd(unlock: (unlocked: Boolean) -> Unit) {
        if (activity !is BaseActivity<*>) {
            return
        }
        val baseActivity = activity as BaseActivity<*>

        AdManager.showRewardAdWithListener(
            baseActivity, RewardAdListener(
                baseActivity,
                this,
                unlock
            )
        )
    }


    /**
     * Serves one ad request; rewarded carries the reward state to onAdClosed and onAdFailed.
     */
    class RewardAdListener(
        private val activity: BaseActivity<*>,
        private val model: ChangeIconViewModel,
        private val unlock: (unlocked: Boolean) -> Unit,
    ) : RewardedAdListener() {

        private var rewarded = false

        /**
         * A finishing host gets no callback. Otherwise the load is counted for VipDialogHelper and
         * the ad shown, unless the host is a ThemeDetailActivity not selecting icons, which gets
         * unlock(false) and no ad.
         */
        override fun onAdLoaded(unitId: String) {
            if (activity.isFinishing) return
            VipDialogHelper.incrementCount(VipDialogHelper.sourceIcon)
            if (model.activity is ThemeDetailActivity) {
                if (!(model.activity as ThemeDetailActivity).isSelectIcons) {
                    unlock(false)
                    return
                }
            }
            AdManager.showRewardAdWithLogging(activity, unitId)
        }

        /**
         * Each tracker gets its event at most once while the stored flag lasts. The Singular flag
         * is set even when the tracker was not initialized or threw, but the Facebook flag is set
         * only after logging.
         */
        override fun onAdReward(unitId: String) {
            rewarded = true
            val SINGULAR_EVENT_REWARDED = "sng_rwd_rewarded"
            if (!PrefsUtils.getBoolean(SINGULAR_EVENT_REWARDED, false)) {
                try {
                    if (SingularTracker.isInitialized()) {
                        if (Utils.isEmptyOrNull(SINGULAR_EVENT_REWARDED)) {
                            SingularTracker.logger.error("Event name can not be null or empty")
                        } else {
                            SingularTracker.instance.logEvent(SINGULAR_EVENT_REWARDED, null)
                        }
                    }
                } catch (e: RuntimeException) {
                    SingularTracker.reportException(e)
                    SingularTracker.logger.error("Exception", e)
                }
                PrefsUtils.putBoolean(SINGULAR_EVENT_REWARDED, true)
            }

            val FB_EVENT_REWARDED = "fb_rwd_rewarded"
            if (FacebookLoggerHolder.isLoggerInitialized() && !PrefsUtils.getBoolean(
                    FB_EVENT_REWARDED,
                    false
                )
            ) {
                FacebookLoggerHolder.logger.logEvent(FB_EVENT_REWARDED)
                PrefsUtils.putBoolean(FB_EVENT_REWARDED, true)
            }
        }

        /**
         * The reward state goes to the caller before the activity is handed to
         * AdManager.showRewardAd.
         */
        override fun onAdClosed(unitId: String) {
            if (activity.isFinishing) return
            unlock(rewarded)
            AdManager.showRewardAd(activity)
        }

        /**
         * rewarded is false here unless a reward arrived before the failure.
         */
        override fun onAdFailed(unitId: String) {
            if (activity.isFinishing) return
            AdManager.showRewardTimeoutToast(unitId)
            unlock(rewarded)
        }
    }


    fun log(msg: String) {
        // Messages are discarded.
    }
}
