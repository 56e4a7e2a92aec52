/*
 * Binds one list item of the sixth digital clock view type: after the base binding it picks a size
 * tier, sizes the weekday and month as a pair and the time alone, gives all three clocks the same
 * right padding, colours them from item.textColor and sets fonts. The tier follows the row
 * position in the home list and widgetSize elsewhere. Colour and fonts are set in separate try
 * blocks, so a colour failure does not stop the fonts.
 */
package app.widget.clock

import android.graphics.Color
import android.graphics.Typeface
import android.widget.TextClock
import app.widget.WidgetItemProvider
import textsize.applyTextSizes
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.talsano.shortcut.common.utils.SystemUtils
import com.talsano.widget.manager.WidgetManager
import com.talsano.widget.model.WidgetInfo
import com.talsano.widget.model.WidgetSize
import com.magicwidget.themepack.iconchanger.allfree.R

class ClockStyle55Provider(override val widgetSize: WidgetSize, override val source: String) :
    WidgetItemProvider<WidgetInfo>(
        WidgetInfo.DIGITALCLOCK_TYPE_6,
        R.layout.idc_si,
        widgetSize,
        source
    ) {
    override val itemViewType: Int = WidgetInfo.DIGITALCLOCK_TYPE_6
    override val layoutId: Int = R.layout.idc_si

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
                // SMALL: the weekday gets 14f and the month 12f through applyTextSizes, and the
                // time gets 24f through scaleByDensity.
                WidgetManager.applyTextSizes(14f, tvWeek, 12f, tvMonth)
                tvTime.setTextSize(WidgetManager.scaleByDensity(24f))

                // Each setPadding call resets left, top and bottom to zero, so only the right side
                // keeps a value, 10 here.
                tvWeek.setPadding(0, 0, SystemUtils.dpToPxRounded(10), 0)
                tvMonth.setPadding(0, 0, SystemUtils.dpToPxRounded(10), 0)
                tvTime.setPadding(0, 0, SystemUtils.dpToPxRounded(10), 0)
            }

            WidgetSize.MEDIUM -> {
                WidgetManager.applyTextSizes(
                    24f,
                    tvWeek,
                    12f,
                    tvMonth
                )
                tvTime.setTextSize(WidgetManager.scaleByDensity(30f))

                // MEDIUM widens the right padding to 15, while SMALL and LARGE both use 10.
                tvWeek.setPadding(0, 0, SystemUtils.dpToPxRounded(15), 0)
                tvMonth.setPadding(0, 0, SystemUtils.dpToPxRounded(15), 0)
                tvTime.setPadding(0, 0, SystemUtils.dpToPxRounded(15), 0)
            }

            // LARGE sets the month to 20f, against 28f for the weekday and 48f for the time.
            WidgetSize.LARGE -> {
                WidgetManager.applyTextSizes(
                    28f,
                    tvWeek,
                    20f,
                    tvMonth
                )
                tvTime.setTextSize(WidgetManager.scaleByDensity(48f))

                tvWeek.setPadding(0, 0, SystemUtils.dpToPxRounded(10), 0)
                tvMonth.setPadding(0, 0, SystemUtils.dpToPxRounded(10), 0)
                tvTime.setPadding(0, 0, SystemUtils.dpToPxRounded(10), 0)
            }
            else -> {}

        }

        try {
            // If parseColor throws on item.textColor, all three clocks are set to white instead.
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
            // Weekday and month share the "notable" font key, and the time uses the item's font in
            // bold. Exceptions here are swallowed.
            tvWeek.setTypeface(WidgetManager.loadTypeface("notable"), Typeface.NORMAL)
            tvMonth.setTypeface(WidgetManager.loadTypeface("notable"), Typeface.NORMAL)
            tvTime.setTypeface(WidgetManager.loadTypeface(item.font), Typeface.BOLD)
        } catch (e: Exception) {
        }
    }
}
