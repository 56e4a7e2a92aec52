/*
 * Adapts a RewardedAdListener to AdListener2 by forwarding each overridden callback with the same
 * ad string; a null listener turns each call into a no-op.
 */
package adloader

import adlistener.AdListener2

class AdListenerAdapter(private val listener: RewardedAdListener?) : AdListener2() {
    override fun onAdClicked(ad: String) {
        listener?.onAdClicked(ad)
    }

    override fun onAdClosed(ad: String) {
        listener?.onAdClosed(ad)
    }

    override fun onAdFailed(ad: String) {
        listener?.onAdFailed(ad)
    }

    override fun onAdLoaded(ad: String) {
        listener?.onAdLoaded(ad)
    }

    override fun onAdShown(ad: String) {
        listener?.onAdShown(ad)
    }
}
