/*
 * Supplies CreationExtras for creating a ViewModel, using the given producer's result when it is
 * set and otherwise the activity's default extras.
 */
package com.talsano.shortcut.app.wallpaper.activity

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class ViewModelExtrasA(
    val extrasProducer: ( () -> CreationExtras)?,
    val activity: ComponentActivity
) : () -> CreationExtras {
    override fun invoke(): CreationExtras {
        return extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
    }
}
