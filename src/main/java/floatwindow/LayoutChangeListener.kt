/*
 * Keeps a float window anchored when its content changes size. On each global layout it shifts
 * params.x and params.y by the size change according to config.layoutChangedGravity. It then
 * stores the new size and applies the params through the WindowManager.
 */
package floatwindow

import android.view.Gravity
import android.view.ViewTreeObserver
import com.lzf.easyfloat.widget.ParentFrameLayout

internal class LayoutChangeListener(
    private val owner: FloatWindow,
    private val parentLayout: ParentFrameLayout
) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        with(owner) {
            // Returns early while either stored size is still -1, or when the measured size equals
            // the stored one.
            val isFirst = (lastWidth != -1 && lastHeight != -1).not()
            val isChanged = lastWidth == parentLayout.measuredWidth &&
                    lastHeight == parentLayout.measuredHeight
            if (isFirst || isChanged) return
            // 获取宽度变化值，调整x坐标（重心在起始边不用考虑）
            if (config.layoutChangedGravity and Gravity.START == Gravity.START) {
            } else if (config.layoutChangedGravity and Gravity.END == Gravity.END) {
                // With end gravity the right edge stays fixed: growing from 200 to 260 wide moves
                // x left by 60.
                params.x -= parentLayout.measuredWidth - lastWidth
            } else if (config.layoutChangedGravity and Gravity.CENTER_HORIZONTAL == Gravity.CENTER_HORIZONTAL ||
                config.layoutChangedGravity and Gravity.CENTER == Gravity.CENTER
            ) {
                // With centre gravity x shifts by half the change: from 200 to 260 wide it moves
                // by 100 - 130 = -30.
                params.x += lastWidth / 2 - parentLayout.measuredWidth / 2
            }
            // 获取高度变化值，调整y坐标（重心在顶部不用考虑）
            if (config.layoutChangedGravity and Gravity.TOP == Gravity.TOP) {
            } else if (config.layoutChangedGravity and Gravity.BOTTOM == Gravity.BOTTOM) {
                // With bottom gravity the bottom edge stays fixed, so y drops by the full height
                // increase.
                params.y -= parentLayout.measuredHeight - lastHeight
            } else if (config.layoutChangedGravity and Gravity.CENTER_VERTICAL == Gravity.CENTER_VERTICAL ||
                config.layoutChangedGravity and Gravity.CENTER == Gravity.CENTER
            ) {
                params.y += lastHeight / 2 - parentLayout.measuredHeight / 2
            }
            lastWidth = parentLayout.measuredWidth
            lastHeight = parentLayout.measuredHeight
            windowManager.updateViewLayout(frameLayout, params)
        }
    }
}
