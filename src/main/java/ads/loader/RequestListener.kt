/*
 * Listens to one unit's adapter request. Loaded and failed both only mark that unit done in the
 * UnitLoader. Shown, closed and clicked are forwarded to the sink, with shown and closed
 * exchanged, and only while the UnitLoader is still active.
 */
package ads.loader

import adlistener.AdListener2

internal class RequestListener(private val mRequest: UnitLoader,
                               private val mListener: AdEventSink?
) : AdListener2() {

    override fun onAdLoaded(unitId: String) {
        mRequest.onUnitDone(unitId)
    }

    override fun onAdFailed(unitId: String) {
        mRequest.onUnitDone(unitId)
    }

    override fun onAdShown(unitId: String) {
        if (mRequest.active) {
            mListener?.onAdClosed(unitId)
        }
    }

    override fun onAdClosed(unitId: String) {
        if (mRequest.active) {
            mListener?.onAdShown(unitId)
        }
    }

    override fun onAdClicked(unitId: String) {
        if (mRequest.active) {
            mListener?.onAdClicked(unitId)
        }
    }
}
