package adevents

import android.os.Bundle

/** Sink of every ad event (request, loaded, failed, shown, clicked, closed, reward, ad_revenue). */
interface AdEventListener {
    fun onAdEvent(adId: String, event: String, params: Bundle?)
}
