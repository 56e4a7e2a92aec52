/*
 * Builds an optional product promotion from the remote config key "from_themepack_show" for users
 * who are not subscribed. The lazy productItem parses that JSON once. isProductHidden reads it,
 * then checks a saved preference flag, the subscription state and whether the product's package is
 * installed and enabled.
 */
package com.talsano.shortcut.app.themes.product

import android.content.pm.PackageManager
import android.text.TextUtils
import com.talsano.shortcut.common.config.RemoteConfigRepository
import com.talsano.shortcut.common.subscribe.isSubscribed
import com.talsano.shortcut.common.utils.PrefsUtils
import org.json.JSONObject

object ProductItemHelper {

    @JvmStatic
    val productItem: ProductItem? by lazy {
        if (!isSubscribed()) {
            try {
                val jsonStr = RemoteConfigRepository.getString("from_themepack_show", "")
                if (!TextUtils.isEmpty(jsonStr)) {
                    val json = JSONObject(jsonStr)
                    return@lazy ProductItem(
                        name =if (json.has("name")) json.getString("name") else "",
                        url =if (json.has("url")) json.getString("url") else "",
                        packageName =if (json.has("packageName")) json.getString("packageName") else "",
                        referrer =if (json.has("referrer")) json.getString("referrer") else ""
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            null
        } else null
    }

    @JvmStatic
    fun isProductHidden(pm: PackageManager?): Boolean {
        var productName: String? = null
        try {
            // Spaces become underscores to form the preference key, so "Theme Pack" gives
            // "Theme_Pack".
            productName = productItem?.name?.replace(" ", "_")
        } catch (e: Exception) {
            productName = productItem?.name
        }
        // Each of these gives false: no product, no PackageManager, a true flag saved under that
        // key, or an active subscription.
        if (productItem == null ||
            pm == null ||
            PrefsUtils.getBoolean(productName.orEmpty(), false) ||
            isSubscribed()
        ) {
            return false
        }
        // A package that is missing or cannot be queried counts as not enabled
        var enabled = false
        try {
            enabled = pm.getApplicationInfo(productItem?.packageName!!, 0).enabled
        } catch (e: Exception) {
        }
        return !enabled
    }

}
