package provider

import ad.slot.AdSdk
import ad.slot.SlotCache
import android.content.Context

/** The mediation's view of its slots and adapters for the app's context. */
class AdProviderImpl(val slotCache: SlotCache, val sdk: AdSdk, val context: Context)
