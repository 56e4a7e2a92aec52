package com.talsano.widget.activity;

import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;

/**
 * Each method only forwards to a static handler on the held activity. The actual behaviour lives
 * in EditWidgetActivity.
 */
public final class EditWidgetCallbacks implements a3.a_2, b1.d_2, b1.f_2 {
    public final EditWidgetActivity activity;

    public EditWidgetCallbacks(EditWidgetActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void a() {
        EditWidgetActivity.onLoadMoreGallery(activity);
    }

    @Override
    public final void b(int i, Object obj) {
        EditWidgetActivity.onOrderPicked(activity, i, obj);
    }

    @Override
    public final void c(BaseQuickAdapter adapter, View view, int i) {
        EditWidgetActivity.onFontColorSelected(activity, adapter, view, i);
    }
}
