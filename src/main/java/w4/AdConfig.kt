package w4

import com.google.android.gms.ads.AdRequest

/** Adjusts each AdMob request before it is built (test devices). */
interface AdConfig {
    fun configure(builder: AdRequest.Builder)
}
