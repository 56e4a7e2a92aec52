/*
 * Mirrors FirstSkuPurchasedCollector for SkuList.inapp[1]. On a true emission it credits that
 * SKU's gem amount times the purchase quantity and reports the price; false emissions do nothing.
 */
package unnamed

import android.os.Bundle
import analytics.FacebookLoggerHolder
import com.xm.play.billing.Billing
import sku.SkuList
import java.math.BigDecimal
import java.util.Currency
import kotlinx.coroutines.flow.FlowCollector
import repository.GemsRepository
import attribution.SingularTracker
import viewmodel.GemsPurchaseViewModel

object SecondSkuPurchasedCollector : FlowCollector<Boolean> {
    override suspend fun emit(it: Boolean) {
        if (it) {
            val skuDetails = Billing.repository.getSkuDetailsForValue(SkuList.inapp[1])
            val purchase = Billing.repository.getResultPurchase(SkuList.inapp[1])
            if (purchase != null) {
                GemsRepository.getInstance().addGems(GemsPurchaseViewModel.getGemsAmount(1) * purchase.quantity)
            }
            // Price logging needs both details and purchase, whereas the gems above need only the
            // purchase.
            if (skuDetails != null && purchase != null) {
                try {
                    // priceAmountMicros / 1e6 converts micros to currency units, for example
                    // 1,990,000 to 1.99. A failure in revenue tracking is dropped so the Facebook
                    // purchase log is still sent.
                    SingularTracker.trackRevenue(skuDetails.priceCurrencyCode, skuDetails.priceAmountMicros / 1000.0 / 1000.0, purchase)
                } catch (_: Exception) {
                }
                FacebookLoggerHolder.logger.logPurchase(BigDecimal(skuDetails.priceAmountMicros / 1000.0 / 1000.0), Currency.getInstance(skuDetails.priceCurrencyCode), Bundle().apply {
                    putDouble("iap_price", (skuDetails.priceAmountMicros / 1000.0 / 1000.0))
                })
            }
        }
    }
}
