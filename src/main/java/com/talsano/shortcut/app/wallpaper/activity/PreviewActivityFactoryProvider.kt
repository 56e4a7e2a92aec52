/*
 * Supplies the given activity's default ViewModel factory each time it is invoked, as a function
 * object.
 */
package com.talsano.shortcut.app.wallpaper.activity

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class PreviewActivityFactoryProvider(
    private val activity: ComponentActivity,
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
