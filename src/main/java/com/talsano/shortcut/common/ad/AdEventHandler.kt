/*
 * Logs ad events to analytics and reports ad revenue to Singular. Each event is first logged under
 * a name cut from the ad id. An "ad_revenue" event is also sent when its params carry platform,
 * currency and revenue. The Singular data gets optional type, network and unit id fields. It is
 * tracked only when the tracker is initialized and every required key has a non-empty value.
 */
package com.talsano.shortcut.common.ad

import adevents.AdEventListener
import android.os.Bundle
import android.text.TextUtils
import com.singular.sdk.internal.Utils
import org.json.JSONException
import com.singular.sdk.SingularAdData
import attribution.SingularTracker
import analytics.EventTracker
import ad.slot.SubscriptionAware

internal class AdEventHandler : AdEventListener, SubscriptionAware {

    override fun isSubscribed() = com.talsano.shortcut.common.subscribe.isSubscribed()

    override fun onAdEvent(adId: String, event: String, params: Bundle?) {
        // An empty id gives no name, so nothing is logged to EventTracker.
        val eventName = if (TextUtils.isEmpty(adId)) null else adId.let {
            val slash = it.indexOf("/")
            val underLine = it.indexOf("_")
            // The name starts after whichever separator comes later. For "ab/cd_ef", slash 2 is
            // less than underscore 5, so the name is "ef". With neither separator both indexes are
            // -1, so the whole id is kept.
            adId.substring((if (slash < underLine) underLine else slash) + 1)
        }
        if (eventName != null) {
            if (params == null) {
                EventTracker.logEvent(eventName, event)
            } else {
                EventTracker.logEvent(eventName, event, params)
            }
        }
        if ("ad_revenue" == event && params != null
            && params.containsKey("AD_PLATFORM")
            && params.containsKey("CURRENCY_CODE")
            && params.containsKey("REVENUE")
        ) {
            val data = SingularAdData(
                params.getString("AD_PLATFORM"),
                params.getString("CURRENCY_CODE"),
                params.getDouble("REVENUE")
            )
            if (params.containsKey("AD_TYPE")) {
                data.withAdType(params.getString("AD_TYPE"))
            }
            if (params.containsKey("NETWORK_NAME")) {
                data.withNetworkName(params.getString("NETWORK_NAME"))
            }
            if (params.containsKey("UNIT_ID")) {
                data.withAdUnitId(params.getString("UNIT_ID"))
            }
            try {
                if (SingularTracker.isInitialized()) {
                    // Every required key must be present with a non-empty value
                    var valid = true
                    for (key in data.requiredKeys) {
                        try {
                            // A JSONException from reading a key counts the same as a missing or
                            // empty value.
                            if (data.has(key) && !Utils.isEmptyOrNull(data.get(key).toString())) continue
                        } catch (e: JSONException) {
                        }
                        valid = false
                        break
                    }
                    // Returning here skips the revenue report without logging anything.
                    if (!valid) return
                    SingularTracker.track("__ADMON_USER_LEVEL_REVENUE__", data)
                }
            } catch (e: RuntimeException) {
                // Runtime failures during validation or tracking are reported rather than thrown
                // to the caller.
                SingularTracker.reportException(e)
            }
        }
    }
}
