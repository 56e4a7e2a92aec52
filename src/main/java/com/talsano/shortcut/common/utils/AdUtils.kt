/*
 * Helpers for native ad views: a filter that rejects ads whose wrapped object or mediation adapter
 * names Meta or Facebook, and a scale animation that pulses a view and restarts itself through its
 * listener.
 */
package com.talsano.shortcut.common.utils

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.view.View
import android.view.animation.LinearInterpolator
import ads.loader.NativeAd2
import com.google.android.gms.ads.nativead.NativeAd

class AdUtils {

    companion object AdHelper {
        fun isNotMetaOrFacebookAd(nativeAd2: NativeAd2<*>): Boolean {
            // Case-insensitive match on the wrapped ad's string form; once this test is cleared,
            // any ad type other than Google's NativeAd passes.
            if (nativeAd2.ad.toString().contains("meta", true)
                || nativeAd2.ad.toString().contains("facebook", true)
            ) return false
            val nativeAd = nativeAd2.ad
            if (nativeAd !is NativeAd) return true
            // A null responseInfo or adapter name makes the safe call yield null, which is not
            // equal to true, so the ad is kept.
            if (nativeAd.responseInfo?.mediationAdapterClassName?.contains(
                    "facebook",
                    true
                ) == true
            ) {
                return false
            }
            if (nativeAd.responseInfo?.mediationAdapterClassName?.contains(
                    "meta",
                    true
                ) == true
            ) {
                return false
            }
            return true
        }

        fun createPulseAnimator(view: View): Animator {
            // Nine evenly spaced keyframes over 3000 ms give eight 375 ms steps: three rises to
            // 1.1 and back, with a 375 ms hold at 1.0 between them.
            val scaleX = PropertyValuesHolder.ofFloat(
                "scaleX",
                1.0f, 1.1f, 1.0f, 1.0f, 1.1f, 1.0f, 1.0f, 1.1f, 1.0f
            )
            val scaleY = PropertyValuesHolder.ofFloat(
                "scaleY",
                1.0f, 1.1f, 1.0f, 1.0f, 1.1f, 1.0f, 1.0f, 1.1f, 1.0f
            )
            val animator = ObjectAnimator.ofPropertyValuesHolder(view, scaleX, scaleY)
            animator.interpolator = LinearInterpolator()
            animator.duration = 3000
            animator.addListener(PulseAnimatorListener(animator))
            return animator
        }

        // Restarts the pulse after a one second pause each time it ends.
        class PulseAnimatorListener(private val pulseAnimator: ObjectAnimator) :
            Animator.AnimatorListener {
            private var cancelled = false

            override fun onAnimationStart(animation: Animator) {
                cancelled = false
            }
            override fun onAnimationEnd(animation: Animator) {
                // cancel() also reports an end, so the flag stops a cancelled pulse from
                // restarting; the one second delay stays set for every later start of this
                // animator.
                if (cancelled) return
                pulseAnimator.startDelay = 1000
                pulseAnimator.start()
            }

            override fun onAnimationCancel(animation: Animator) {
                cancelled = true
            }
            override fun onAnimationRepeat(animation: Animator) {}
        }
    }
}
