/*
 * Yields the activity's ViewModelStore, reading the property at call time rather than at
 * construction.
 */
package com.talsano.widget.activity

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

internal class ActivityStoreProvider2(
    private val activity: ComponentActivity
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
