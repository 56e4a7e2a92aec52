/*
 * Binds widget items with the item_preview layout and reuses the base provider's convert logic
 * unchanged. The overrides only return the constructor values, which the base constructor also
 * receives.
 */
package app.widget

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.talsano.widget.model.WidgetInfo
import com.talsano.widget.model.WidgetSize
import com.magicwidget.themepack.iconchanger.allfree.R

/**
 * item_preview 专用的 Provider，其余与 base 一致。
 */
class PreviewWidgetItemProvider(
    private val previewViewType: Int,
    private val previewSize: WidgetSize,
    private val previewSource: String
) : WidgetItemProvider<WidgetInfo>(previewViewType, R.layout.item_preview, previewSize, previewSource) {

    private val previewLayoutId = R.layout.item_preview

    override fun convert(helper: BaseViewHolder, data: WidgetInfo) {
        super.convert(helper, data)
    }

    /**
     * These getters return the same values the base class stores, so the source and size branches
     * in convert behave exactly as they do for the base provider.
     */
    override val itemViewType: Int get() = previewViewType
    override val layoutId: Int get() = previewLayoutId
    override val source: String get() = previewSource
    override val widgetSize: WidgetSize get() = previewSize
}
