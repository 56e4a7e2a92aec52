/*
 * Routes a click to the handler picked by the integer type, casting the two untyped parameters to
 * what that handler takes; any other type treats them as a view and an action and runs the action
 * through a click throttle kept in the view's tags.
 */
package com.talsano.shortcut.app.user.activity

import android.view.View

import com.talsano.shortcut.app.user.dialog.LoginDialogFragment
import com.talsano.shortcut.app.wallpaper.activity.WallpaperLibraryActivity
import com.talsano.shortcut.app.wallpaper.model.Wallpaper
import com.magicwidget.themepack.iconchanger.allfree.R

import kotlin.jvm.internal.Ref

class DispatchClickListener(private val p1: Any?, private val p2: Any?, private val type: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        // Types 0 and 1 pass a shared BooleanRef with its owning screen; if the parameters don't
        // match the type, the cast throws when the click happens, not when the listener is built.
        when (type) {
            0 -> {
                LoginActivity.onCheckClick(p1 as Ref.BooleanRef, p2 as LoginActivity, v)
            }

            1 -> {
                LoginDialogFragment.onCheckClick(p1 as Ref.BooleanRef, p2 as LoginDialogFragment, v)
            }

            2 -> {
                WallpaperLibraryActivity.onSetLiveClick(p1 as WallpaperLibraryActivity, p2 as Wallpaper, v)
            }
            else -> {
                trigger(
                    p1 as View, p2 as Function1<View, Unit?>?
                )
            }
        }

    }

    // Runs the action only if the configured delay has passed since the last click
    fun trigger(trigger: View, action: Function1<View, Unit?>?) {
        val currentTimeMillis = System.currentTimeMillis()
        // With no stored time the last time is 0, so the first click always passes.
        val lastTime = trigger.getTag(R.id.triggerLastTimeKey) as Long? ?: 0L
        val duration = currentTimeMillis - lastTime
        // With no delay tag the delay is -1, and every duration passes.
        val delay = trigger.getTag(R.id.triggerDelayKey) as Long? ?: -1L
        val isValid = duration >= delay
        // The time is stored even when the action is skipped, so rapid taps keep the block going.
        // With delay 500 and taps at 1000, 1300 and 1700, only the first runs, since 300 and 400
        // are both under 500.
        trigger.setTag(R.id.triggerLastTimeKey, currentTimeMillis)
        if (isValid) action!!(trigger)

    }
}
