/*
 * Shifts the given layout upward by an amount that depends on whether the keyboard is shown.
 */
package com.talsano.widget.activity

import android.widget.RelativeLayout
import com.talsano.shortcut.common.utils.SystemUtils
import com.talsano.shortcut.common.widget.KeyboardAdjuster

internal class KeyboardShiftListener(
    private val layout: RelativeLayout?
) : KeyboardAdjuster.OnVisibilityChangedListener {
    override fun onVisibilityChanged(visible: Boolean) {
        layout ?: return
        // Both offsets move the layout up: 100 dp while the keyboard is visible, 30 dp otherwise.
        layout.translationY = if (visible) -SystemUtils.dpToPxFloat(100) else -SystemUtils.dpToPxFloat(30)
    }
}
