/*
 * Routes a click to a static handler chosen by index, forwarding three stored objects and the
 * clicked view. Index 0 calls ChangeIconAdapter.onCheckboxClick with the adapter, icon data and
 * item binding. Any other index calls WallpaperFragment.onSetScreenLockClick with the fragment, a
 * context and a wallpaper.
 */
package com.talsano.shortcut.app.icons.adapter;

import android.content.Context;
import android.view.View;

import com.talsano.shortcut.app.wallpaper.fragment.WallpaperFragment;
import com.talsano.shortcut.app.wallpaper.model.Wallpaper;
import com.talsano.shortcut.databinding.ItemChangeIconBinding;

import iconmodel.IconData;

public final class AdapterClickListener implements View.OnClickListener {
    public final int index;
    public final Object target;
    public final Object secondTarget;
    public final Object thirdTarget;

    public AdapterClickListener(Object target, Object secondTarget, Object thirdTarget, int index) {
        this.index = index;
        this.target = target;
        this.secondTarget = secondTarget;
        this.thirdTarget = thirdTarget;
    }

    @Override
    public final void onClick(View view) {
        // Each stored object is cast to the type the chosen handler expects, so callers must
        // supply them in exactly that order or the click throws ClassCastException.
        switch (this.index) {
            case 0:
                ChangeIconAdapter.onCheckboxClick((ChangeIconAdapter) this.target, (IconData) this.secondTarget, (ItemChangeIconBinding) this.thirdTarget, view);
                return;
            default:
                WallpaperFragment.onSetScreenLockClick((WallpaperFragment) this.target, (Context) this.secondTarget, (Wallpaper) this.thirdTarget, view);
                return;
        }
    }
}
