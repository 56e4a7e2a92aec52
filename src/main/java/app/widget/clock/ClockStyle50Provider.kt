/*
 * Binds one digital clock list item: after the base binding it picks a size tier, sizes the time,
 * weekday and month clocks for that tier, colours all three from the item and sets their fonts.
 * The tier follows the row position in the home list and the constructor's widgetSize elsewhere.
 * Colour and font steps sit in separate try blocks, so a bad colour string does not stop the fonts
 * from being set.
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

class ClockStyle50Provider(override val widgetSize: WidgetSize, override val source: String) :
    WidgetItemProvider<WidgetInfo>(
        WidgetInfo.DIGITALCLOCK_TYPE_1,
        R.layout.idc_o,
        widgetSize,
        source
    ) {
    override val itemViewType: Int = WidgetInfo.DIGITALCLOCK_TYPE_1
    override val layoutId: Int = R.layout.idc_o

    override fun convert(helper: BaseViewHolder, item: WidgetInfo) {
        super.convert(helper, item)

        val tvWeek = helper.getView<TextClock>(R.id.tvWeek)
        val tvMonth = helper.getView<TextClock>(R.id.tvMonth)
        val tvTime = helper.getView<TextClock>(R.id.tvTime)

        // The home list alternates preview sizes by row position
        when (if (source == "home_list") {
            // Example: rows 0, 3 and 6 get MEDIUM, and rows 1, 2, 4 and 5 get SMALL, so the home
            // list never reaches the LARGE branch.
            if (helper.layoutPosition % 3 == 0) {
                WidgetSize.MEDIUM
            } else {
                WidgetSize.SMALL
            }
        } else {
            widgetSize
        }) {
            WidgetSize.SMALL -> {
                WidgetManager.applyTextSizes(36f, tvTime, 20f, tvWeek)
                // The month is sized apart from the time and weekday pair, and setTextSize reads
                // the scaled value as scaled pixels.
                tvMonth.setTextSize(WidgetManager.scaleByDensity(12f))
            }

            WidgetSize.MEDIUM -> {
                WidgetManager.applyTextSizes(
                    70f,
                    tvTime,
                    28f,
                    tvWeek
                )
                tvMonth.setTextSize(WidgetManager.scaleByDensity(16f))
            }

            WidgetSize.LARGE -> {
                WidgetManager.applyTextSizes(
                    80f,
                    tvTime,
                    43f,
                    tvWeek
                )
                tvMonth.setTextSize(WidgetManager.scaleByDensity(29f))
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
            // The weekday takes the fixed "dm" font, the time takes the item's font in bold and
            // the month keeps its layout font. If a load throws, the rest of this block is skipped
            // silently.
            tvWeek.setTypeface(WidgetManager.loadTypeface("dm"), Typeface.NORMAL)
            tvTime.setTypeface(
                WidgetManager.loadTypeface(item.font),
                Typeface.BOLD
            )
        } catch (e: Exception) {
        }
    }
}
