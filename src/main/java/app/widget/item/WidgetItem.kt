/*
 * Provides widget items for WidgetInfo data, fixed at construction to a span, size and source.
 * Binding is left entirely to the parent convert.
 */
package app.widget.item

import app.widget.WidgetItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.talsano.widget.model.WidgetInfo
import com.talsano.widget.model.WidgetSize

class WidgetItem(
    val spanX: Int,
    val spanY: Int,
    override val widgetSize: WidgetSize,
    override val source: String
) :
    WidgetItemProvider<WidgetInfo>(spanX, spanY, widgetSize, source) {
    override fun convert(helper: BaseViewHolder, item: WidgetInfo) {
        super.convert(helper, item)
    }
}
