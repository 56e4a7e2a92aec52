/*
 * Detects the soft keyboard by comparing the activity's visible display frame with the height of
 * its content view on every global layout pass. It records the keyboard height and reports
 * visibility to the listener. The constructor switches the window to adjust-resize and registers
 * the layout listener on the content root. The listener stays registered until
 * removeLayoutListener is called.
 */
package com.talsano.shortcut.common.widget

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
import java.lang.ref.WeakReference

class KeyboardAdjuster(activity: Activity) {
    interface OnVisibilityChangedListener {
        fun onVisibilityChanged(visible: Boolean)
    }

    /**
     * Only a weak reference is held, so this object does not keep the activity alive.
     */
    private val activityRef: WeakReference<Activity?> = WeakReference(activity)
    var listener: OnVisibilityChangedListener? = null
    /**
     * Updated only while the keyboard is visible, so after it hides this keeps the last measured
     * height.
     */
    var keyboardHeight = 0

    // Compares the visible frame with the content height to detect the soft keyboard
    private val layoutListener =
        ViewTreeObserver.OnGlobalLayoutListener {
            val r = Rect()
            activityRef.get()!!.window.decorView.getWindowVisibleDisplayFrame(r)
            val screenHeight = activityRef.get()!!.window.decorView.findViewById<View>(
                Window.ID_ANDROID_CONTENT
            ).height
            // Example: content height 2000 and visible frame 1200 tall give a difference of 800.
            // With a status bar of 60, the keyboard counts as visible and keyboardHeight becomes
            // 740.
            val heightDifference = (screenHeight - (r.bottom - r.top))
            val resourceId = activityRef.get()!!.resources
                .getIdentifier("status_bar_height", "dimen", "android")
            var statusBarHeight = 0
            if (resourceId > 0) {
                statusBarHeight = activityRef.get()!!.resources.getDimensionPixelSize(resourceId)
            }
            val isKeyboardVisible = heightDifference > statusBarHeight
            if (isKeyboardVisible) {
                keyboardHeight = heightDifference - statusBarHeight
            }
            // Called on every layout pass, not only when visibility changes, so the listener can
            // receive the same value many times in a row.
            if (listener != null) {
                listener?.onVisibilityChanged(isKeyboardVisible)
            }
        }

    init {
        try {
            activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            val activityRoot = activityRef.get()?.findViewById<View>(android.R.id.content)
            activityRoot?.viewTreeObserver?.addOnGlobalLayoutListener(layoutListener)
        } catch (ignore: Exception) {

        }
    }

    fun removeLayoutListener() {
        if (activityRef.get() == null) {
            return
        }
        try {
            val activityRoot = activityRef.get()?.findViewById<View>(android.R.id.content)
            activityRoot?.viewTreeObserver?.removeOnGlobalLayoutListener(layoutListener)
        } catch (ignore: Exception) {
        }
    }
}
