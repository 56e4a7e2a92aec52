// Stand-in for EasyFloat's window helper, com.lzf.easyfloat.core.FloatingWindowHelper
// (com.github.princekin-f:EasyFloat is not served here; the library's class is internal, so its members
// here are the ones the project's copies of EasyFloat call). One float window: createWindow() inflates
// the layout into a ParentFrameLayout and adds it to the WindowManager (a panel on the activity's
// window for ShowPattern.CURRENT_ACTIVITY, an application overlay otherwise), places it by gravity,
// offset or fixed location once laid out, and runs the enter animator; dismiss() removes it.
// The registry of windows by tag is the project's (floatwindow.FloatManager): a subclass keeps it
// current by overriding onRemoved().
package com.lzf.easyfloat.core

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.PixelFormat
import android.graphics.Rect
import android.os.Build
import android.os.IBinder
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import com.lzf.easyfloat.data.FloatConfig
import com.lzf.easyfloat.enums.ShowPattern
import com.lzf.easyfloat.widget.ParentFrameLayout

open class FloatingWindowHelper(val context: Context, var config: FloatConfig) {

    lateinit var windowManager: WindowManager
    lateinit var params: WindowManager.LayoutParams
    var frameLayout: ParentFrameLayout? = null

    /** The running enter animator, if any. */
    var animator: Animator? = null

    /** The root's size at its last layout (-1 before the first). */
    var lastWidth = -1
    var lastHeight = -1

    /** The activity the window belongs to: the context itself or the one it wraps. */
    fun findActivity(): Activity? {
        var c: Context? = context
        while (c is ContextWrapper) {
            if (c is Activity) return c
            c = c.baseContext
        }
        return null
    }

    /** The activity window's token a CURRENT_ACTIVITY window attaches to (null until it is attached). */
    fun findToken(): IBinder? = findActivity()?.window?.decorView?.windowToken

    /** Creates and shows the window; false (and a failed createdResult) when that fails. */
    open fun createWindow(): Boolean = try {
        val host = findActivity()
        val currentActivity = config.showPattern == ShowPattern.CURRENT_ACTIVITY
        val wmContext: Context = if (currentActivity && host != null) host else context
        windowManager = wmContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        params = WindowManager.LayoutParams().apply {
            if (currentActivity) {
                type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL
                token = findToken()
            } else {
                @Suppress("DEPRECATION")
                type = if (Build.VERSION.SDK_INT >= 26) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                else WindowManager.LayoutParams.TYPE_PHONE
            }
            format = PixelFormat.RGBA_8888
            gravity = Gravity.START or Gravity.TOP
            flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    (if (config.immersionStatusBar) WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS else 0)
            width = if (config.widthMatch) WindowManager.LayoutParams.MATCH_PARENT else WindowManager.LayoutParams.WRAP_CONTENT
            height = if (config.heightMatch) WindowManager.LayoutParams.MATCH_PARENT else WindowManager.LayoutParams.WRAP_CONTENT
            if (config.locationPair != Pair(0, 0)) {
                x = config.locationPair.first
                y = config.locationPair.second
            }
        }
        val root = ParentFrameLayout(wmContext, config)
        root.tag = config.floatTag
        val content = config.layoutView?.also { root.addView(it) }
            ?: LayoutInflater.from(wmContext).inflate(
                config.layoutId ?: throw IllegalStateException("No layout exception. You need to set up the layout file."),
                root, true
            ).let { root.getChildAt(0) }
        content.visibility = View.INVISIBLE
        frameLayout = root
        root.layoutListener = object : ParentFrameLayout.OnLayoutListener {
            override fun onLayout() = onFirstLayout(root, content)
        }
        windowManager.addView(root, params)
        config.invokeView?.invoke(content)
        config.callbacks?.createdResult(true, null, content)
        config.floatCallbacks?.builderOrNull()?.createdResult?.invoke(true, null, content)
        true
    } catch (e: Exception) {
        frameLayout = null
        config.callbacks?.createdResult(false, e.message, null)
        config.floatCallbacks?.builderOrNull()?.createdResult?.invoke(false, e.message, null)
        false
    }

    private fun onFirstLayout(root: ParentFrameLayout, content: View) {
        lastWidth = root.width
        lastHeight = root.height
        if (config.locationPair == Pair(0, 0)) place(root)
        runCatching { windowManager.updateViewLayout(root, params) }
        content.visibility = View.VISIBLE
        config.isShow = true
        config.callbacks?.show(content)
        config.floatCallbacks?.builderOrNull()?.show?.invoke(content)
        config.floatAnimator?.enterAnim(root, params, windowManager, config.sidePattern)?.let { anim ->
            config.isAnim = true
            anim.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    config.isAnim = false
                    if (animator === anim) animator = null
                }
            })
            animator = anim
            anim.start()
        }
    }

    /** Puts the window where its gravity and offset say, on the screen's area. */
    private fun place(root: View) {
        val screen = Rect().also {
            @Suppress("DEPRECATION")
            windowManager.defaultDisplay.getRectSize(it)
        }
        val freeX = screen.width() - root.width
        val freeY = screen.height() - root.height
        val g = Gravity.getAbsoluteGravity(config.gravity, root.layoutDirection)
        params.x = when (g and Gravity.HORIZONTAL_GRAVITY_MASK) {
            Gravity.RIGHT -> freeX
            Gravity.CENTER_HORIZONTAL -> freeX / 2
            else -> 0
        } + config.offsetPair.first
        params.y = when (g and Gravity.VERTICAL_GRAVITY_MASK) {
            Gravity.BOTTOM -> freeY
            Gravity.CENTER_VERTICAL -> freeY / 2
            else -> 0
        } + config.offsetPair.second
    }

    /** Removes the window (at once when immediately); nothing when it is not shown. */
    open fun dismiss(immediately: Boolean = false) {
        val root = frameLayout ?: return
        animator?.cancel()
        animator = null
        try {
            if (immediately) windowManager.removeViewImmediate(root) else windowManager.removeView(root)
        } catch (ignored: Exception) {
            // Already gone from the window manager.
        }
        frameLayout = null
        config.isShow = false
        config.isAnim = false
        onRemoved()
    }

    /** Called once the window is removed. */
    protected open fun onRemoved() {}
}
