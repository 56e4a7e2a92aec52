package w4

import com.google.android.gms.ads.AdRequest

/** Adjusts an AdMob request before it is built. */
interface AdLoaderConfig {
    fun configure(builder: AdRequest.Builder)
}
