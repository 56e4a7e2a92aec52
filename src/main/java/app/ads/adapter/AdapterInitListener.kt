package app.ads.adapter

import android.content.Context

/** Told when an adapter's network SDK has started (and, for MAX, the country it reports). */
interface AdapterInitListener {
    fun onInitialized(context: Context?, config: AdapterConfig?)

    fun onCountryCode(countryCode: String) {}
}
