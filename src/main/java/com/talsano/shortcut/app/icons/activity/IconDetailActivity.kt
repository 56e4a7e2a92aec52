/*
 * Hosts a ChangeIconFragment for one IconBean passed in the intent, plus a small banner ad and ad
 * calls on entry and exit. initView wires the back button, then initFragment reads the icon and
 * attaches the fragment, then preloadAd runs. Banner teardown goes through removeAdBanner, which
 * is reached on ad failure or close, on a premium subscription and in onDestroy. Leaving via back
 * hands an interstitial to the main activity through InterstitialListener, which may finish this
 * screen again once the ad closes.
 */
package com.talsano.shortcut.app.icons.activity

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.talsano.shortcut.app.icons.fragment.ChangeIconFragment
import com.talsano.shortcut.app.icons.model.IconBean
import com.talsano.shortcut.common.ad.AdManager
import com.talsano.shortcut.common.subscribe.isSubscribed
import com.talsano.shortcut.common.utils.ActivityStack
import com.talsano.shortcut.databinding.ActivityIconDetailBinding
import com.magicwidget.themepack.iconchanger.allfree.R
import com.synovik.mediation.banner.AdmBannerSize
import dagger.hilt.android.AndroidEntryPoint
import app.banner.AdBanner
import adlistener.AdListener2
import analytics.EventTracker

@AndroidEntryPoint
class IconDetailActivity : Hilt_IconDetailActivity<ActivityIconDetailBinding>() {
    /**
     * Kept so onDestroy can remove the fragment; after recreation it is recovered from the
     * fragment manager instead of being created anew.
     */
    private var mChangeIconFragment: ChangeIconFragment? = null
    /**
     * Set when a banner loads, so removeAdBanner can destroy it.
     */
    private var adBanner: AdBanner<*>? = null

    /**
     * Copied from the icon in initFragment; when true, preloadAd also shows a reward ad.
     */
    var isVip = false

    companion object {
        const val ICON = "icon"

        @JvmStatic
        fun onBackClick(activity: IconDetailActivity, v: View) {
            activity.onBackPressed()
        }
    }

    override fun getViewBinding() = ActivityIconDetailBinding.inflate(layoutInflater)

    override fun getSource(): String = "icon_detail"

    override fun initView(savedInstanceState: Bundle?) {
        binding.includeTitle.flBack.setOnClickListener { onBackClick(this, it) }
        binding.includeTitle.tvTitle.text = getString(R.string.install)
        // Order matters here: initFragment sets isVip, and preloadAd reads it.
        initFragment(savedInstanceState)
        preloadAd()
    }

    private fun initFragment(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            // The fragment manager restores added fragments on recreation. The lookup uses the
            // class-name tag that showFragment adds the fragment with, so the old instance is
            // reused instead of a second one being added.
            mChangeIconFragment = supportFragmentManager
                .findFragmentByTag(ChangeIconFragment::class.java.name) as ChangeIconFragment?
        }
        val intent = intent
        if (intent != null) {
            val icon = intent.getParcelableExtra<IconBean>(ICON)
            // Without an icon there is nothing to show, so the screen closes and isVip stays
            // false.
            if (icon == null) {
                finish()
                return
            }
            isVip = icon.isVip
            if (mChangeIconFragment == null) {
                val fragment = ChangeIconFragment()
                val bundle = Bundle()
                bundle.putParcelable(ChangeIconFragment.ICON, icon)
                fragment.arguments = bundle
                mChangeIconFragment = fragment
            }
            mChangeIconFragment?.let { showFragment(it) }
        }
    }

    /**
     * Preloads ads and loads the banner.
     */
    private fun preloadAd() {
        if (isVip) {
            AdManager.showRewardAd(this)
        }
        AdManager.showSplashAd(this)
        loadAdBanner()
    }

    private fun loadAdBanner() {
        // Subscribers get no banner; the banner views are hidden at once.
        if (isSubscribed()) {
            removeAdBanner()
        } else {
            AdManager.loadBannerAd(
                this,
                AdmBannerSize.small, object : AdListener2() {
                    override fun onAdFailed(unitId: String) {
                        removeAdBanner()
                    }

                    override fun onAdLoaded(unitId: String) {
                        // Stored before the destroyed check so that removeAdBanner can destroy
                        // this ad if the callback arrives after the activity is gone.
                        adBanner = AdManager.getFirstAdForSlot(unitId)
                        if (isDestroyed) {
                            removeAdBanner()
                            return
                        }
                        adBanner?.let {
                            AdManager.showNativeAd(this@IconDetailActivity, it, binding.adBanner)
                        }
                    }

                    override fun onAdClosed(unitId: String) {
                        removeAdBanner()
                    }
                },
            )
        }
    }

    override fun onBackPressed() {
        EventTracker.logEvent("get_icon", "back")
        // The interstitial is requested on the main activity because this one finishes on the next
        // line.
        loadInterstitialAd()
        finish()
    }


    private fun loadInterstitialAd() {
        // If there is no main activity in the stack, no interstitial is requested.
        val activity = ActivityStack.findMainActivity() ?: return

        AdManager.showSplashAdWithListener(
            activity,
            InterstitialListener(
                activity = activity,
                iconDetail = this,
            ),
        )
    }


    private fun showFragment(fragment: Fragment) {
        try {
            val ft = supportFragmentManager.beginTransaction()
            if (fragment.isAdded) {
                ft.show(fragment)
            } else {
                ft.add(R.id.fragmentContainer, fragment, fragment.javaClass.name)
                    .show(fragment)
            }
            // Allowing state loss and then executing pending transactions attaches the fragment at
            // once, even if state was already saved. Any exception is swallowed, and the container
            // stays empty.
            ft.commitAllowingStateLoss()
            supportFragmentManager.executePendingTransactions()
        } catch (_: Exception) {
        }
    }
    
    private fun removeAdBanner() {
        try {
            adBanner?.destroy()
        } catch (_: Exception) {

        }
        // All three banner views are hidden together, whether or not an ad was ever loaded.
        binding.adBanner.visibility = View.GONE
        binding.bottomBg.visibility = View.GONE
        binding.tvAdLoading.visibility = View.GONE
    }
    
    override fun onDestroy() {
        removeAdBanner()
        try {
            // The fragment is removed before super.onDestroy, and state loss is allowed because
            // state may already have been saved by this point.
            val ft = supportFragmentManager.beginTransaction()
            mChangeIconFragment?.let {
                ft.remove(it)
                ft.commitAllowingStateLoss()
                supportFragmentManager.executePendingTransactions()
            }
        } catch (_: Exception) {
        }
        try {
            mChangeIconFragment = null
            binding.fragmentContainer.removeAllViews()
        } catch (_: Exception) {
        }
        super.onDestroy()
    }

    override fun subscribeStateChange(isPremium: Boolean) {
        // Only a change to premium has an effect here; losing premium does not reload the banner.
        if (isPremium) {
            removeAdBanner()
        }
    }
}
