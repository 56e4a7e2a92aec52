/*
 * Supplies the activity's default ViewModelProvider.Factory, reading it on each invoke rather than
 * at construction.
 */
package activity

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class GemsCenterFactory7 internal constructor(private val activity: ComponentActivity): Function0<ViewModelProvider.Factory> {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
