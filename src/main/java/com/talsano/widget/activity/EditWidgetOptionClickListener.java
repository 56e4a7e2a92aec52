/*
 * Dispatches view clicks from several controls of the edit screen to static EditWidgetActivity
 * handlers, so one class can back four different buttons.
 */
package com.talsano.widget.activity;

import android.view.View;

public final class EditWidgetOptionClickListener implements View.OnClickListener {
    public final int kind;
    public final EditWidgetActivity activity;

    public EditWidgetOptionClickListener(EditWidgetActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Kinds 0 to 2 map to text location, text dialog cancel and time, and any other value goes
        // to the coins unlock handler.
        switch (kind) {
            case 0:
                EditWidgetActivity.onTextLocationClick(activity, view);
                break;
            case 1:
                EditWidgetActivity.onTextDialogCancelClick(activity, view);
                break;
            case 2:
                EditWidgetActivity.onTimeClick(activity, view);
                break;
            default:
                EditWidgetActivity.onCoinsUnlockClick(activity, view);
                break;
        }
    }
}
