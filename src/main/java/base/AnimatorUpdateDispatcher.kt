package base

import android.animation.ValueAnimator
import android.view.View

/**
 * Applies an animated value to a view. Kind 2: the value (px) is the view's vertical offset, as
 * the home VIP banner slides out of sight (VipHomeBannerHelper).
 */
class AnimatorUpdateDispatcher(private val view: View, private val kind: Int) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animation: ValueAnimator) {
        when (kind) {
            2 -> view.translationY = animation.animatedValue as Float
        }
    }
}
