/*
 * Launches long-lived collections of the two gem SKUs' purchased flags in the app scope, handing
 * each flag to its collector object.
 */
package unnamed

import com.talsano.shortcut.common.utils.AppDispatchers
import com.xm.play.billing.Billing
import sku.SkuList
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

object GemsPurchaseHelper {
    var firstSkuJob: Job? = null
    var secondSkuJob: Job? = null

    // Starts one collector per gem SKU, only once each
    fun collectGemsPurchased() {
        // Shown code never clears these jobs, so a collection that ends or is cancelled is not
        // restarted by later calls.
        if (firstSkuJob == null) {
            firstSkuJob = AppDispatchers.appScope.launch {
                Billing.repository.isSkuPurchased(SkuList.inapp[0]).collect(FirstSkuPurchasedCollector)
            }
        }
        if (secondSkuJob == null) {
            secondSkuJob = AppDispatchers.appScope.launch {
                Billing.repository.isSkuPurchased(SkuList.inapp[1]).collect(SecondSkuPurchasedCollector)
            }
        }
    }
}
