/*
 * Holds app-wide state for a home banner: a closed flag, a close event sent through a SharedFlow,
 * and one animator that slides the banner in or out. After close, or for subscribed users,
 * animateVisibility does nothing.
 */
package com.talsano.shortcut.app.vip

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.view.View
import android.view.animation.LinearInterpolator
import base.AnimatorUpdateDispatcher
import com.talsano.shortcut.common.subscribe.isSubscribed
import com.talsano.shortcut.common.utils.AppDispatchers
import com.talsano.shortcut.common.utils.SystemUtils
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

object VipHomeBannerHelper {

    /**
     * There is no replay, so only collectors subscribed at emit time see the event; later readers
     * rely on closed.
     */
    private val closeFlow = MutableSharedFlow<Boolean>()
    val closeEvent = closeFlow.asSharedFlow()

    var closed = false

    fun close() {
        closed = true
        AppDispatchers.scope.launch { closeFlow.emit(true) }
    }

    var visible = true
    private var animator: ValueAnimator? = null


    fun animateVisibility(view: View, visibility: Boolean) {
        // A call made while the previous animation still runs is dropped, and visible keeps its
        // old value.
        if (!isSubscribed() && !closed && animator?.isRunning != true) {
            visible = visibility
            val fromHeight = SystemUtils.dpToPxFloat(45)
            // Showing animates from 45 dp (in px) down to 0, and hiding animates from 0 up to 45
            // dp.
            val newAnimator = ValueAnimator.ofFloat(
                if (visible) fromHeight else 0f,
                if (visible) 0f else fromHeight
            )
            newAnimator.duration = 200
            newAnimator.interpolator = LinearInterpolator()
            newAnimator.addUpdateListener(AnimatorUpdateDispatcher(view, 2))
            newAnimator.addListener(object : AnimatorListenerAdapter() {
                // Dropping the update listeners at the end leaves the finished animator holding no
                // view reference.
                override fun onAnimationEnd(animation: Animator) {
                    (animation as ValueAnimator).removeAllUpdateListeners()
                }
            })
            newAnimator.start()

            animator = newAnimator
        }
    }

}
