/*
 * Supplies the activity's ViewModelStore, fetched on each invoke rather than captured at
 * construction.
 */
package activity

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class GemsCenterStore11 internal constructor(private val activity: ComponentActivity): Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
