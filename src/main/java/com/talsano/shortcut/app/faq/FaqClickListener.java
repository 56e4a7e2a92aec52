/*
 * Routes a click to one of nine static handlers across several screens, picking the handler by the
 * index fixed at construction. The stored target is cast to that handler's owning class and passed
 * in with the clicked view. The caller must therefore pair each index with a matching instance,
 * because a mismatch surfaces only as a ClassCastException when the click happens.
 */
package com.talsano.shortcut.app.faq;

import android.view.View;

import com.talsano.shortcut.app.icons.activity.IconDetailActivity;
import com.talsano.shortcut.app.icons.fragment.ChangeIconFragment;
import com.talsano.shortcut.app.icons.fragment.IconsFragment;
import com.talsano.shortcut.app.icons.fragment.RateDialogFragment;
import com.talsano.shortcut.app.setting.AccountActivity;
import com.talsano.shortcut.app.setting.MineFragment;
import com.talsano.shortcut.app.wallpaper.fragment.WallpaperFragment;
import com.talsano.shortcut.common.activity.AddSuccessActivity;

public final class FaqClickListener implements View.OnClickListener {
    /**
     * Chooses the handler: 0 through 7 have their own cases, and any other value, including
     * negatives, falls to the AddSuccessActivity handler.
     */
    public final int index;
    /**
     * Receiver passed as the handler's first argument; its runtime type must match the class for
     * the chosen index.
     */
    public final Object target;

    public FaqClickListener(Object target, int index) {
        this.index = index;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (this.index) {
            case 0:
                FaqActivity.onBackClick((FaqActivity) this.target, view);
                return;
            case 1:
                IconDetailActivity.onBackClick((IconDetailActivity) this.target, view);
                return;
            case 2:
                ChangeIconFragment.onSelectSwitchClick((ChangeIconFragment) this.target, view);
                return;
            case 3:
                IconsFragment.openCustomIconsFromButton((IconsFragment) this.target, view);
                return;
            case 4:
                RateDialogFragment.onRateClick((RateDialogFragment) this.target, view);
                return;
            case 5:
                AccountActivity.onBackClicked((AccountActivity) this.target, view);
                return;
            case 6:
                MineFragment.onLoginClick((MineFragment) this.target, view);
                return;
            case 7:
                WallpaperFragment.onGemsUnlockClick((WallpaperFragment) this.target, view);
                return;
            default:
                AddSuccessActivity.onOkClick((AddSuccessActivity) this.target, view);
                return;
        }
    }
}
