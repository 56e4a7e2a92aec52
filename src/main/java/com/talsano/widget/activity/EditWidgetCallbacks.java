/*
 * One object serves as three library callbacks for an EditWidgetActivity. Each event and its
 * arguments pass unchanged to a static handler on that activity: load-more goes to the gallery
 * loader, a picked option to the order handler, and an item click to the font colour handler.
 */
package com.talsano.widget.activity;

import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;

public final class EditWidgetCallbacks implements com.github.gzuliyujiang.wheelpicker.contract.OnOptionPickedListener, com.chad.library.adapter.base.listener.OnItemClickListener, com.chad.library.adapter.base.listener.OnLoadMoreListener {
    public final EditWidgetActivity activity;

    public EditWidgetCallbacks(EditWidgetActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onLoadMore() {
        EditWidgetActivity.onLoadMoreGallery(activity);
    }

    @Override
    public final void onOptionPicked(int i, Object obj) {
        EditWidgetActivity.onOrderPicked(activity, i, obj);
    }

    @Override
    public final void onItemClick(BaseQuickAdapter adapter, View view, int i) {
        EditWidgetActivity.onFontColorSelected(activity, adapter, view, i);
    }
}
