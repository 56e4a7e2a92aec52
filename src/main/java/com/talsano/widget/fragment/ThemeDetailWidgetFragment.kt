/*
 * Shows one theme's widgets in a two-column grid and controls access to VIP widgets through a
 * rewarded ad, gems or a subscription. initView reads the Theme from the arguments and wires the
 * views, then builds the adapter, fills it and sets up the edit entry. Tapping a locked VIP widget
 * marks its position in the adapter, and the rewarded-ad callbacks clear that mark; when the
 * reward fired, they save the unlock and open the detail dialog. The subscription flow, the ad
 * callbacks and gemsUnlock all end in refreshBottomBtn or initUnlockBtn, which show the unlock bar
 * only while something is still locked. Two ValueAnimators drive the edit guide and the edit icon
 * loop, and both are cancelled when the view is destroyed.
 */
package com.talsano.widget.fragment

import adloader.RewardedAdListener
import analytics.EventTracker
import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.talsano.shortcut.app.detail.ThemeDetailActivity
import com.talsano.shortcut.app.icons.fragment.ChangeIconFragment
import com.talsano.shortcut.app.themes.model.Theme
import com.talsano.shortcut.app.vip.VipActivity
import com.talsano.shortcut.app.vip.VipDialogHelper
import com.talsano.shortcut.common.ad.AdManager
import com.talsano.shortcut.common.base.BaseActivity
import com.talsano.shortcut.common.config.RemoteConfigRepository
import com.talsano.shortcut.common.subscribe.getSubscriptionState
import com.talsano.shortcut.common.subscribe.isSubscribed
import com.talsano.shortcut.common.utils.PrefsUtils
import com.talsano.shortcut.common.utils.SystemUtils
import com.talsano.shortcut.common.viewmodel.LoadingViewModel
import com.talsano.shortcut.databinding.FragmentThemeDetailWidgetBinding
import com.talsano.widget.adapter.WidgetAdapter
import com.talsano.widget.dialog.WidgetDetailDialog
import com.talsano.widget.manager.WidgetManager
import com.talsano.widget.model.WidgetInfo
import com.talsano.widget.model.WidgetSize
import com.talsano.widget.viewmodel.WidgetWatchAdViewModel
import com.magicwidget.themepack.iconchanger.allfree.BuildConfig
import com.magicwidget.themepack.iconchanger.allfree.R
import com.singular.sdk.internal.Utils
import dagger.hilt.android.AndroidEntryPoint
import analytics.FacebookLoggerHolder
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import repository.GemsRepository
import attribution.SingularTracker

@AndroidEntryPoint
class ThemeDetailWidgetFragment : Hilt_ThemeDetailWidgetFragment<FragmentThemeDetailWidgetBinding>(), View.OnClickListener {
    /**
     * Copied from theme.isVip() in initView; when true, widgets need unlocking unless the user is
     * subscribed.
     */
    private var vip = false
    private val loadingViewModel by viewModels<LoadingViewModel>()
    private val watchAdViewModel by viewModels<WidgetWatchAdViewModel>()
    private lateinit var theme: Theme
    /**
     * Created on first use in initAdapter; its watch-ad position is -1 when no ad is pending, and
     * that value is what lets taps through.
     */
    private val widgetAdapter by lazy { WidgetAdapter(WidgetSize.SMALL, "theme_detail") }

    @Inject
    lateinit var widgetDetailDialog: WidgetDetailDialog
    /**
     * Kept so cancelAnimator can stop them; null means no animator has been made or it was
     * cancelled.
     */
    private var guideAnimator: ValueAnimator? = null
    private var lottieAnimator: ValueAnimator? = null
    /**
     * Read from remote config once, when the fragment is constructed, with 200 as the default;
     * shown on the gems button and passed to spendGems as an Int.
     */
    private val cost: Long = RemoteConfigRepository.getLong("widgets_cost", 200L)
    /**
     * Lets onResume start the guide animation only on the first resume of this fragment instance.
     */
    private var isFirst = true

    @SuppressLint("NotifyDataSetChanged")
    override fun initObserves() {
        // Each subscription-state emission re-checks the bottom bar and rebinds every item, so
        // lock states redraw when the user subscribes; collection is tied to the view lifecycle.
        getSubscriptionState().onEach {
            refreshBottomBtn()
            widgetAdapter.notifyDataSetChanged()
        }.launchIn(viewLifecycleOwner.lifecycleScope)
    }

    override fun initView(savedInstanceState: Bundle?) {
        // Without arguments or a Theme, setup stops here and none of the steps below run.
        val arguments = arguments ?: return
        theme = arguments.getParcelable<Theme>(ChangeIconFragment.THEME) ?: return
        vip = theme.isVip()
        // Hands these views to the view model so showMsg, hideMsg and hideLoading in loadData act
        // on them.
        loadingViewModel.loadingIV = binding.loadingLayout.loadingIV
        loadingViewModel.hintIV = binding.emptyLayout.hintIV
        loadingViewModel.hintTitleTV = binding.emptyLayout.hintTitleTV
        binding.layoutUnlock.vipUnlock.setOnClickListener(this)
        binding.layoutUnlock.gemsUnlock.setOnClickListener(this)
        binding.layoutUnlock.tvGemsUnlock.text = cost.toString()
        // The adapter must be attached before loadData fills it; lifecycleScope runs on
        // Dispatchers.Main.immediate, so loadData's block has already run by the time
        // refreshBottomBtn counts the data.
        initAdapter()
        loadData()
        initEditEntry()
        refreshBottomBtn()
    }

    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): FragmentThemeDetailWidgetBinding {
        // Inflates with the fragment's own layoutInflater and no parent view.
        return FragmentThemeDetailWidgetBinding.inflate(layoutInflater)
    }

    override fun onClick(v: View) {
        when (v.id) {
            // Logs the click and spends cost gems; the bar is not refreshed here.
            R.id.gemsUnlock -> {
                EventTracker.logEvent("widget_coin", "click")
                GemsRepository.getInstance().spendGems(cost.toInt())
            }

            // Opens the subscription screen with source "details"; the bar then updates through
            // the subscription flow in initObserves.
            R.id.vipUnlock -> {
                EventTracker.logEvent("subs_entry", "click")
                activity?.let { VipActivity.start(it, "details") }
            }

            else -> {}
        }
    }

    override fun onDestroyView() {
        // The animators' update listeners write to binding views, so they are stopped while the
        // view still exists.
        cancelAnimator()
        super.onDestroyView()
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun initAdapter() {
        binding.rvWidgets.run {
            val gridManager = GridLayoutManager(context, 2)
            // With 2 spans, returning 2 fills a row. Example: positions 0, 3 and 6 are full width,
            // while 1 and 2, and 4 and 5, share a row.
            gridManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    // Load-more items and every third item take the full row
                    return if (widgetAdapter.getItemViewType(position) == 268436002 || position % 3 == 0) {
                        2
                    } else {
                        1
                    }
                }
            }
            layoutManager = gridManager
            adapter = widgetAdapter
            widgetAdapter.setOnItemClickListener { adapter: BaseQuickAdapter<*, *>, _: View, position: Int ->
                val item = adapter.data[position]
                if (item is WidgetInfo) {
                    val widgetInfo = item
                    // While any item waits on an ad, every tap is ignored until a callback resets
                    // the position to -1.
                    if (widgetAdapter.getWatchAdDataPos() != -1) {
                        return@setOnItemClickListener
                    }
                    // The ad path is taken only for a VIP theme, a widget not yet unlocked, and no
                    // subscription; every other case opens the dialog directly.
                    if (vip && !WidgetManager.isUnlocked(item) && !isSubscribed()) {
                        // Marks this item so the adapter redraws it in its waiting state.
                        widgetAdapter.setWatchAdDataPos(position)
                        widgetAdapter.notifyItemChanged(position)
                        watchAdViewModel
                        val activity = activity
                        EventTracker.logEvent("unlock_ad", "click")
                        if (activity is BaseActivity<*>) {
                            AdManager.showRewardAdWithListener(activity,
                                object : RewardedAdListener() {
                                    // Set in onAdReward; onAdClosed and onAdFailed read it to
                                    // decide whether to unlock.
                                    var rewarded = false
                                    override fun onAdReward(placementId: String) {
                                        rewarded = true
                                        // The Singular and Facebook reward events are each sent
                                        // only while their preference flag is false, and the flag
                                        // is set afterwards, so each is sent at most once.
                                        if (!PrefsUtils.getBoolean("sng_rwd_rewarded", false)) {
                                            try {
                                                if (SingularTracker.isInitialized()) {
                                                    if (Utils.isEmptyOrNull("sng_rwd_rewarded")) {
                                                        SingularTracker.logger.error("Event name can not be null or empty")
                                                    } else {
                                                        SingularTracker.instance.logEvent("sng_rwd_rewarded", null)
                                                    }
                                                }
                                            } catch (e: RuntimeException) {
                                                SingularTracker.reportException(e)
                                                SingularTracker.logger.error("Exception", e)
                                            }
                                            PrefsUtils.putBoolean("sng_rwd_rewarded", true)
                                        }
                                        (if (FacebookLoggerHolder.isLoggerInitialized()) FacebookLoggerHolder.logger else null)?.let {
                                            if (!PrefsUtils.getBoolean("fb_rwd_rewarded", false)) {
                                                it.logEvent("fb_rwd_rewarded")
                                                PrefsUtils.putBoolean("fb_rwd_rewarded", true)
                                            }
                                        }
                                    }

                                    override fun onAdClosed(placementId: String) {
                                        // Skips all grid and dialog work once the host is
                                        // finishing.
                                        if (activity.isFinishing) {
                                            return
                                        }
                                        AdManager.showRewardAd(activity)
                                        // On reward, the unlock is saved, the mark is cleared and
                                        // the item redrawn, the dialog is shown, and the bar is
                                        // refreshed, which hides it if this was the last locked
                                        // widget.
                                        if (rewarded) {
                                            WidgetManager.saveUnlockedWidget(widgetInfo)
                                            widgetAdapter.setWatchAdDataPos(-1)
                                            widgetAdapter.notifyItemChanged(position)
                                            showDetailDialog(widgetInfo)
                                            refreshBottomBtn()
                                        } else {
                                            widgetAdapter.setWatchAdDataPos(-1)
                                            widgetAdapter.notifyItemChanged(position)
                                        }
                                    }

                                    override fun onAdLoaded(placementId: String) {
                                        if (activity.isFinishing) {
                                            return
                                        }
                                        // The ad is shown only when the host is a
                                        // ThemeDetailActivity with isSelectWidgets set; otherwise
                                        // the mark is cleared so the grid accepts taps again.
                                        if (activity is ThemeDetailActivity) {
                                            if (activity.isSelectWidgets) {
                                                VipDialogHelper.incrementCount(VipDialogHelper.sourceWidget)
                                                AdManager.showRewardAdWithLogging(activity, placementId)
                                            } else {
                                                widgetAdapter.setWatchAdDataPos(-1)
                                                widgetAdapter.notifyItemChanged(position)
                                            }
                                        }
                                    }

                                    // Follows the same reward check as onAdClosed after the
                                    // timeout toast, so a reward earned before the failure still
                                    // unlocks the widget.
                                    override fun onAdFailed(placementId: String) {
                                        if (activity.isFinishing) {
                                            return
                                        }
                                        AdManager.showRewardTimeoutToast(placementId)
                                        if (rewarded) {
                                            WidgetManager.saveUnlockedWidget(widgetInfo)
                                            widgetAdapter.setWatchAdDataPos(-1)
                                            widgetAdapter.notifyItemChanged(position)
                                            showDetailDialog(widgetInfo)
                                            refreshBottomBtn()
                                        } else {
                                            widgetAdapter.setWatchAdDataPos(-1)
                                            widgetAdapter.notifyItemChanged(position)
                                        }
                                    }
                                })
                        }
                    } else {
                        showDetailDialog(widgetInfo)
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs only on the first resume, only when the edit entry is visible (VIP theme or
        // subscribed), and only while the guide flag is still true.
        if (isFirst) {
            if ((vip || isSubscribed()) && PrefsUtils.getBoolean("detail_edit_guide", true)) {
                startGuideAnimator()
            }
        }
        isFirst = false
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Passes the permission result to the detail dialog, together with the host activity.
        activity?.let { widgetDetailDialog.onRequestPermissionsResult(it, requestCode, permissions, grantResults) }
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun gemsUnlock() {
        // Clears any pending ad mark before the empty check, so an empty list still leaves no item
        // waiting.
        val data = widgetAdapter.data
        widgetAdapter.setWatchAdDataPos(-1)
        if (data.isEmpty()) {
            return
        }
        // The save loop runs on Dispatchers.IO; the rebind and hiding the bar run after await,
        // back on the lifecycleScope main thread.
        lifecycleScope.launch {
            val job = async {
                withContext(Dispatchers.IO) {
                    data.forEach {
                        WidgetManager.saveUnlockedWidget(it)
                    }
                }
            }
            job.await()
            widgetAdapter.notifyDataSetChanged()
            initUnlockBtn(false)
        }
    }

    private fun cancelAnimator() {
        // Set to null so the isRunning checks in the start methods build fresh animators next
        // time.
        lottieAnimator?.cancel()
        lottieAnimator = null
        guideAnimator?.cancel()
        guideAnimator = null
    }

    private fun initEditEntry() {
        // The edit entry exists only for a VIP theme or a subscriber; otherwise it and its guide
        // are hidden.
        if (vip || isSubscribed()) {
            val showGuide = PrefsUtils.getBoolean("detail_edit_guide", true)
            // showGuide is captured once here, so every click during this view's life takes the
            // branch that clears the flag and restarts the icon loop, not just the first click.
            if (showGuide) {
                binding.tvEditGuide.background.isAutoMirrored = true
                binding.tvEditGuide.visibility = View.VISIBLE
            } else {
                binding.tvEditGuide.visibility = View.GONE
                startLottieAnimator()
            }
            // The icon shows progress 0.01 before any animator has run.
            binding.editLottie.progress = 0.01f
            binding.editEntry.setOnClickListener { view ->
                if (showGuide) {
                    PrefsUtils.putBoolean("detail_edit_guide", false)
                    cancelAnimator()
                    binding.tvEditGuide.visibility = View.GONE
                    startLottieAnimator()
                }
                EventTracker.logEvent("theme_photo", "click", "detail")
                activity?.let { activity ->
                    if (widgetAdapter.data.isEmpty()) {
                        return@setOnClickListener
                    }
                    val first = widgetAdapter.data[0]
                    // Builds a new photo widget whose id is photoPrefix plus the current time in
                    // milliseconds, so each click gives a distinct id; it reuses the first item's
                    // image, or null if that item is null.
                    val widget = WidgetInfo(WidgetManager.photoPrefix + System.currentTimeMillis(), first?.img, "photo")
                    widgetDetailDialog.show(activity, widget, "theme_detail", this@ThemeDetailWidgetFragment)
                }
            }
        } else {
            binding.tvEditGuide.visibility = View.GONE
            binding.editEntry.visibility = View.GONE
        }
    }

    override fun getSource() = "theme_detail"

    private fun initUnlockBtn(initUnlock: Boolean) {
        // The 90dp bottom padding keeps the last grid row clear of the unlock bar; without the bar
        // it drops to 0.
        if (initUnlock) {
            binding.layoutUnlock.llUnlock.visibility = View.VISIBLE
            binding.rvWidgets.setPadding(0, SystemUtils.dpToPx(15), 0, SystemUtils.dpToPx(90))
        } else {
            binding.layoutUnlock.llUnlock.visibility = View.GONE
            binding.rvWidgets.setPadding(0, SystemUtils.dpToPx(15), 0, 0)
        }
    }

    private fun loadData() {
        lifecycleScope.launch {
            val widgets = theme.widgets
            // The empty message depends on the list as given, before any flavor filtering below.
            if (widgets.isNullOrEmpty()) {
                loadingViewModel.showMsg()
            } else {
                loadingViewModel.hideMsg()
            }
            loadingViewModel.hideLoading()
            // In the christmas flavor, weather widgets are removed in place from the theme's own
            // list; if that list is not a MutableList, nothing is removed.
            if ("christmas" == BuildConfig.FLAVOR) {
                val iterator = (theme.widgets as? MutableList<WidgetInfo>)?.listIterator()
                while (iterator?.hasNext() == true) {
                    if ("weather" == iterator.next().category) {
                        iterator.remove()
                    }
                }
            }
            widgetAdapter.setList(theme.widgets)
        }
    }

    private fun refreshBottomBtn() {
        if (vip && !isSubscribed()) {
            // allUnlock starts false for an empty list, so a VIP theme with no widgets shows the
            // bar. Example: with 3 widgets and one locked, allUnlock ends false and
            // initUnlockBtn(true) shows the bar.
            var allUnlock = widgetAdapter.data.isNotEmpty()
            widgetAdapter.data.forEach {
                val unlocked = WidgetManager.isUnlocked(it)
                if (!unlocked) {
                    allUnlock = false
                }
            }
            initUnlockBtn(!allUnlock)
        } else {
            initUnlockBtn(false)
        }
    }

    private fun showDetailDialog(widgetInfo: WidgetInfo) {
        val activity = activity ?: return
        // The dialog opens only inside a ThemeDetailActivity with isSelectWidgets set; in every
        // other case the tap ends without a dialog.
        if (activity is ThemeDetailActivity && activity.isSelectWidgets) {
            widgetDetailDialog.show(activity, widgetInfo, "theme_detail", this)
        }
    }

    private fun startGuideAnimator() {
        // A running guide is left alone, so repeated calls do not stack animators.
        if (guideAnimator != null && guideAnimator?.isRunning == true) {
            return
        }
        // Moves the guide text 30 px toward the start and back; with repeatCount 2 it plays 3
        // times at 800ms each, about 2.4s, then stops at 0.
        guideAnimator = ValueAnimator.ofFloat(0f, -30f, 0f)
        guideAnimator?.interpolator = LinearInterpolator()
        guideAnimator?.repeatCount = 2
        guideAnimator?.duration = 800L
        guideAnimator?.addUpdateListener { animation: ValueAnimator? ->
            animation?.let {
                binding.tvEditGuide.translationX = it.animatedValue as Float
            }
        }
        guideAnimator?.start()
    }

    private fun startLottieAnimator() {
        if (lottieAnimator != null && lottieAnimator?.isRunning == true) {
            return
        }
        // Drives the icon's progress linearly from 0 to 1 over 1.1s.
        lottieAnimator = ValueAnimator.ofFloat(0f, 1f)
        lottieAnimator?.interpolator = LinearInterpolator()
        lottieAnimator?.duration = 1100L
        lottieAnimator?.addUpdateListener { animation: ValueAnimator? ->
            animation?.let {
                binding.editLottie.progress = it.animatedValue as Float
            }
        }
        lottieAnimator?.addListener(object : Animator.AnimatorListener {
            // A cancel is followed by an end callback; this flag stops that end callback from
            // restarting the loop.
            private var canceled = false
            override fun onAnimationStart(animation: Animator) {}
            // Restarts on every end that is not a cancel, with a 1s delay, so after the first run
            // each cycle is a 1s pause then 1.1s of play.
            override fun onAnimationEnd(animation: Animator) {
                if (canceled) {
                    return
                }
                lottieAnimator?.startDelay = 1000L
                lottieAnimator?.start()
            }

            override fun onAnimationCancel(animation: Animator) {
                canceled = true
            }
            override fun onAnimationRepeat(animation: Animator) {}
        })
        lottieAnimator?.start()
    }

    companion object {

        /**
         * Holds the key "theme"; initView reads the Theme argument through
         * ChangeIconFragment.THEME.
         */
        const val THEME = "theme"

    }
}
