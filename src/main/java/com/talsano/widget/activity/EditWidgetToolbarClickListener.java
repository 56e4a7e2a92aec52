/*
 * Routes clicks on the edit screen to a static EditWidgetActivity handler picked by kind.
 */
package com.talsano.widget.activity;

import android.view.View;

public final class EditWidgetToolbarClickListener implements View.OnClickListener {
  public final int kind;
  public final EditWidgetActivity activity;

  public EditWidgetToolbarClickListener(EditWidgetActivity activity, int kind) {
    this.kind = kind;
    this.activity = activity;
  }

  @Override
  public final void onClick(View view) {
    // Kind 0 is back and 1 is order, and any other kind opens the gallery's more action.
    switch (kind) {
      case 0:
        EditWidgetActivity.onBackClick(activity, view);
        break;
      case 1:
        EditWidgetActivity.onOrderClick(activity, view);
        break;
      default:
        EditWidgetActivity.onGalleryMoreClick(activity, view);
        break;
    }
  }
}
