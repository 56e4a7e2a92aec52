/*
 * Forwards a dialog cancel event to one of three static handlers chosen by an index. Index 0 goes
 * to the edit-name handler, 1 to the account handler, and any other value to the MineFragment
 * handler. No receiver object is held, so the three shared constants can be reused for any number
 * of dialogs.
 */
package com.talsano.shortcut.app.icons.activity;

import android.content.DialogInterface;

import com.talsano.shortcut.app.setting.AccountActivity;
import com.talsano.shortcut.app.setting.MineFragment;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    public static final DialogCancelListener EDIT_NAME = new DialogCancelListener(0);
    public static final DialogCancelListener ACCOUNT = new DialogCancelListener(1);
    public static final DialogCancelListener MINE = new DialogCancelListener(2);
    /**
     * Only 0 and 1 are matched exactly; every other value routes to MineFragment.
     */
    public final int index;

    public DialogCancelListener(int i) {
        this.index = i;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        switch (this.index) {
            case 0:
                CustomIconsActivity.onEditNameDialogCancel(dialogInterface);
                return;
            case 1:
                AccountActivity.onDialogDismissed(dialogInterface);
                return;
            default:
                MineFragment.onLogoutDialogDismissed(dialogInterface);
                return;
        }
    }
}
