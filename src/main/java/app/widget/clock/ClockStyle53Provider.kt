/*
 * Binds one list item of the fourth digital clock view type, in which the weekday and month are
 * sized as a pair and the time is sized and offset on its own. After the base binding it picks a
 * size tier, sets text sizes and the time's top padding, colours the three clocks from
 * item.textColor and applies fonts. Only the tier depends on the row, while colour and the time
 * font come from the item.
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

class ClockStyle53Provider(override val widgetSize: WidgetSize, override val source: String) :
    WidgetItemProvider<WidgetInfo>(
        WidgetInfo.DIGITALCLOCK_TYPE_4,
        R.layout.idc_fo,
        widgetSize,
        source
    ) {
    override val itemViewType: Int = WidgetInfo.DIGITALCLOCK_TYPE_4
    override val layoutId: Int = R.layout.idc_fo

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
                // Here applyTextSizes receives the weekday and month, and the time is sized on the
                // next line.
                WidgetManager.applyTextSizes(22f, tvWeek, 12f, tvMonth)
                tvTime.setTextSize(WidgetManager.scaleByDensity(28f))
                // setPadding resets the other three sides of the time view to zero. The top offset
                // is 54 for SMALL, 44 for MEDIUM and 100 for LARGE.
                tvTime.setPadding(0, SystemUtils.dpToPxRounded(54), 0, 0)

            }

            WidgetSize.MEDIUM -> {
                WidgetManager.applyTextSizes(
                    30f,
                    tvWeek,
                    16f,
                    tvMonth
                )
                tvTime.setTextSize(WidgetManager.scaleByDensity(50f))
                tvTime.setPadding(0, SystemUtils.dpToPxRounded(44), 0, 0)
            }

            WidgetSize.LARGE -> {
                WidgetManager.applyTextSizes(
                    50f,
                    tvWeek,
                    24f,
                    tvMonth
                )
                tvTime.setTextSize(WidgetManager.scaleByDensity(70f))
                tvTime.setPadding(0, SystemUtils.dpToPxRounded(100), 0, 0)
            }
            else -> {}
        }
        try {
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
            // Only the weekday ("damion") and the time (the item's font, in bold) get fonts, and
            // the month keeps its layout font. Any exception here is dropped.
            tvWeek.setTypeface(WidgetManager.loadTypeface("damion"), Typeface.NORMAL)
            tvTime.setTypeface(WidgetManager.loadTypeface(item.font), Typeface.BOLD)
        } catch (e: Exception) {
        }
    }
}
