/*
 * Binds a daily-quote item into a list cell. It sets the quote text's alignment from the item's
 * view type and its text size from the widget size. It then applies line spacing, color and
 * typeface from the item, and finally the quote text.
 */
package widget

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.Gravity
import android.widget.TextView
import app.widget.WidgetItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.talsano.widget.manager.WidgetManager
import com.talsano.widget.model.WidgetInfo
import com.talsano.widget.model.WidgetSize
import com.magicwidget.themepack.iconchanger.allfree.R

class DailyQuoteAdapter(
    private val itemId: Int,
    override val widgetSize: WidgetSize,
    override val source: String
) : WidgetItemProvider<WidgetInfo>(itemId, R.layout.idq, widgetSize, source) {

    @SuppressLint("SetTextI18n")
    override fun convert(helper: BaseViewHolder, widgetInfo: WidgetInfo) {
        super.convert(helper, widgetInfo)
        val quote = helper.getView<TextView>(R.id.tvDailyQuote)

        // Type 2 aligns the text to the end edge, type 3 centers it on both axes, and any other
        // type only centers it vertically.
        when (widgetInfo.getViewType()) {
            WidgetInfo.DAILY_QUOTE_TYPE_2 -> quote.gravity = Gravity.END or Gravity.CENTER_VERTICAL
            WidgetInfo.DAILY_QUOTE_TYPE_3 -> quote.gravity = Gravity.CENTER
            else -> quote.gravity = Gravity.CENTER_VERTICAL
        }
        // On the home list every third item is shown medium, the rest small
        val wdSize = if ("home_list" == source) (if (helper.layoutPosition % 3 == 0) WidgetSize.MEDIUM else WidgetSize.SMALL) else widgetSize
        // On the home list, positions 0, 3 and 6 get MEDIUM (15 before scaling) and positions 1
        // and 2 get SMALL (12). Other sources use the constructor size, and a size outside these
        // three leaves the text size unchanged.
        when (wdSize) {
            WidgetSize.SMALL -> quote.textSize = WidgetManager.scaleByDensity(12f)
            WidgetSize.MEDIUM -> quote.textSize = WidgetManager.scaleByDensity(15f)
            WidgetSize.LARGE -> quote.textSize = WidgetManager.scaleByDensity(22f)
            else -> {}
        }
        // The spacing multiplier is 1 for "bebas" and 0.8 for any other font; with no font the
        // spacing is left as it is.
        widgetInfo.font?.let { quote.setLineSpacing(0f, if (it == "bebas") 1f else 0.8f) }

        // A color string that Color.parseColor cannot parse falls back to white.
        try {
            quote.setTextColor(Color.parseColor(widgetInfo.textColor))
        } catch (ignored: Exception) {
            quote.setTextColor(Color.parseColor("#ffffff"))
        }
        // If the typeface fails to load, the view keeps its current typeface.
        try {
            quote.typeface = WidgetManager.loadTypeface(widgetInfo.font)
        } catch (e: Exception) {
        }

        quote.text = widgetInfo.dailyQuote

    }

    /**
     * Returns the itemId from the constructor, which was also passed as the base class's first
     * argument.
     */
    fun spanSize(): Int {
        return itemId
    }

    fun layoutId(): Int {
        return R.layout.idq
    }

    fun source(): String {
        return source
    }

    fun widgetSize(): WidgetSize {
        return widgetSize
    }
}
