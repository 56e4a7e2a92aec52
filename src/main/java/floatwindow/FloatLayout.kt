/*
 * Holds the bounds, size and touch-tracking fields for a floating view driven by a FloatConfig. It
 * also provides a status bar height helper and a static hook run when an animation ends.
 */
package floatwindow

import android.content.Context
import android.content.res.Resources
import android.graphics.Rect
import android.view.View
import com.lzf.easyfloat.data.FloatConfig

internal class FloatLayout(
    private val context: Context,
    private val config: FloatConfig
) {

    private var minX = 0
    private var minY = 0
    private var maxX = 0
    private var maxY = 0
    private var lastWidth = 0
    private var lastHeight = 0
    private var touchX = 0f
    private var touchY = 0f
    private var downX = 0
    private var downY = 0
    private var dragOffsetX = 0
    private var dragOffsetY = 0
    private var rawX = 0
    private var rawY = 0
    private var screenWidth = 0
    private var screenHeight = 0
    private var visibleRect = Rect()
    private val location = IntArray(2)

    /**
     * Looks up the platform "status_bar_height" dimension by name and returns its pixel size, or 0
     * when no such resource id is found.
     */
    fun View.getStatusBarHeight(): Int {
        var result = 0
        val resources: Resources = this.context.applicationContext.resources
        val resourceId: Int =
            resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId)
        }
        return result
    }

    internal companion object {

        // Clears the animating flag and notifies the config's callbacks.
        @JvmStatic
        fun onAnimEnd(floatLayout: FloatLayout, view: View) {
            // Clearing isAnim lets a later FloatManager.dismiss start an exit animation again,
            // since it starts one only while isAnim is false.
            floatLayout.config.isAnim = false
            floatLayout.config.callbacks?.dragEnd(view)
            floatLayout.config.floatCallbacks
        }
    }
}
