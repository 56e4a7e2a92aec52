package textsize

import android.widget.TextView
import com.talsano.widget.manager.WidgetManager

/** Sets the time and week text sizes (sp at 300 dpi), scaled by the screen density. */
fun WidgetManager.applyTextSizes(timeSize: Float, tvTime: TextView, weekSize: Float, tvWeek: TextView) {
    tvTime.textSize = scaleByDensity(timeSize)
    tvWeek.textSize = scaleByDensity(weekSize)
}
