/*
 * Routes a click to a static handler by index, forwarding three stored objects and the view. Index
 * 0 calls ChangeIconAdapter.onIconEditClick with the icon data, the adapter and a view holder. Any
 * other index calls WallpaperFragment.onSetAllClick with the fragment, a context and a wallpaper.
 */
package com.talsano.shortcut.app.icons.adapter;

import android.content.Context;
import android.view.View;

import com.talsano.shortcut.app.wallpaper.fragment.WallpaperFragment;
import com.talsano.shortcut.app.wallpaper.model.Wallpaper;
import com.talsano.shortcut.common.base.BaseBindViewHolder;

import iconmodel.IconData;

public final class ChangeIconClickListener implements View.OnClickListener {
    public final int index;
    public final Object target;
    public final Object secondTarget;
    public final Object thirdTarget;

    public ChangeIconClickListener(Object target, Object secondTarget, Object thirdTarget, int index) {
        this.index = index;
        this.target = target;
        this.secondTarget = secondTarget;
        this.thirdTarget = thirdTarget;
    }

    @Override
    public final void onClick(View view) {
        switch (this.index) {
            case 0:
                // Unlike AdapterClickListener, index 0 here expects the icon data first and the
                // adapter second, so the constructor order differs between these two listeners.
                ChangeIconAdapter.onIconEditClick((IconData) this.target, (ChangeIconAdapter) this.secondTarget, (BaseBindViewHolder) this.thirdTarget, view);
                return;
            default:
                WallpaperFragment.onSetAllClick((WallpaperFragment) this.target, (Context) this.secondTarget, (Wallpaper) this.thirdTarget, view);
                return;
        }
    }
}
