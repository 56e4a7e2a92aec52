/*
 * Supplies the activity's ViewModelStore on each invocation, fetched from the activity at call
 * time.
 */
package com.talsano.shortcut.app.wallpaper.activity

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreB(
    val activity: ComponentActivity
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
