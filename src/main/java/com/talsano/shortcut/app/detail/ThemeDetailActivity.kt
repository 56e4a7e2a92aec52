/*
 * Hosts three pages for one theme in a ViewPager: wallpapers, icons and widgets, in that order.
 * The page index is what isSelect* reads, what tab analytics reports, and where activity results
 * go. initView builds or reuses the fragments from the Theme passed to launch, then attaches the
 * pager and tabs, then loads a banner ad unless the user is subscribed. A widget-added flow opens
 * the success screen for the dialog's widget. onDestroy removes the banner and the fragments
 * before the base class tears down.
 */
package com.talsano.shortcut.app.detail

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.talsano.shortcut.app.icons.fragment.ChangeIconFragment
import com.talsano.shortcut.app.themes.model.Theme
import com.talsano.shortcut.app.wallpaper.fragment.WallpaperFragment
import com.talsano.shortcut.common.activity.AddSuccessActivity
import com.talsano.shortcut.common.ad.AdManager
import com.talsano.shortcut.common.base.BaseActivity
import com.talsano.shortcut.common.subscribe.isSubscribed
import com.talsano.shortcut.common.utils.TabHelper
import com.talsano.shortcut.common.widget.ViewPagerAdapter
import com.talsano.shortcut.databinding.ActivityThemeDetailBinding
import com.talsano.widget.dialog.WidgetDetailDialog
import com.talsano.widget.fragment.ThemeDetailWidgetFragment
import com.talsano.widget.receiver.WidgetReceiver
import com.magicwidget.themepack.iconchanger.allfree.R
import com.synovik.mediation.banner.AdmBannerSize
import dagger.hilt.android.AndroidEntryPoint
import adlistener.AdListener2
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import app.banner.AdBanner
import analytics.EventTracker

/**
 * The generated Hilt_ base class is parameterised with the binding type, and the getViewBinding
 * override supplies that binding.
 */
@AndroidEntryPoint
class ThemeDetailActivity : Hilt_ThemeDetailActivity<ActivityThemeDetailBinding>() {

    private var mWallpaperFragment: WallpaperFragment? = null
    private var mChangeIconFragment: ChangeIconFragment? = null
    private var mWidgetFragment: ThemeDetailWidgetFragment? = null
    /**
     * Pager pages in index order. The list is filled only by initFragment and cleared in
     * removeFragment.
     */
    private val fragments = mutableListOf<Fragment>()

    /**
     * Set when a banner loads. It is destroyed in removeAdBanner, but the field itself is not
     * reset.
     */
    private var adBanner: AdBanner<*>? = null

    /**
     * The page indices follow the order initFragment adds fragments: 0 for wallpaper, 1 for icons,
     * 2 for widgets.
     */
    val isSelectIcons: Boolean
        get() = binding.viewPager.currentItem == 1

    val isSelectWallpaper: Boolean
        get() = binding.viewPager.currentItem == 0

    val isSelectWidgets: Boolean
        get() = binding.viewPager.currentItem == 2

    /**
     * Must be assigned before widgetAddedFlow emits, because the observer in initObserves reads
     * it. No code shown here assigns it.
     */
    lateinit var widgetDetailDialog: WidgetDetailDialog

    companion object {
        private const val THEME = "theme"

        /**
         * The Theme travels as a Parcelable extra under THEME, and initFragment reads it back.
         */
        fun launch(context: Activity, theme: Theme) {
            val intent = Intent(context, ThemeDetailActivity::class.java)
            intent.putExtra(THEME, theme)
            context.startActivity(intent)
        }
    }

    override fun getViewBinding() = ActivityThemeDetailBinding.inflate(layoutInflater)

    override fun getSource(): String = "theme_detail"

    override fun initView(savedInstanceState: Bundle?) {
        binding.includeTitle.flBack.setOnClickListener { finish() }
        binding.includeTitle.tvTitle.text = getString(R.string.install)

        // initFragment must run before setViewPager, because the adapter receives the fragments
        // list it fills.
        initFragment(savedInstanceState)
        setViewPager()
        loadAdBanner()
    }

    /**
     * VipActivity.start starts the paywall for this activity's result, so request 111 of a tab's
     * "subscribe" button lands here; it is handed to the tab on screen, which asked for it.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // getOrNull returns null instead of throwing when the list is shorter, for example after
        // removeFragment or when no theme extra was found.
        fragments.getOrNull(binding.viewPager.currentItem)?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        // Both steps touch binding views and fragments, so they run before super.onDestroy.
        removeAdBanner()
        removeFragment()
        super.onDestroy()

        // This event is logged on every destroy, whichever tab was showing.
        EventTracker.logEvent("get_icon", "back")
    }

    /**
     * On restore, fragments already held by the fragment manager are found by their class-name tag
     * and reused, so no duplicates are created. Any that are still null are then created with the
     * theme as an argument.
     */
    private fun initFragment(savedInstanceState: Bundle?) {
        savedInstanceState?.apply {

            mChangeIconFragment =
                supportFragmentManager.findFragmentByTag(ChangeIconFragment::class.java.name) as ChangeIconFragment?
            mWallpaperFragment =
                supportFragmentManager.findFragmentByTag(WallpaperFragment::class.java.name) as WallpaperFragment?

            mWidgetFragment =
                supportFragmentManager.findFragmentByTag(ThemeDetailWidgetFragment::class.java.name) as ThemeDetailWidgetFragment?
        }
        intent?.apply {
            val theme = getParcelableExtra<Theme>(THEME) ?: run {
                finish()
                // The return exits only initFragment, so initView still attaches an empty pager
                // and loads the banner while the activity finishes.
                return
            }
            if (theme.isVip()) {
                // VIP themes start the reward ad flow up front, through showRewardAd.
                preloadRewardAd()
            }
            if (mChangeIconFragment == null) {
                mChangeIconFragment = ChangeIconFragment().apply {
                    val args = Bundle()
                    args.putParcelable(ChangeIconFragment.THEME, theme)
                    arguments = args
                }
            }
            if (mWallpaperFragment == null) {
                mWallpaperFragment = WallpaperFragment().apply {
                    val args = Bundle()
                    args.putParcelable(WallpaperFragment.THEME, theme)
                    arguments = args
                }
            }

            if (mWidgetFragment == null) {
                mWidgetFragment = ThemeDetailWidgetFragment().apply {
                    val args = Bundle()
                    args.putParcelable(ThemeDetailWidgetFragment.THEME, theme)
                    arguments = args
                }
            }

            // The order of these adds fixes the page index, and it must stay in step with
            // initTitles and the isSelect* getters.
            mWallpaperFragment?.let { fragments.add(it) }
            mChangeIconFragment?.let { fragments.add(it) }
            mWidgetFragment?.let { fragments.add(it) }
        }
    }

    override fun initObserves() {
        super.initObserves()

        // The collection is bound to lifecycleScope and stops when the activity is destroyed. Each
        // emitted value goes to AddSuccessActivity as its third argument. Photo-category widgets
        // skip the success screen, and their dialog stays open.
        WidgetReceiver.widgetAddedFlow.onEach {
            widgetDetailDialog.widgetInfo?.apply {
                if ("photo" != category) {
                    AddSuccessActivity.startWidget(this@ThemeDetailActivity, this, it, gotoMain = false)
                    widgetDetailDialog.dismiss()
                }
            }
        }.launchIn(lifecycleScope)
    }

    /**
     * Only a change to subscribed is handled; unsubscribing does not load a banner again.
     */
    override fun subscribeStateChange(subscribe: Boolean) {
        if (subscribe) {
            removeAdBanner()
        }
    }

    private fun initTitles(): MutableList<String> {
        val titles = mutableListOf<String>()
        titles.add(getString(R.string.wallpapers))
        titles.add(getString(R.string.icons))
        titles.add(getString(R.string.widgets))
        return titles
    }

    private fun loadAdBanner() {
        // Subscribers never request a banner, and the ad area is hidden right away.
        if (isSubscribed()) {
            removeAdBanner()
            return
        }

        AdManager.loadBannerAd(this, AdmBannerSize.small, object : AdListener2() {
            override fun onAdFailed(adUnitId: String) {
                removeAdBanner()
            }

            override fun onAdLoaded(adUnitId: String) {
                // The callback can arrive after the activity is destroyed. In that case the banner
                // is destroyed at once instead of being attached to a dead view.
                adBanner = AdManager.getFirstAdForSlot(adUnitId)
                if (isDestroyed) {
                    removeAdBanner()
                    return
                }
                adBanner?.let {
                    AdManager.showNativeAd(this@ThemeDetailActivity, it, binding.adBanner)
                }
            }

            override fun onAdClosed(adUnitId: String) {
                removeAdBanner()
            }
        })
    }

    private fun preloadRewardAd() {
        AdManager.showRewardAd(this)
    }

    /**
     * Can be called many times, from a failed, closed or late load, from a subscription change and
     * from onDestroy. Each call hides the banner, its background and the loading text, and any
     * destroy errors are swallowed.
     */
    private fun removeAdBanner() {
        try {
            adBanner?.destroy()
        } catch (_: Exception) {
        }
        binding.adBanner.visibility = View.GONE
        binding.bottomBg.visibility = View.GONE
        binding.tvAdLoading.visibility = View.GONE
    }

    private fun removeFragment() {
        try {
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            for (fragment in fragments) {
                fragmentTransaction.remove(fragment)
            }
            // commitNow removes the fragments synchronously, before super.onDestroy runs.
            fragmentTransaction.commitNow()
        } catch (e: Exception) {
        } finally {
            // The finally block clears the references and detaches the adapter even if the
            // transaction throws, so later pager or result lookups find nothing.
            mWallpaperFragment = null
            mChangeIconFragment = null
            mWidgetFragment = null
            fragments.clear()
            binding.viewPager.adapter = null
        }
    }

    private fun reportTabChanged(position: Int) {
        // Index 1 and any other value are reported as the icon tab.
        when (position) {
            0 -> {
                EventTracker.logEvent("wallpaper", "show")
            }
            2 -> {
                EventTracker.logEvent("get_widget", "show")
            }
            else -> {
                EventTracker.logEvent("get_icon", "show")
            }
        }
    }

    private fun setViewPager() {
        val titles = initTitles()
        binding.viewPager.adapter =
            ViewPagerAdapter(supportFragmentManager, fragments, titles)
        binding.tabLayout.setupWithViewPager(binding.viewPager)
        TabHelper.setupTabs(binding.tabLayout, 15F)

        // The page-change listener fires only on a change, so the first page is reported here by
        // hand.
        reportTabChanged(0)
        binding.viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            override fun onPageSelected(position: Int) {
                // The tabs are restyled at 15 for the newly selected page, the same value used in
                // setupTabs.
                TabHelper.updateTabs(binding.tabLayout, 15F)
                reportTabChanged(position)
            }

            override fun onPageScrollStateChanged(state: Int) {

            }

        })
        binding.tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {
            }

            override fun onTabSelected(tab: TabLayout.Tab) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }
        })
    }
}
