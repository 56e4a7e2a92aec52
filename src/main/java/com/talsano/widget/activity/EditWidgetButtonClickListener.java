/*
 * Forwards a view click to one of two static EditWidgetActivity handlers, chosen by the kind fixed
 * at construction.
 */
package com.talsano.widget.activity;

import android.view.View;

public final class EditWidgetButtonClickListener implements View.OnClickListener {
  public final int kind;
  public final EditWidgetActivity activity;

  public EditWidgetButtonClickListener(EditWidgetActivity activity, int kind) {
    this.kind = kind;
    this.activity = activity;
  }

  @Override
  public final void onClick(View view) {
    // Kind 0 goes to the text handler, and every other value, not only 1, goes to the subscribe
    // handler.
    switch (kind) {
      case 0:
        EditWidgetActivity.onTextClick(activity, view);
        break;
      default:
        EditWidgetActivity.onSubscribeClick(activity, view);
        break;
    }
  }
}
