/*
 * One click listener shared by UnlockDialogFragment and WidgetsFragment. Each constructor fixes
 * kind to 0 or 1 and stores the fragment and a flag, and onClick hands both to that fragment
 * class's static handler.
 */
package com.talsano.widget.dialog;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.talsano.widget.fragment.WidgetsFragment;

public final class UnlockDialogClickListener implements View.OnClickListener {
    public final int kind;
    public final boolean flag;
    public final Fragment fragment;

    public UnlockDialogClickListener(boolean flag, UnlockDialogFragment fragment) {
        this.kind = 0;
        this.flag = flag;
        this.fragment = fragment;
    }

    public UnlockDialogClickListener(WidgetsFragment fragment, boolean flag) {
        this.kind = 1;
        this.fragment = fragment;
        this.flag = flag;
    }

    @Override
    public final void onClick(View view) {
        // Only the constructors set kind, so 0 always comes with an UnlockDialogFragment and the
        // cast matches.
        switch (kind) {
            case 0:
                UnlockDialogFragment.onUnlockClick(flag, (UnlockDialogFragment) fragment, view);
                break;
            default:
                WidgetsFragment.onEditEntryClick((WidgetsFragment) fragment, flag, view);
                break;
        }
    }
}
