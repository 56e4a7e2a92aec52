package app.widget

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.talsano.widget.model.WidgetInfo
import com.talsano.widget.model.WidgetSize
import com.magicwidget.themepack.iconchanger.allfree.R

/**
 * item_preview 专用的 Provider，其余与 base 一致。
 */
class PreviewWidgetItemProvider(
    private val spanCount8: Int,
    private val widgetSize8: WidgetSize,
    private val source8: String
) : WidgetItemProvider<WidgetInfo>(spanCount8, R.layout.item_preview, widgetSize8, source8) {

    /**
     * These overrides return the same values passed to the base constructor, so behaviour matches
     * WidgetItemProvider bound to item_preview.
     */
    private val layoutId8 = R.layout.item_preview

    override fun convert(helper: BaseViewHolder, data: WidgetInfo) {
        super.convert(helper, data)
    }

    override val itemViewType: Int get() = spanCount8
    override val layoutId: Int get() = layoutId8
    override val source: String get() = source8
    override val widgetSize: WidgetSize get() = widgetSize8
}
