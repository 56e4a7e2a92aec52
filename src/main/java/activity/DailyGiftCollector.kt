/*
 * Opens the activity's daily gift dialog for each positive value collected from a flow.
 */
package activity

import kotlinx.coroutines.flow.FlowCollector

class DailyGiftCollector(val activity: GemsCenterActivity) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        if (value > 0) activity.showDailyGiftDialog(value)
    }
}
