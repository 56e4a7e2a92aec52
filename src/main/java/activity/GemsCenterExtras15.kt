/*
 * Supplies CreationExtras for a ViewModel lookup: the given producer's extras when one is set,
 * otherwise the activity's default extras.
 */
package activity

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class GemsCenterExtras15 internal constructor(
    private val extrasProducer: (() -> CreationExtras)?,
    private val activity: ComponentActivity,
) : Function0<CreationExtras> {
    override fun invoke(): CreationExtras = 
        extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
}
