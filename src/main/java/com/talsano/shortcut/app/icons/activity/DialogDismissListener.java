/*
 * Forwards a dialog dismiss event to a static handler chosen by index. Index 0 goes to the custom
 * icons edit-name handler, and every other value goes to the EditWidgetActivity permission
 * handler.
 */
package com.talsano.shortcut.app.icons.activity;

import android.content.DialogInterface;

import com.talsano.shortcut.common.widget.KeyboardAdjuster;
import com.talsano.widget.activity.EditWidgetActivity;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final int index;
    /**
     * Cast per index to KeyboardAdjuster or EditWidgetActivity, so a wrong pairing fails with
     * ClassCastException on dismiss.
     */
    public final Object target;

    public DialogDismissListener(Object target, int index) {
        this.index = index;
        this.target = target;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        switch (this.index) {
            case 0:
                CustomIconsActivity.onEditNameDialogDismiss((KeyboardAdjuster) this.target, dialogInterface);
                return;
            default:
                EditWidgetActivity.onPermissionDialogDismiss((EditWidgetActivity) this.target, dialogInterface);
                return;
        }
    }
}
