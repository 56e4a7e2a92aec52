/*
 * Routes adapter item clicks and wheel-picker option picks to static EditWidgetActivity handlers,
 * passing the adapter, view and position through untouched.
 */
package com.talsano.widget.activity;

import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;

public final class EditWidgetItemActionListener implements com.chad.library.adapter.base.listener.OnItemClickListener, com.github.gzuliyujiang.wheelpicker.contract.OnOptionPickedListener {
  public final int kind;
  public final EditWidgetActivity activity;

  public EditWidgetItemActionListener(EditWidgetActivity activity, int kind) {
    this.kind = kind;
    this.activity = activity;
  }

  @Override
  public final void onItemClick(BaseQuickAdapter adapter, View view, int i) {
    // Kind 0 means the bottom gallery, and any other kind is treated as the photo list.
    switch (kind) {
      case 0:
        EditWidgetActivity.onBottomGalleryItemClick(activity, adapter, view, i);
        break;
      default:
        EditWidgetActivity.onPhotoItemClick(activity, adapter, view, i);
        break;
    }
  }

  @Override
  public final void onOptionPicked(int i, Object obj) {
      // Picks ignore kind, so every instance sends them to the time interval handler.
      EditWidgetActivity.onTimeIntervalPicked(activity, i, obj);
  }
}
