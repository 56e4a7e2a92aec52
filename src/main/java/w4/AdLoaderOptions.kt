package w4

import com.google.android.gms.ads.AdRequest

/** Adjusts each AdMob request before it is built (network extras). */
interface AdLoaderOptions {
    fun configure(builder: AdRequest.Builder)
}
