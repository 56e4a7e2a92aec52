/*
 * Forwards a dialog show event to a static handler picked by index, passing two stored objects and
 * the dialog through. Index 0 sends the edit-name binding and a CustomIconsActivity, and any other
 * index sends a WallpaperLibraryActivity and a FrameLayout.
 */
package com.talsano.shortcut.app.icons.activity;

import android.content.DialogInterface;
import android.widget.FrameLayout;

import com.talsano.shortcut.app.wallpaper.activity.WallpaperLibraryActivity;
import com.talsano.shortcut.databinding.DialogCustomIconEditNameBinding;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final int index;
    public final Object target;
    /**
     * Argument order differs by index: for 0 the binding comes first and the activity second,
     * while for others the activity comes first and the layout second.
     */
    public final Object secondTarget;

    public DialogShowListener(Object target, Object secondTarget, int index) {
        this.index = index;
        this.target = target;
        this.secondTarget = secondTarget;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        switch (this.index) {
            case 0:
                CustomIconsActivity.onEditNameShow((DialogCustomIconEditNameBinding) this.target, (CustomIconsActivity) this.secondTarget, dialogInterface);
                return;
            default:
                WallpaperLibraryActivity.onBottomSheetShow((WallpaperLibraryActivity) this.target, (FrameLayout) this.secondTarget, dialogInterface);
                return;
        }
    }
}
