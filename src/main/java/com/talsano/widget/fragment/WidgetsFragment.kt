/*
 * Shows a pager of widget category lists with a specially styled photo tab, plus an edit entry
 * that opens the photo widget sheet. initView first calls initData, which picks titles and page
 * factories by build flavor, then wires the pager and tabs and sets up the edit entry's guide. The
 * guide is either a text bubble nudged sideways or, once that bubble has been dismissed, a looping
 * Lottie hint. A page change, an edit click or the shared _hideTextGuide flow can end the text
 * guide, which also stores a preference so it does not come back. initObserves logs tab clicks by
 * pageName and, when WidgetReceiver reports an added widget while the detail dialog holds a
 * non-photo widget, opens the success screen.
 */
package com.talsano.widget.fragment

import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.ViewPager

import analytics.EventTracker

import com.google.android.material.tabs.TabLayout
import com.talsano.shortcut.common.activity.AddSuccessActivity
import com.talsano.shortcut.common.ad.AdManager
import com.talsano.shortcut.common.utils.PrefsUtils
import com.talsano.shortcut.common.utils.SystemUtils
import com.talsano.shortcut.common.utils.TabHelper
import com.talsano.shortcut.common.widget.ViewPagerStateAdapter
import com.talsano.shortcut.databinding.FragmentWidgetsBinding
import com.talsano.widget.activity.WidgetLibraryActivity
import com.talsano.widget.dialog.UnlockDialogClickListener
import com.talsano.widget.dialog.WidgetDetailDialog
import com.talsano.widget.manager.WidgetManager
import com.talsano.widget.receiver.WidgetReceiver
import com.magicwidget.themepack.iconchanger.allfree.BuildConfig
import com.magicwidget.themepack.iconchanger.allfree.R

import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

@AndroidEntryPoint
class WidgetsFragment : Hilt_WidgetsFragment<FragmentWidgetsBinding>() {

    var titles: List<String> = emptyList()
    /**
     * Position of the photo tab, set by initData to 3, or to 2 in the christmas flavor;
     * setPhotoTab styles only the tab at this position.
     */
    private var PHOTO_TAB_INDEX = 3

    /**
     * Factories build each page on demand; their order must match titles and pageName, since all
     * three are read by the same position.
     */
    var fragments: Array<() -> Fragment> = arrayOf(
        { WidgetsListFragment.newInstance("clock") },
        { WidgetsListFragment.newInstance("equipment_panel") },
        { WidgetsListFragment.newInstance("weather") },
        { WidgetsListFragment.newInstance("photo") },
        { WidgetsListFragment.newInstance("digital_clock") },
        { WidgetsListFragment.newInstance("calendar") },
        { WidgetsListFragment.newInstance("daily_quote") },
    )

    /**
     * Names logged by reportTabClick, looked up by tab position.
     */
    var pageName = arrayOf("Clock", "X Panel", "Weather", "Photo", "Digital Clock", "Calendar", "Daily Quote")

    @Inject
    lateinit var widgetDetailDialog : WidgetDetailDialog

    /**
     * Non-null while the text guide is still active; hideTextGuide and onResume both branch on
     * this rather than on visibility.
     */
    var guideAnimator: ValueAnimator? = null
    var lottieGuideAnimator: ValueAnimator? = null

    companion object {
        /** The edit button's Lottie hint follows the animator (WidgetAnimatorUpdateListener kind 1). */
        @JvmStatic
        fun onLottieGuideAnimatorUpdate(fragment: WidgetsFragment, animator: ValueAnimator?) {
            animator?.let { animation ->
                fragment.binding.editLottie.progress = animation.animatedValue as Float
            }
        }

        /**
         * Shared across instances; setting it true makes every collecting fragment hide its text
         * guide, and a StateFlow hands its current value to new collectors at once.
         */
        val _hideTextGuide = MutableStateFlow(false)

        /** UnlockDialogClickListener's entry for the edit entry (kind 1). */
        @JvmStatic
        fun onEditEntryClick(fragment: WidgetsFragment, finish: Boolean, view: View) {
            // Forwards the guide flag that initEditEntry captured when it built the listener.
            fragment.onEditEntryClick(finish)
        }
    }

    override fun getViewBinding(inflater: LayoutInflater, parent: ViewGroup?): FragmentWidgetsBinding {
        return FragmentWidgetsBinding.inflate(inflater, parent, false)
    }
    
    override fun initView(arguments: Bundle?) {
        // Must run before the adapter is built, because it may replace fragments and it fills
        // titles.
        initData()
        binding.widgetsViewPager.adapter = ViewPagerStateAdapter(
            childFragmentManager,
            fragments,
            titles.toMutableList()
        )
        // Tabs are created from the adapter's titles; TabHelper then styles each one, and
        // setPhotoTab gives the photo tab its custom look.
        binding.widgetsTabLayout.setupWithViewPager(binding.widgetsViewPager)
        TabHelper.setupTabs(binding.widgetsTabLayout) { position, textView, isSelect ->
            setPhotoTab(position, textView, isSelect)
        }

        initEditEntry()
        activity?.let { AdManager.showRewardAd(it) }
    }
    
    private fun initEditEntry(){
        binding.editEntry.visibility = View.VISIBLE
        binding.editLottie.progress = 0.01F
        // true while the text guide has not been dismissed yet
        val finish = PrefsUtils.getBoolean("list_edit_guide", true)
        if (finish) {
            binding.tvEditGuide.background.isAutoMirrored = true
            binding.tvEditGuide.visibility = View.VISIBLE
            startGuideAnimator()
        } else {
            binding.tvEditGuide.visibility = View.GONE
            startLottieGuideAnimator()
        }
        
        // finish is read once here, so every later click passes this same value, even after the
        // guide is gone.
        binding.editEntry.setOnClickListener(UnlockDialogClickListener(this, finish))
    }

    /** The edit entry's click: drops the text guide and opens the sheet for a new photo widget. */
    private fun onEditEntryClick(finish: Boolean) {
            // With finish false and no text guide running, hideTextGuide does nothing, so only the
            // event and the sheet follow.
            hideTextGuide(finish)
            EventTracker.logEvent("theme_photo", "click", "home_list")
            activity?.let { _activity ->
                widgetDetailDialog.show(_activity, WidgetManager.createPhotoWidget(),"home_list", this)
            }
    }
    
    private fun initData() {
        // the christmas flavor has no weather tab, so the photo tab moves one place left
        titles = if ("christmas" == BuildConfig.FLAVOR) {
            PHOTO_TAB_INDEX = 2
            fragments = arrayOf(
                { WidgetsListFragment.newInstance("clock") },
                { WidgetsListFragment.newInstance("equipment_panel") },
                { WidgetsListFragment.newInstance("photo") },
                { WidgetsListFragment.newInstance("digital_clock") },
                { WidgetsListFragment.newInstance("calendar") },
                { WidgetsListFragment.newInstance("daily_quote") },
            )

            pageName = arrayOf("Clock", "X Panel", "Photo", "Digital Clock", "Calendar", "Daily Quote")

            // Same order as the fragments above, so tab i gets title i.
            arrayOf(
                getString(R.string.clock),
                getString(R.string.equipment_panel),
                getString(R.string.photo),
                getString(R.string.digital_clock),
                getString(R.string.calendar),
                getString(R.string.daily_quote)
            ).toList()
        } else {
            // Set explicitly so the index always agrees with the seven-tab list below.
            PHOTO_TAB_INDEX = 3
            arrayOf(
                getString(R.string.clock),
                getString(R.string.equipment_panel),
                getString(R.string.weather),
                getString(R.string.photo),
                getString(R.string.digital_clock),
                getString(R.string.calendar),
                getString(R.string.daily_quote)
            ).toList()
        }
    }

    
    override fun initObserves() {
        binding.widgetsViewPager.addOnPageChangeListener(object: ViewPager.OnPageChangeListener{
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                
                TabHelper.updateTabs(binding.widgetsTabLayout) { tab, textView, isSelect ->
                    setPhotoTab(tab, textView, isSelect)
                }

                // Any page change ends the text guide, but only if it is still active.
                hideTextGuide()
            }

            override fun onPageScrollStateChanged(state: Int) {

            }

        })

        binding.widgetsTabLayout.addOnTabSelectedListener(object :
            TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                reportTabClick(tab)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            // Tapping the current tab again logs another click, so repeated taps each count.
            override fun onTabReselected(tab: TabLayout.Tab) {
                reportTabClick(tab)
            }
        })

        
        binding.tvLibrary.setOnClickListener {
            activity?.let { _activity ->
                EventTracker.logEvent("library", "click", "home_list")
                WidgetLibraryActivity.start(_activity, "home_list")
            }
        }

        // Runs for the fragment's lifecycleScope; nothing happens if the dialog holds no widget or
        // a photo widget, and the dialog is closed only after the success screen starts.
        WidgetReceiver.widgetAddedFlow
            .onEach {
                activity?.let { activity ->
                    if (widgetDetailDialog.widgetInfo != null && "photo" != widgetDetailDialog.widgetInfo?.category) {
                        AddSuccessActivity.startWidget(
                            activity,
                            widgetDetailDialog.widgetInfo!!,
                            it
                        )
                        widgetDetailDialog.dismiss()
                    }
                }
            }
            .launchIn(lifecycleScope)

        lifecycleScope.launch {
            // Hides right away if the flag is already true; otherwise waits for it to become true.
            _hideTextGuide.asStateFlow().collect {
                if (it) hideTextGuide()
            }
        }
    }

    private fun reportTabClick(tab: TabLayout.Tab) {
        val bundle = Bundle()
        // pageName must be at least as long as the tab count, or this lookup throws.
        bundle.putString("name", pageName[tab.position])
        EventTracker.logEvent("wid_tab", "click", bundle)
    }
    
    @SuppressLint("UseCompatLoadingForDrawables")
    private fun setPhotoTab(position: Int, view: TextView, select: Boolean) {
        // Any other position is left as TabHelper made it.
        if (PHOTO_TAB_INDEX == position) {
            try {
                val textColorStart: Int
                val textColorEnd :Int
                if ("christmas" == BuildConfig.FLAVOR) {
                    textColorStart = Color.parseColor("#FFFF5262")
                    textColorEnd = Color.parseColor("#FFFF5262")
                } else {
                    textColorStart = Color.parseColor("#FFC09EF8")
                    textColorEnd = Color.parseColor("#FFF6A5EA")
                }
                val paint = view.paint
                var drawableId = R.drawable.ic_photo_select_tab
                // Unselected: a vertical gradient running from the top of the text down one text
                // size, with CLAMP keeping the end colours beyond it (in christmas both ends are
                // the same, so it is flat). Selected: the shader is cleared so the normal text
                // colour shows, and the drawable switches.
                paint.shader = if (!select) {
                    LinearGradient(0f, 0f, 0f, paint.textSize, textColorStart, textColorEnd, Shader.TileMode.CLAMP)
                } else {
                    drawableId = R.drawable.ic_photo_unselect_tab
                    null
                }
                
                view.invalidate()
                val drawable = view.context.resources.getDrawable(drawableId)
                // setCompoundDrawables uses the drawable's own bounds, so they must be set first,
                // here to 13 by 16 dp.
                drawable.setBounds(
                    0, 0,
                    SystemUtils.dpToPxRounded(13),
                    SystemUtils.dpToPxRounded(16),
                )
                view.compoundDrawablePadding = 1
                view.setCompoundDrawables(null, null, drawable, null)
                view.setTypeface(Typeface.create(view.typeface, Typeface.NORMAL), Typeface.BOLD)
            } catch (e: Exception) {
            }
        }
    }
    
    override fun onDestroyView() {
        // Cancels and clears both animators before the view goes away, so their listeners stop
        // writing to the binding.
        cancelGuideAnimator()
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        // Cancels but keeps the references, so onResume sees a pending text guide and does not
        // start the Lottie loop over it.
        cancelGuideAnimator(false)
    }

    override fun onResume() {
        super.onResume()
        // A text guide cancelled by onPause stays paused until hideTextGuide clears it; otherwise
        // the Lottie loop is started again, and the isRunning guard blocks a duplicate.
        if (guideAnimator == null) {
            startLottieGuideAnimator()
        }
    }

    private fun cancelGuideAnimator(isDestroy: Boolean = true) {
        lottieGuideAnimator?.cancel()
        guideAnimator?.cancel()
        if (isDestroy) {
            lottieGuideAnimator = null
            guideAnimator = null
        }
    }

    private fun startGuideAnimator() {
        // Skips a restart while a run is in progress, so animators do not stack.
        if (guideAnimator?.isRunning == true) return
        // Moves the bubble 0 → -30 → 0 px; repeatCount 2 means three passes of 800 ms, 2400 ms in
        // all, ending back at 0.
        guideAnimator = ValueAnimator.ofFloat(0f, -30f, 0f).apply {
            interpolator = LinearInterpolator()
            repeatCount = 2
            duration = 800
            addUpdateListener {
                it?.let { animation ->
                    binding.tvEditGuide.translationX = (animation.animatedValue as Float)
                }
            }
            start()
        }
    }

    private fun startLottieGuideAnimator() {
        if (lottieGuideAnimator?.isRunning == true) return
        // Each pass drives Lottie progress from 0 to 1 over 1100 ms.
        lottieGuideAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            interpolator = LinearInterpolator()
            duration = 1100
            addUpdateListener { onLottieGuideAnimatorUpdate(this@WidgetsFragment, it) }
            addListener(object : Animator.AnimatorListener{
                // Each new animator gets its own listener, so a cancel stops only the loop it
                // belongs to; cancel also fires onAnimationEnd, which this flag turns into a
                // no-op.
                private var cancelled = false

                override fun onAnimationStart(animation: Animator) {

                }

                // replay the lottie hint after a short pause
                override fun onAnimationEnd(animation: Animator) {
                    if (cancelled) return
                    // After the first pass, each replay waits 1000 ms and then runs for 1100 ms,
                    // giving a 2.1 s cycle.
                    lottieGuideAnimator?.startDelay = 1000
                    lottieGuideAnimator?.start()
                }

                override fun onAnimationCancel(animation: Animator) {
                    cancelled = true

                }

                override fun onAnimationRepeat(animation: Animator) {

                }

            })
            start()
        }
    }

    fun hideTextGuide(force: Boolean = false) {
        // Acts only while the text guide is active, unless forced, and stores false so
        // initEditEntry skips the text guide next time.
        if (guideAnimator != null || force) {
            PrefsUtils.putBoolean("list_edit_guide", false)
            guideAnimator?.cancel()
            guideAnimator = null
            binding.tvEditGuide.visibility = View.GONE
            // The Lottie loop takes over from the text guide.
            startLottieGuideAnimator()
        }
    }
}
