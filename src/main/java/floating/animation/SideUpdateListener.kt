package floating.animation

import android.animation.ValueAnimator
import android.view.View
import android.view.WindowManager

/**
 * Moves the float window along one axis: data.third true writes the animated value into params.x,
 * false into params.y. Stops the animator if the window is already gone.
 */
class SideUpdateListener(
    private val data: Triple<Int, Int, Boolean>,
    private val params: WindowManager.LayoutParams,
    private val windowManager: WindowManager,
    private val view: View,
    private val animator: ValueAnimator
) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animation: ValueAnimator) {
        val value = animation.animatedValue as Int
        if (data.third) params.x = value else params.y = value
        try {
            windowManager.updateViewLayout(view, params)
        } catch (e: IllegalArgumentException) {
            // The view is no longer attached to the window manager.
            animator.cancel()
        }
    }
}
