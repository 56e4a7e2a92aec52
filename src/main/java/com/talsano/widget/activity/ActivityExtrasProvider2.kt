/*
 * Supplies ViewModel creation extras for an activity, preferring a producer passed in by the
 * caller.
 */
package com.talsano.widget.activity

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

internal class ActivityExtrasProvider2(
    private val extrasProducer: (() -> CreationExtras)?,
    private val activity: ComponentActivity
) : () -> CreationExtras {
    /**
     * A null producer falls back to the activity's default extras.
     */
    override fun invoke(): CreationExtras
            = extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
}
