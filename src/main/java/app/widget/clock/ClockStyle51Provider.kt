/*
 * Binds one list item of the second digital clock view type: after the base binding it chooses a
 * size tier, sets text sizes for the time, weekday and month clocks, colours them from
 * item.textColor and applies fonts. Only the tier depends on the row, while colour and the time
 * font come from the item, so one instance serves every item of this type.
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

class ClockStyle51Provider(override val widgetSize: WidgetSize, override val source: String) :
    WidgetItemProvider<WidgetInfo>(
        WidgetInfo.DIGITALCLOCK_TYPE_2,
        R.layout.idc_t,
        widgetSize,
        source
    ) {
    /**
     * These repeat the view type and layout given to the superclass constructor.
     */
    override val itemViewType: Int = WidgetInfo.DIGITALCLOCK_TYPE_2
    override val layoutId: Int = R.layout.idc_t

    override fun convert(helper: BaseViewHolder, item: WidgetInfo) {
        super.convert(helper, item)

        val tvWeek = helper.getView<TextClock>(R.id.tvWeek)
        val tvMonth = helper.getView<TextClock>(R.id.tvMonth)
        val tvTime = helper.getView<TextClock>(R.id.tvTime)

        // The home list alternates preview sizes by row position
        when (if (source == "home_list") {
            if (helper.layoutPosition % 3 == 0) {
                WidgetSize.MEDIUM
            } else {
                WidgetSize.SMALL
            }
        } else {
            widgetSize
        }) {
            WidgetSize.SMALL -> {
                WidgetManager.applyTextSizes(30f, tvTime, 16f, tvWeek)
                tvMonth.setTextSize(WidgetManager.scaleByDensity(10f))
            }

            WidgetSize.MEDIUM -> {
                WidgetManager.applyTextSizes(
                    40f,
                    tvTime,
                    22f,
                    tvWeek
                )
                tvMonth.setTextSize(WidgetManager.scaleByDensity(12f))
            }

            WidgetSize.LARGE -> {
                WidgetManager.applyTextSizes(
                    70f,
                    tvTime,
                    36f,
                    tvWeek
                )
                tvMonth.setTextSize(WidgetManager.scaleByDensity(20f))
            }
            else -> {}
        }

        try {
            // parseColor throws IllegalArgumentException for a string it cannot read, and the
            // catch then colours all three clocks white.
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
            // Weekday and month share the "quicksand" font key, and the time uses the item's font
            // in bold. An exception from any call skips the calls after it.
            tvWeek.setTypeface(WidgetManager.loadTypeface("quicksand"), Typeface.NORMAL)
            tvMonth.setTypeface(WidgetManager.loadTypeface("quicksand"), Typeface.NORMAL)
            tvTime.setTypeface(WidgetManager.loadTypeface(item.font), Typeface.BOLD)
        } catch (e: Exception) {
        }
    }
}
