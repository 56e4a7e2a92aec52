/*
 * Builds show and hide animations for a floating window view, sliding it between its current
 * position and a point just past a screen edge. createAnimator measures the view's distance to all
 * four display edges and picks an axis and an off-screen coordinate from the SidePattern. It then
 * returns an int ValueAnimator between that coordinate and the current x or y. Showing runs from
 * off-screen to the current position, and hiding runs the other way. Each frame is handled by a
 * SideUpdateListener, which receives the chosen triple, the layout params and the window manager.
 */
package floating.animation

import android.animation.Animator
import android.animation.ValueAnimator
import android.graphics.Rect
import android.view.View
import android.view.WindowManager
import com.lzf.easyfloat.enums.SidePattern
import com.lzf.easyfloat.enums.SidePattern.*
import floating.interfaces.FloatAnimator
import kotlin.math.min

open class FloatSideAnimator : FloatAnimator {

    override fun createShowAnimator(
        view: View, params: WindowManager.LayoutParams,
        windowManager: WindowManager, sidePattern: SidePattern
    ): Animator {
        return createAnimator(view, params, windowManager, sidePattern, false)
    }

    override fun createHideAnimator(
        view: View, params: WindowManager.LayoutParams,
        windowManager: WindowManager, sidePattern: SidePattern
    ): Animator {
        return createAnimator(view, params, windowManager, sidePattern, true)
    }

    fun createAnimator(
        view: View, params: WindowManager.LayoutParams,
        manager: WindowManager, pattern: SidePattern,
        exit: Boolean
    ): Animator {
        val wm = Rect().apply { manager.defaultDisplay.getRectSize(this) }
        val leftToLeft = params.x
        // Distance from the view's right edge to the display's right edge, using view.right as the
        // view's width. For example, x = 100 and right = 200 on a 1080-wide display give 780.
        val leftToRight = wm.right - (params.x + view.right)
        val topToTop = params.y
        val topToBottom = wm.bottom - (params.y + view.bottom)
        // leftToSide and topToSide are used only by the fallback branch, which animates the axis
        // with the smaller distance and picks horizontal on a tie. For example, 100 against 40
        // gives a vertical slide.
        val leftToSide = min(leftToLeft, leftToRight)
        val topToSide = min(topToTop, topToBottom)
        // (off-screen position, current position, animates x rather than y)
        val data = when (pattern) {
            RESULT_LEFT, LEFT -> Triple(-view.right, leftToLeft, true)
            RESULT_RIGHT, RIGHT -> Triple(wm.right, leftToLeft, true)
            RESULT_TOP, TOP -> Triple(-view.bottom, topToTop, false)
            // Bottom exits also go past wm.bottom by statusBarOffset.
            RESULT_BOTTOM, BOTTOM -> Triple(
                wm.bottom + statusBarOffset(view, params),
                topToTop,
                false
            )
            // Picks the nearer horizontal edge. With the numbers above, 100 < 780, so the view
            // moves to -200, fully past the left edge.
            RESULT_HORIZONTAL, DEFAULT, AUTO_HORIZONTAL -> Triple(
                if (leftToLeft < leftToRight) -view.right else wm.right,
                leftToLeft,
                true
            )
            RESULT_VERTICAL, AUTO_VERTICAL -> Triple(
                if (topToTop < topToBottom) -view.bottom
                else wm.bottom + statusBarOffset(view, params),
                topToTop,
                false
            )
            else -> if (leftToSide <= topToSide) Triple(
                if (leftToLeft < leftToRight) -view.right else wm.right,
                leftToLeft,
                true
            ) else Triple(
                if (topToTop < topToBottom) -view.bottom
                else wm.bottom + statusBarOffset(view, params),
                topToTop,
                false
            )
        }
        // When exit is true the animation starts at the current coordinate and ends off-screen;
        // otherwise it runs from off-screen to the current coordinate.
        return ValueAnimator.ofInt(
            if (exit) data.second else data.first,
            if (exit) data.first else data.second
        ).apply {
            addUpdateListener(SideUpdateListener(data, params, manager, view, this))
        }
    }

    /**
     * Gives the status bar height, but only when the view's on-screen y equals params.y; in every
     * other case it returns 0.
     */
    fun statusBarOffset(view: View, params: WindowManager.LayoutParams): Int {
        val loc = IntArray(2).apply { view.getLocationOnScreen(this) }
        var statusBarHeight = 0
        // Only needed when the on-screen y matches the layout y.
        if (loc[1] == params.y) {
            val resource = with(view.context.applicationContext.resources) {
                // getIdentifier returns 0 when the system dimension is not found, and the check
                // below then leaves the offset at 0.
                getIdentifier("status_bar_height", "dimen", "android")
            }
            if (resource > 0) {
                statusBarHeight = view.context.applicationContext
                    .resources.getDimensionPixelSize(resource)
            }
        }
        return statusBarHeight
    }
}
