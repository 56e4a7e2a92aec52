/*
 * Builds two unstarted 300 ms decelerating animators that grow a view's scaleX and scaleY to full
 * size. The caller gets both and has to start them.
 */
package app.animation

import android.animation.Animator
import android.animation.ObjectAnimator
import android.view.View
import android.view.animation.DecelerateInterpolator

class ScaleUpAnimation : AnimatorProvider {

    /**
     * Both axes start at this factor, so the view begins at half its laid-out size.
     */
    private val startScale = 0.5f

    override fun createAnimators(view: View): Array<Animator> {
        val animatorX = ObjectAnimator.ofFloat(view, "scaleX", startScale, 1f).apply {
            duration = 300
            interpolator = DecelerateInterpolator()
        }
        
        val animatorY = ObjectAnimator.ofFloat(view, "scaleY", startScale, 1f).apply {
            duration = 300
            interpolator = DecelerateInterpolator()
        }

        return arrayOf(animatorX, animatorY)
    }
}
