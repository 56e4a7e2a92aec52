/*
 * Handles each emission of the first gem SKU's purchased flag. On true it credits gems for the
 * stored purchase and reports its price to revenue and Facebook logging; false is ignored.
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

object FirstSkuPurchasedCollector : FlowCollector<Boolean> {
    override suspend fun emit(it: Boolean) {
        if (it) {
            val skuDetails = Billing.repository.getSkuDetailsForValue(SkuList.inapp[0])
            val purchase = Billing.repository.getResultPurchase(SkuList.inapp[0])
            if (purchase != null) {
                // Gems are credited whenever a purchase exists, even without SKU details; for
                // example, getGemsAmount(0) of 100 and a quantity of 2 adds 200.
                GemsRepository.getInstance().addGems(GemsPurchaseViewModel.getGemsAmount(0) * purchase.quantity)
            }
            if (skuDetails != null && purchase != null) {
                try {
                    // Micros become currency units here: 4,990,000 becomes 4.99. Tracking errors
                    // are swallowed so Facebook logging still runs.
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
