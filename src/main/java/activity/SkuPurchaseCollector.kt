/*
 * Starts a billing purchase tied to the activity for each SKU string collected from a flow.
 */
package activity

import com.xm.play.billing.Billing
import kotlinx.coroutines.flow.FlowCollector

class SkuPurchaseCollector(val activity: GemsCenterActivity) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        Billing.repository.buySku(activity, value)
    }
}
