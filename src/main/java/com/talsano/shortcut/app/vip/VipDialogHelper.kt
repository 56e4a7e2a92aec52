/*
 * Decides when the top floating promotion dialog may appear, then shows and dismisses it. Callers
 * first record per-source use through incrementCount. show then needs an unsubscribed user, a
 * source count at its threshold and, except for gems, fewer than two earlier shows, before it
 * builds the float window tagged "VipFloatDialog" with the touch handler and side animator. The
 * same tag links show to isDialogShowing and dismissDialog, and all counts live only in this
 * object's memory.
 */
package com.talsano.shortcut.app.vip

import android.animation.Animator
import android.annotation.SuppressLint
import android.app.Activity
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import androidx.collection.ArrayMap
import floating.animation.FloatSideAnimator
import com.talsano.shortcut.common.subscribe.isSubscribed
import com.talsano.shortcut.common.utils.SystemUtils
import com.lzf.easyfloat.enums.ShowPattern
import com.lzf.easyfloat.enums.SidePattern
import com.magicwidget.themepack.iconchanger.allfree.R
import floatwindow.FloatManager
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import ui.floatwindow.FloatLauncher
import permission.PermissionChecker
import permission.PermissionFragment
import analytics.EventTracker

object VipDialogHelper {

    private val handler = Handler()
    const val sourceIcon = "icon"
    const val sourceWidget = "widget"
    const val sourceGems = "gems"
    // 记录各种场景的使用次数
    private val sourceCounts = ArrayMap<String, AtomicInteger>()

    // 追踪弹窗显示次数的计数器
    private val showCount = AtomicInteger(0)

    @JvmStatic
    fun isDialogShowing(): Boolean {
        return FloatManager.getFloatWindow("VipFloatDialog")?.config?.isShow ?: false
    }

    @SuppressLint("ClickableViewAccessibility")
    @JvmStatic
    fun show(activity: Activity?, source: String): Boolean {
        // Subscribed users or a missing activity get false with no counts touched.
        if (isSubscribed() || activity == null) return false
        val shouldShow = if (!isSubscribed()) {
            val count = sourceCounts[source]?.get()
            // Icon needs 3 recorded uses, widget and gems need 2; a source never passed to
            // incrementCount, or any other name, never shows.
            count != null && when (source) {
                sourceIcon -> count >= 3
                sourceWidget, sourceGems -> count >= 2
                else -> false
            }
        } else {
            false
        }

        if (!shouldShow) return false

        // 如果不是 sourceGems 且已经显示了2次，则不再显示
        if (source != sourceGems && showCount.get() >= 2) return false

        // Setting Int.MIN_VALUE puts the source far below any threshold, so later increments
        // cannot trigger it again.
        sourceCounts[source]?.set(Int.MIN_VALUE)
        showCount.incrementAndGet()

        // The touch listener writes the down point and slide flag here and reads them back on
        // later events of the same gesture.
        val xIn = Ref.FloatRef()
        val yIn = Ref.FloatRef()
        val isSlide = Ref.BooleanRef()

        val floatLauncher = FloatLauncher(activity)
        val touchState = DialogTouchState(xIn, yIn, isSlide, activity)
        floatLauncher.config.layoutId = R.layout.float_vip_top_dialog
        floatLauncher.config.invokeView = touchState
        floatLauncher.config.widthMatch = true
        floatLauncher.config.heightMatch = false
        floatLauncher.config.immersionStatusBar = true
        // The top margin scales with screen width, 32 per 360 of width; a width of 1080 gives
        // (1080 / 360) * 32 = 96.
        val offsetY = (SystemUtils.screenWidth / 360) * 32
        floatLauncher.config.gravity = Gravity.CENTER_HORIZONTAL
        floatLauncher.config.offsetPair = Pair(0, offsetY)
        floatLauncher.config.sidePattern = SidePattern.TOP
        floatLauncher.config.dragEnable = false
        floatLauncher.config.floatTag = "VipFloatDialog"
        // The hide animation runs at a constant rate, and the show animation is cut to 200 ms.
        val floatSideAnimator = object : FloatSideAnimator() {
            override fun createHideAnimator(
                floatView: View,
                params: WindowManager.LayoutParams,
                windowManager: WindowManager,
                sidePattern: SidePattern
            ): Animator {
                val animator = super.createHideAnimator(floatView, params, windowManager, sidePattern)
                animator.interpolator = LinearInterpolator()
                return animator
            }

            override fun createShowAnimator(
                contentView: View,
                params: WindowManager.LayoutParams,
                windowManager: WindowManager,
                sidePattern: SidePattern
            ): Animator {
                return super.createShowAnimator(contentView, params, windowManager, sidePattern).setDuration(200)
            }
        }
        floatLauncher.config.floatAnimator = floatSideAnimator
        // With overlay permission, or a pattern limited to the current activity, the window shows
        // at once; otherwise the launcher is stored in PermissionFragment.pendingLauncher while a
        // headless fragment is added.
        if (floatLauncher.config.layoutId == null && floatLauncher.config.layoutView == null) {
            floatLauncher.throwFloatError("No layout exception. You need to set up the layout file.")
        } else if (floatLauncher.config.showPattern == ShowPattern.CURRENT_ACTIVITY ||
            PermissionChecker.hasPermission(floatLauncher.activity)
        ) {
            floatLauncher.showFloat()
        } else {
            // Without the overlay permission, request it through a headless fragment
            val context = floatLauncher.activity
            if (context is Activity) {
                PermissionFragment.pendingLauncher = floatLauncher
                context.fragmentManager.beginTransaction()
                    .add(PermissionFragment(), context.localClassName).commitAllowingStateLoss()
            } else {
                floatLauncher.throwFloatError("Context exception. Request Permission need to pass in a activity context.")
            }
        }

        // Returns true once the gates pass, even if display waits on a permission request.
        return true
    }

    /**
     * Creates a source's counter on its first call, then adds one; show compares this count to its
     * threshold.
     */
    @JvmStatic
    fun incrementCount(source: String) {
        var count = sourceCounts[source]
        if (count == null) {
            count = AtomicInteger()
            sourceCounts[source] = count
        }
        count.incrementAndGet()
    }

    @JvmStatic
    fun dismissDialog() {
        // Clears every pending handler callback, then removes the window by tag, and any exception
        // is swallowed.
        try {
            handler.removeCallbacksAndMessages(null)
            FloatManager.dismiss("VipFloatDialog", false)
        } catch (ignore: Exception) {
        }
    }

    /**
     * Unlike dismissDialog, this acts and logs a close event only while the window is shown, and
     * it reports whether it closed anything.
     */
    @JvmStatic
    fun dismissIfShowing(): Boolean {
        if (isDialogShowing()) {
            dismissDialog()
            EventTracker.logEvent("no_ads", "close")
            return true
        }
        return false
    }

}
