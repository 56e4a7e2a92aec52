package floatwindow

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

/** Removes the float window once its exit animation ends. */
internal class FloatCallbacks(private val window: FloatWindow) : AnimatorListenerAdapter() {

    override fun onAnimationEnd(animation: Animator) {
        window.dismiss(false)
    }
}
