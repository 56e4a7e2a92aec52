/*
 * Sends adapter item clicks to one of three EditWidgetActivity handlers, chosen by a kind set once
 * in the constructor.
 */
package com.talsano.widget.activity;

import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;

public final class EditWidgetItemClickListener implements com.chad.library.adapter.base.listener.OnItemClickListener {
  public final int kind;
  public final EditWidgetActivity activity;

  public EditWidgetItemClickListener(EditWidgetActivity activity, int kind) {
    this.kind = kind;
    this.activity = activity;
  }

  @Override
  public final void onItemClick(BaseQuickAdapter adapter, View view, int i) {
    // Kind 0 is text location and 1 is the dialog gallery. Any other value, including a negative
    // one, falls to the frame handler.
    switch (kind) {
      case 0:
        EditWidgetActivity.onTextLocationSelected(activity, adapter, view, i);
        break;
      case 1:
        EditWidgetActivity.onDialogGalleryItemClick(activity, adapter, view, i);
        break;
      default:
        EditWidgetActivity.onFrameSelected(activity, adapter, view, i);
        break;
    }
  }
}
