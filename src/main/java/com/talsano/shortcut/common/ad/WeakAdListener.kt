/*
 * Wraps an AdListener2 in a weak reference and forwards each of its five callbacks while the
 * wrapped listener is still reachable.
 */
package com.talsano.shortcut.common.ad

import adlistener.AdListener2
import java.lang.ref.WeakReference

// Forwards ad callbacks without keeping the wrapped listener alive.
class WeakAdListener(adListener: AdListener2) : AdListener2() {
  private val listenerRef = WeakReference(adListener)

  /**
   * After collection, get() returns null and each callback becomes a no-op.
   */
  override fun onAdClicked(unitId: String) = listenerRef.get()?.onAdClicked(unitId) ?: Unit

  override fun onAdLoaded(slotId: String) = listenerRef.get()?.onAdLoaded(slotId) ?: Unit

  override fun onAdFailed(slotId: String) = listenerRef.get()?.onAdFailed(slotId) ?: Unit

  override fun onAdClosed(slotId: String) = listenerRef.get()?.onAdClosed(slotId) ?: Unit

  override fun onAdShown(unitId: String) = listenerRef.get()?.onAdShown(unitId) ?: Unit
}
