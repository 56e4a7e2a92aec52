/*
 * Binds one list item of the fifth digital clock view type: after the base binding it picks a size
 * tier, sizes the weekday and month as a pair and the time on its own, colours all three from
 * item.textColor and sets their fonts. The tier is MEDIUM or SMALL by row position in the home
 * list and widgetSize elsewhere, and this style changes no padding.
 */
package app.widget.clock

import android.graphics.Color
import android.graphics.Typeface
import android.widget.TextClock
import app.widget.WidgetItemProvider
import textsize.applyTextSizes
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.talsano.widget.manager.WidgetManager
import com.talsano.widget.model.WidgetInfo
import com.talsano.widget.model.WidgetSize
import com.magicwidget.themepack.iconchanger.allfree.R

class ClockStyle54Provider(override val widgetSize: WidgetSize, override val source: String) :
    WidgetItemProvider<WidgetInfo>(
        WidgetInfo.DIGITALCLOCK_TYPE_5,
        R.layout.idc_fi,
        widgetSize,
        source
    ) {
    override val itemViewType: Int = WidgetInfo.DIGITALCLOCK_TYPE_5
    override val layoutId: Int = R.layout.idc_fi

    override fun convert(helper: BaseViewHolder, item: WidgetInfo) {
        super.convert(helper, item)

        val tvWeek = helper.getView<TextClock>(R.id.tvWeek)
        val tvMonth = helper.getView<TextClock>(R.id.tvMonth)
        val tvTime = helper.getView<TextClock>(R.id.tvTime)

        // The home list alternates preview sizes by row position
        when (if (source == "home_list") {
            // With % 3, one row in three is MEDIUM: rows 0 and 3 are MEDIUM, and rows 1, 2, 4 and
            // 5 are SMALL.
            if (helper.layoutPosition % 3 == 0) {
                WidgetSize.MEDIUM
            } else {
                WidgetSize.SMALL
            }
        } else {
            widgetSize
        }) {
            WidgetSize.SMALL -> {
                WidgetManager.applyTextSizes(16f, tvWeek, 12f, tvMonth)
                // The time's size comes from scaleByDensity(24f), and setTextSize reads it as
                // scaled pixels.
                tvTime.setTextSize(WidgetManager.scaleByDensity(24f))
            }

            WidgetSize.MEDIUM -> {
                WidgetManager.applyTextSizes(
                    24f,
                    tvWeek,
                    16f,
                    tvMonth
                )
                tvTime.setTextSize(WidgetManager.scaleByDensity(30f))
            }

            WidgetSize.LARGE -> {
                WidgetManager.applyTextSizes(
                    36f,
                    tvWeek,
                    28f,
                    tvMonth
                )
                tvTime.setTextSize(WidgetManager.scaleByDensity(50f))
            }
            else -> {}
        }
        try {
            // A malformed colour string makes parseColor throw, and all three clocks then fall
            // back to white.
            val clockColor = Color.parseColor(item.textColor)
            tvTime.setTextColor(clockColor)
            tvWeek.setTextColor(clockColor)
            tvMonth.setTextColor(clockColor)
        } catch (e: Exception) {
            val clockColor = Color.parseColor("#ffffff")

            tvTime.setTextColor(clockColor)
            tvWeek.setTextColor(clockColor)
            tvMonth.setTextColor(clockColor)
        }
        try {
            // Weekday and month use the "comfortaa" key, and the time uses the item's font in
            // bold. A throw at any call skips the ones after it without a trace.
            tvWeek.setTypeface(
                WidgetManager.loadTypeface("comfortaa"),
                Typeface.NORMAL
            )
            tvMonth.setTypeface(
                WidgetManager.loadTypeface("comfortaa"),
                Typeface.NORMAL
            )
            tvTime.setTypeface(WidgetManager.loadTypeface(item.font), Typeface.BOLD)
        } catch (e: Exception) {
        }

    }
}
