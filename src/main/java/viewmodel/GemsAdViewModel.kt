/*
 * Shows a native ad in a FrameLayout owned by a screen. loadAd stores the container and requests
 * the "detailNative" placement through AdManager. When an ad unit finishes loading, the listener
 * fetches the first ad for that unit, renders it through onNativeAdLoaded, and then calls
 * showInterstitialAd. Rendering passes one layout config for each of two networks to
 * renderNativeAd, then sizes the action button and may start a pulse animation. The ad, the
 * animator and the container reference are kept until onCleared, which releases all three.
 */
package viewmodel

import android.animation.Animator
import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.lifecycle.ViewModel
import com.talsano.shortcut.common.ad.AdManager
import com.talsano.shortcut.common.utils.AdUtils
import com.talsano.shortcut.common.utils.SystemUtils
import com.magicwidget.themepack.iconchanger.allfree.R
import adlistener.AdListener2
import ads.loader.NativeAd2
import ads.loader.NativeAdConfig

class GemsAdViewModel : ViewModel() {
    /**
     * destory sets this back to null, so the view is held only between loadAd and clearing.
     */
    @SuppressLint("StaticFieldLeak")
    private var flAd: FrameLayout? = null
    private var mADMNativeAD: NativeAd2<*>? = null
    private var mAnimator: Animator? = null

    private fun onNativeAdLoaded(admAD: NativeAd2<*>?) {
        // The previous ad is destroyed only when a different instance arrives, so handing over the
        // same ad again leaves it alive. A null argument still destroys the old ad and clears the
        // field.
        if (mADMNativeAD !== admAD) mADMNativeAD?.destroy()
        mADMNativeAD = admAD
        if (admAD == null) {
            return
        }
        // The label lets the code inside the button's apply block reach the container rather than
        // the button.
        flAd?.apply adContainer@{
            val conf1 = NativeAdConfig.NativeAdConfigBuilder(R.layout.ad_native_admob_go_top).apply {
                network = "admob"
                mediaViewId = R.id.media_view
                buttonId = R.id.ad_button
                iconId = R.id.ad_icon
                titleId = R.id.ad_title
                descId = R.id.ad_desc
            }.build()
            val conf2 = NativeAdConfig.NativeAdConfigBuilder(R.layout.ad_native_applovin_go_top).apply {
                network = "applovin"
                mediaViewId = R.id.media_view
                buttonId = R.id.ad_button
                iconId = R.id.ad_icon
                titleId = R.id.ad_title
                descId = R.id.ad_desc
            }.build()

            val adConfigs = arrayListOf<NativeAdConfig>().apply {
                add(conf1)
                add(conf2)
            }
            AdManager.initAndGetSdk()?.adSlotLoader?.renderNativeAd(
                context,
                admAD,
                this,
                adConfigs
            )
            this.findViewById<AppCompatButton>(R.id.ad_button).apply {
                text = "GO"
                val lps: ViewGroup.LayoutParams = layoutParams
                val nativeAd = mADMNativeAD
                // Ads that AdUtils reports as not Meta or Facebook get a full-width button and a
                // pulse, which runs on the flAdButton wrapper if it exists and on the button
                // otherwise. Other ads get a fixed width of 163 dp.
                if (nativeAd != null && AdUtils.isNotMetaOrFacebookAd(nativeAd)) {
                    lps.width = ViewGroup.LayoutParams.MATCH_PARENT

                    val flAdButton: FrameLayout? = this@adContainer.findViewById(R.id.flAdButton)
                    // The animator is stored so that cancelAnimator can stop it on the next loadAd
                    // or when the model is cleared.
                    mAnimator = AdUtils.createPulseAnimator(flAdButton ?: this)
                    mAnimator?.start()
                } else {
                    lps.width = SystemUtils.dpToPxFloat(163).toInt()
                }
                // Assigning the params back is what makes the changed width take effect.
                layoutParams = lps
            }
            visibility = View.VISIBLE
        }
    }

    private fun cancelAnimator() {
        mAnimator?.removeAllListeners()
        mAnimator?.cancel()
        mAnimator = null
    }

    private fun destory() {
        // Errors during teardown are ignored, and finally still drops both references.
        try {
            cancelAnimator()
            mADMNativeAD?.destroy()
            flAd?.removeAllViews()
        } catch (e: java.lang.Exception) {

        } finally {
            mADMNativeAD = null
            flAd = null
        }
    }

    fun loadAd(adContainer: FrameLayout?) {
        // Stops the pulse left by a previously shown ad before a new request starts.
        cancelAnimator()
        flAd = adContainer
        adContainer?.apply {
            AdManager.showInterstitialAdWithListener(
                this.context,
                "detailNative",
                object : AdListener2() {
                    override fun onAdLoaded(unitId: String) {
                        val nativeAdes =
                            AdManager.getFirstInterstitialAd(unitId)
                        // The ad is rendered only when one is available, but showInterstitialAd is
                        // called in either case.
                        if (nativeAdes != null) {
                            onNativeAdLoaded(nativeAdes)
                        }
                        AdManager.showInterstitialAd(
                            adContainer.context,
                            "detailNative"
                        )
                    }
                })
        }
    }

    override fun onCleared() {
        super.onCleared()
        destory()
    }
}
