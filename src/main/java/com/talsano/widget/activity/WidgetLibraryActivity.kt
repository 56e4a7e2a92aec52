/*
 * Shows a library of widgets as a tabbed pager of WidgetLibraryFragment pages: all three sizes, or
 * only the one picked by the "widgetSize" extra. initView reads the intent extras before it builds
 * the pager, because addFragments uses size, source and appWidgetId. Widget-added events from
 * WidgetReceiver go to the fragment on the current page. A floating edit entry plays either a
 * sliding text hint or a looping progress animation, chosen by a stored flag, and tapping it opens
 * the photo widget editor. onDestroy cancels both animators before it removes the fragments.
 */
package com.talsano.widget.activity

import android.animation.Animator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.activity.viewModels
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.talsano.shortcut.MainActivity
import com.talsano.shortcut.app.guide.HelpComposeActivity
import com.talsano.shortcut.app.splash.activity.SplashActivity
import com.talsano.shortcut.common.base.BaseActivity
import com.talsano.shortcut.common.subscribe.isSubscribed
import com.talsano.shortcut.common.utils.PrefsUtils
import com.talsano.shortcut.common.utils.TabHelper
import com.talsano.shortcut.common.viewmodel.BannerNativeAdViewModel
import com.talsano.shortcut.common.widget.ViewPagerAdapter
import com.talsano.shortcut.databinding.ActivityWidgetLibraryBinding
import com.talsano.widget.fragment.WidgetLibraryFragment
import com.talsano.widget.manager.WidgetManager
import com.talsano.widget.model.WidgetInfo
import com.talsano.widget.model.WidgetSize
import com.talsano.widget.receiver.WidgetReceiver
import com.magicwidget.themepack.iconchanger.allfree.R
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import analytics.EventTracker

class WidgetLibraryActivity : BaseActivity<ActivityWidgetLibraryBinding>(), View.OnClickListener {

    /**
     * Pages in tab order; an index here must match viewPager.currentItem, which initObserves and
     * onEditEntryClick rely on.
     */
    private val fragments = mutableListOf<Fragment>()
    var guideAnimator: ValueAnimator? = null
    var lottieGuideAnimator: ValueAnimator? = null
    private var firstInit = true
    /**
     * Index into WidgetSize.values(), or -1 to show every size.
     */
    var size = -1
    var appWidgetId = 0
    var source: String = "widget"
    private val adViewModel: BannerNativeAdViewModel by viewModels()

    companion object {
        @JvmStatic
        fun onLottieAnimatorUpdate(activity: WidgetLibraryActivity, animator: ValueAnimator?) {
            if (animator != null) {
                activity.binding.editLottie.progress = animator.animatedValue as Float
            }
        }

        // Puts only "source" into the intent, so initView falls back to size -1 and appWidgetId 0
        // and shows all three tabs.
        fun start(activity: Activity, source: String) {
            activity.startActivity(Intent(activity, WidgetLibraryActivity::class.java).apply {
                putExtra("source", source)
            })
        }
    }

    override fun getViewBinding() = ActivityWidgetLibraryBinding.inflate(layoutInflater)

    override fun initView(savedInstanceState: Bundle?) {
        // Missing extras fall back to defaults: -1 means no fixed size, and a missing source
        // counts as "widget".
        size = intent?.getIntExtra("widgetSize", -1) ?: -1
        appWidgetId = intent?.getIntExtra("appWidgetId", 0) ?: 0
        source = intent?.getStringExtra("source") ?: "widget"
        // The splash screen is started on top, and this activity keeps initializing underneath it.
        if (source == "widget" && !isSubscribed()) {
            val splashIntent = Intent(this, SplashActivity::class.java)
            splashIntent.putExtra("source", source)
            startActivity(splashIntent)
        }

        binding.includeTitle.tvTitle.text = getString(R.string.my_widget_library)
        binding.includeTitle.flBack.setOnClickListener(this)
        binding.includeTitle.ivCustom.setOnClickListener(this)
        binding.includeTitle.ivCustom.setImageResource(R.drawable.icon_help)

        setViewPager()
        initEditEntry()
        EventTracker.logEvent("library", "show", source)
        binding.apply {
            adViewModel.loadNativeAd("detailNative", adContainer)
        }
    }

    override fun initObserves() {
        // Collection runs in lifecycleScope and stops when the activity is destroyed. The page is
        // looked up by currentItem, and any exception, such as an index out of range once
        // fragments is empty, is dropped.
        WidgetReceiver.widgetAddedFlow.onEach {
            try {
                if (!isStopped) {
                    val fragment = fragments[binding.viewPager.currentItem]
                    if (fragment is WidgetLibraryFragment) {
                        fragment.addSuccess(it)
                    }
                }
            } catch (e: Exception) {
            }
        }.launchIn(lifecycleScope)
    }

    override fun onBackPressed() {
        // Only source "widget" opens MainActivity on its widgets tab first; for any other source
        // the screen just finishes.
        if (source == "widget") {
            val mainIntent = Intent(this, MainActivity::class.java)
            mainIntent.putExtra("select_tab", "widgets")
            startActivity(mainIntent)
        }
        try {
            finish()
        } catch (e: Exception) {
        }
        // The back event is logged after finish() has been requested.
        EventTracker.logEvent("library", "back", source)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.flBack -> onBackPressed()
            R.id.ivCustom -> HelpComposeActivity.launch(this, "widget_library")
        }
    }

    /**
     * Removes all pages in one transaction committed at once; the finally block still clears the
     * list and detaches the adapter if the commit throws.
     */
    private fun removeFragment() {
        try {
            supportFragmentManager.beginTransaction().also {
                for (f in fragments) {
                    it.remove(f)
                }
            }.commitNow()
        } catch (e: Exception) {

        } finally {
            fragments.clear()
            binding.viewPager.adapter = null
        }
    }

    override fun onDestroy() {
        // Cancelling first stops the looping animator from restarting and writing to views while
        // they are torn down.
        cancelGuideAnimator()
        removeFragment()
        super.onDestroy()
    }

    private fun setViewPager() {
        // addFragments has to run first, since the adapter is built from the filled fragments list
        // and the returned titles.
        val tabs = addFragments()
        binding.viewPager.adapter = ViewPagerAdapter(supportFragmentManager, fragments, tabs)
        binding.tabLayout.setupWithViewPager(binding.viewPager)
        TabHelper.setupTabs(binding.tabLayout, -1f)
        binding.viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(p0: Int, p1: Float, p2: Int) {

            }

            override fun onPageSelected(position: Int) {
                TabHelper.updateTabs(binding.tabLayout, -1f)
                reportTabChanged(position)
            }

            override fun onPageScrollStateChanged(p0: Int) {

            }
        })
        binding.tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabSelected(tab: TabLayout.Tab) {
            }
        })
        firstInit = false
    }

    private fun addFragments(): MutableList<String> {
        val indicators = mutableListOf<String>()
        // Example: size -1 gives three pages with titles such as "<small> 2*2"; a fixed size gives
        // one page, and the tab bar is hidden.
        if (size == -1) {
            fragments.add(WidgetLibraryFragment.newInstance(WidgetSize.SMALL.ordinal, source, appWidgetId))
            fragments.add(WidgetLibraryFragment.newInstance(WidgetSize.MEDIUM.ordinal, source, appWidgetId))
            fragments.add(WidgetLibraryFragment.newInstance(WidgetSize.LARGE.ordinal, source, appWidgetId))
            indicators.add("${getString(R.string.widget_small)} 2*2")
            indicators.add("${getString(R.string.widget_medium)} 4*2")
            indicators.add("${getString(R.string.widget_large)} 4*4")
        } else {
            // A size outside the range of WidgetSize.values() throws here; any other enum constant
            // adds no page.
            when (WidgetSize.values()[size]) {
                WidgetSize.SMALL -> {
                    fragments.add(WidgetLibraryFragment.newInstance(WidgetSize.SMALL.ordinal, source, appWidgetId))
                    indicators.add("${getString(R.string.widget_small)} 2*2")
                }
                WidgetSize.MEDIUM -> {
                    fragments.add(WidgetLibraryFragment.newInstance(WidgetSize.MEDIUM.ordinal, source, appWidgetId))
                    indicators.add("${getString(R.string.widget_medium)} 4*2")
                }
                WidgetSize.LARGE -> {
                    fragments.add(WidgetLibraryFragment.newInstance(WidgetSize.LARGE.ordinal, source, appWidgetId))
                    indicators.add("${getString(R.string.widget_large)} 4*4")
                }
                else -> {}
            }
            binding.tabLayout.visibility = View.GONE
        }
        return indicators
    }

    /**
     * Setting the fields to null lets the start methods build fresh animators later.
     */
    private fun cancelGuideAnimator() {
        lottieGuideAnimator?.cancel()
        lottieGuideAnimator = null
        guideAnimator?.cancel()
        guideAnimator = null
    }

    private fun initEditEntry() {
        binding.editEntry.visibility = View.VISIBLE
        binding.editLottie.progress = 0.01f
        // The flag defaults to true, so the text hint shows until the first tap on the edit entry
        // stores false.
        val showGuide = PrefsUtils.getBoolean("library_edit_guide", true)
        if (showGuide) {
            binding.tvEditGuide.background.isAutoMirrored = true
            binding.tvEditGuide.visibility = View.VISIBLE
            startGuideAnimator()
        } else {
            binding.tvEditGuide.visibility = View.GONE
            startLottieGuideAnimator()
        }
        // showGuide is captured once, so later taps on this screen repeat the flag write and
        // animator switch; startLottieGuideAnimator returns early if it is already running.
        binding.editEntry.setOnClickListener { onEditEntryClick(showGuide, this, it) }
    }

    private fun reportTabChanged(position: Int) {
        // Maps the page to a size label: 2 is "large", 1 is "medium", and any other position is
        // "small".
        val size = when (position) {
            2 -> {
                "large"
            }
            1 -> {
                "medium"
            }
            else -> {
                "small"
            }
        }
        val bundle = Bundle()
        bundle.putString("size", size)
        EventTracker.logEvent("library_size", "click", source, bundle)
    }

    private fun startGuideAnimator() {
        // A running animator is left alone, so calling this twice does not stack two animations.
        if (guideAnimator?.isRunning == true) {
            return
        }
        // Slides the hint 0 to -30 px and back; repeatCount 2 gives three runs of 800 ms, 2400 ms
        // in all, and then it stops.
        guideAnimator = ValueAnimator.ofFloat(0f, -30f, 0f).apply {
            interpolator = LinearInterpolator()
            repeatCount = 2
            duration = 800
            addUpdateListener { onGuideAnimatorUpdate(this@WidgetLibraryActivity, it) }
            start()
        }
    }

    private fun startLottieGuideAnimator() {
        if (lottieGuideAnimator?.isRunning == true) {
            return
        }
        // Goes from 0 to 1 in 1100 ms, and the end listener restarts it, so it loops until it is
        // cancelled.
        lottieGuideAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            interpolator = LinearInterpolator()
            duration = 1100
            addUpdateListener { onLottieAnimatorUpdate(this@WidgetLibraryActivity, it) }
            addListener(object : Animator.AnimatorListener {
                // cancel() calls onAnimationCancel before onAnimationEnd, so this flag stops the
                // restart below.
                private var cancelled = false

                override fun onAnimationStart(p0: Animator) {
                }

                override fun onAnimationEnd(p0: Animator) {
                    if (cancelled) return
                    // The delay applies only from the second run on: each cycle after the first is
                    // 1000 ms of waiting plus 1100 ms of playing.
                    lottieGuideAnimator?.startDelay = 1000
                    lottieGuideAnimator?.start()
                }

                override fun onAnimationCancel(p0: Animator) {
                    cancelled = true
                }

                override fun onAnimationRepeat(p0: Animator) {
                }

            })
            start()
        }
    }

    private fun onEditEntryClick(showGuide: Boolean, activity: WidgetLibraryActivity, view: View?) {
        if (showGuide) {
            PrefsUtils.putBoolean("library_edit_guide", false)
            activity.cancelGuideAnimator()
            activity.binding.tvEditGuide.visibility = View.GONE
            // Swaps the text hint for the looping progress animation after the first tap.
            activity.startLottieGuideAnimator()
        }
        EventTracker.logEvent("theme_photo", "click", "library")
        val info: WidgetInfo = WidgetManager.createPhotoWidget()
        val position = activity.binding.viewPager.currentItem
        // Opened from a widget: edit the requested size, otherwise the size of the current tab
        val size = if ("widget" == activity.source) activity.size else position
        EditWidgetActivity.start(activity, info, size, "widget_library")
    }

    private fun onGuideAnimatorUpdate(activity: WidgetLibraryActivity, animator: ValueAnimator?) {
        if (animator != null) {
            // Moves the hint text sideways by the current value, between 0 and -30.
            activity.binding.tvEditGuide.translationX = animator.animatedValue as Float
        }
    }

}
