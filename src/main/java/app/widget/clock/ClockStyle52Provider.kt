/*
 * Binds one list item of the third digital clock view type, whose layout also holds an llTime
 * LinearLayout. After the base binding it chooses a size tier, sets that container's right padding
 * and the three clocks' text sizes for the tier, colours them from item.textColor and applies
 * fonts. The tier follows the row position in the home list and widgetSize elsewhere.
 */
package app.widget.clock

import android.graphics.Color
import android.graphics.Typeface
import android.widget.LinearLayout
import android.widget.TextClock
import app.widget.WidgetItemProvider
import textsize.applyTextSizes
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.talsano.shortcut.common.utils.SystemUtils
import com.talsano.widget.manager.WidgetManager
import com.talsano.widget.model.WidgetInfo
import com.talsano.widget.model.WidgetSize
import com.magicwidget.themepack.iconchanger.allfree.R

class ClockStyle52Provider(override val widgetSize: WidgetSize, override val source: String) :
    WidgetItemProvider<WidgetInfo>(
        WidgetInfo.DIGITALCLOCK_TYPE_3,
        R.layout.idc_th,
        widgetSize,
        source
    ) {
    override val itemViewType: Int = WidgetInfo.DIGITALCLOCK_TYPE_3
    override val layoutId: Int = R.layout.idc_th

    override fun convert(helper: BaseViewHolder, item: WidgetInfo) {
        super.convert(helper, item)

        val tvWeek = helper.getView<TextClock>(R.id.tvWeek)
        val tvMonth = helper.getView<TextClock>(R.id.tvMonth)
        val tvTime = helper.getView<TextClock>(R.id.tvTime)
        // Its right padding is the only spacing this style changes per tier.
        val llTime = helper.getView<LinearLayout>(R.id.llTime)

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
                // setPadding replaces all four sides, so any left, top or bottom padding from the
                // layout is reset to zero here, while the right side gets dpToPxRounded(14).
                llTime.setPadding(0, 0, SystemUtils.dpToPxRounded(14), 0)
                WidgetManager.applyTextSizes(30f, tvTime, 16f, tvWeek)
                tvMonth.setTextSize(WidgetManager.scaleByDensity(12f))
            }

            WidgetSize.MEDIUM -> {
                // MEDIUM uses the widest right padding, 30, against 14 for both SMALL and LARGE.
                llTime.setPadding(0, 0, SystemUtils.dpToPxRounded(30), 0)
                WidgetManager.applyTextSizes(
                    36f,
                    tvTime,
                    18f,
                    tvWeek
                )
                tvMonth.setTextSize(WidgetManager.scaleByDensity(14f))
            }

            WidgetSize.LARGE -> {
                llTime.setPadding(0, 0, SystemUtils.dpToPxRounded(14), 0)
                WidgetManager.applyTextSizes(
                    70f,
                    tvTime,
                    36f,
                    tvWeek
                )
                tvMonth.setTextSize(WidgetManager.scaleByDensity(24f))
            }
            else -> {}
        }

        try {
            // If item.textColor cannot be parsed, the catch paints all three clocks white instead.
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
            // Weekday and month share the "bebas" font key, while the time takes the item's font
            // in bold. Because one try covers all three calls, an exception leaves the later
            // clocks on their earlier font.
            tvWeek.setTypeface(WidgetManager.loadTypeface("bebas"), Typeface.NORMAL)
            tvMonth.setTypeface(WidgetManager.loadTypeface("bebas"), Typeface.NORMAL)
            tvTime.setTypeface(WidgetManager.loadTypeface(item.font), Typeface.BOLD)
        } catch (e: Exception) {
        }
    }

}
