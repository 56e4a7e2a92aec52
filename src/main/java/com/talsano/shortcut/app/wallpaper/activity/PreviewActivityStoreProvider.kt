/*
 * Returns the given activity's ViewModelStore each time it is invoked, as a function object.
 */
package com.talsano.shortcut.app.wallpaper.activity

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class PreviewActivityStoreProvider(
    private val activity: ComponentActivity,
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
