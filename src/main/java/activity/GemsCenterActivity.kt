/*
 * Runs the gems task screen: it builds a list of purchase, daily-gift, watch-video and optional
 * share tasks, loads ads, and manages a chain of dialogs. initView creates the adapter, loads the
 * task items concurrently into a fixed-order list, and then starts ad loading. Flows from the
 * purchase, daily-gift and watch-video view models are collected in lifecycleScope by collector
 * objects that are given this activity. The four dialogs are cached in fields and cleared together
 * by dismissGemsDialog. Closing the daily gift dialog leads either to the reminder dialog or to an
 * interstitial, and closing the reminder leads to an interstitial.
 */
package activity

import adapter.GemsCenterAdapter
import android.app.Activity
import android.content.res.Resources
import android.os.Bundle
import android.widget.TextView
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import base.GemsBaseActivity
import com.google.firebase.messaging.FirebaseMessaging
import com.talsano.shortcut.app.vip.VipDialogHelper
import com.talsano.shortcut.common.ad.AdManager
import com.talsano.shortcut.common.config.RemoteConfigRepository
import com.talsano.shortcut.common.utils.PrefsUtils
import com.talsano.shortcut.common.utils.SystemUtils
import com.talsano.shortcut.common.widget.CustomDialog
import com.talsano.shortcut.databinding.ActivityGemsCenterBinding
import com.magicwidget.themepack.iconchanger.allfree.R
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import analytics.EventTracker
import repository.GemsRepository
import viewmodel.GemsAdViewModel
import viewmodel.GemsDailyGiftViewModel
import viewmodel.GemsPurchaseViewModel
import viewmodel.GemsShareViewModel
import viewmodel.GemsWatchVideoViewModel
import model.GemsTaskModel

class GemsCenterActivity : GemsBaseActivity<ActivityGemsCenterBinding>() {

    companion object {
        const val SOURCE = "source"
        const val SOURCE_HOME = "home"
        const val SOURCE_ICON_DETAIL = "icon_detail"
        const val SOURCE_THEME_DETAIL = "theme_detail"
        const val GEMS_NOT_ENOUGH = "gemsNotEnough"

        fun start(
            context: Activity,
            source: String,
            gemsNotEnough: Boolean
        ) {
            val intent = android.content.Intent(context, GemsCenterActivity::class.java)
            intent.putExtra(SOURCE, source)
            intent.putExtra(GEMS_NOT_ENOUGH, gemsNotEnough)
            context.startActivity(intent)
        }
    }

    private val adViewModel: GemsAdViewModel by viewModels()
    /**
     * viewModels() scopes each of these to this activity, so the instances handed to
     * GemsCenterAdapter in initAdapter are the same ones the collectors and dialogs use.
     */
    internal val dailyGiftViewModel: GemsDailyGiftViewModel by viewModels()
    internal val watchVideoViewModel: GemsWatchVideoViewModel by viewModels()
    internal val shareViewModel: GemsShareViewModel by viewModels()
    private val purchaseViewModel: GemsPurchaseViewModel by viewModels()

    /**
     * Read once, when the activity is constructed. Only the exact value "1" allows the reward
     * dialog at launch; the default "0" keeps it off.
     */
    private val coinAdShow = RemoteConfigRepository.getString("coin_ad_show", "0")

    /**
     * Assigned in initAdapter. setData and refreshVideoItem both dereference it, so initAdapter
     * has to run before initData delivers its list.
     */
    lateinit var gemsCenterAdapter: GemsCenterAdapter

    /**
     * Each dialog is built lazily and reused while its field is non-null. dismissGemsDialog resets
     * the field to null, so the next show builds a fresh dialog.
     */
    internal var rewardDialog: CustomDialog? = null
    internal var watchVideoDialog: CustomDialog? = null
    private var dailyGiftDialog: CustomDialog? = null
    private var notifyDialog: CustomDialog? = null

    override fun getViewBinding(): ActivityGemsCenterBinding {
        return ActivityGemsCenterBinding.inflate(layoutInflater)
    }

    override fun getSource(): String {
        return "gems"
    }

    override fun initObserves() {
        super.initObserves()
        // collect suspends for as long as its flow keeps emitting, so each flow gets its own
        // launch; a single coroutine would never reach the second collect.
        lifecycleScope.launch {
            purchaseViewModel.proceedPurchaseFlow.collect(SkuPurchaseCollector(this@GemsCenterActivity))
        }
        lifecycleScope.launch {
            dailyGiftViewModel.showDialog.collect(DailyGiftCollector(this@GemsCenterActivity))
        }
        lifecycleScope.launch {
            watchVideoViewModel.isReward().collect(WatchVideoProgressCollector(this@GemsCenterActivity))
        }
    }

    override fun onBackPressed() {
        // If the helper reports that it closed a dialog, the back press is consumed and the
        // activity stays open.
        if (!VipDialogHelper.dismissIfShowing()) {
            super.onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the red dot is hidden each time the screen comes back.
        binding.includeGemsEntry.gemsRedDot.visibility = android.view.View.GONE
    }

    override fun subscribeStateChange(subscribe: Boolean) {
        super.subscribeStateChange(subscribe)
        // The screen finishes itself once the subscription state turns on.
        if (subscribe) finish()
    }

    override fun initView(savedInstanceState: Bundle?) {
        GemsRepository.getInstance().clearTaskClicked()
        EventTracker.logEvent("coin_task", "show")

        binding.ivClose.setOnClickListener { onCloseClicked() }

        // The order matters: initData's coroutine ends in setData, which uses the adapter created
        // by initAdapter.
        initAdapter()
        initData()
        loadAd()

        if ("themepack" == "themepack") {
            binding.apply {
                ivTree.visibility = android.view.View.GONE
                ivTree2.visibility = android.view.View.GONE
                ivTree3.visibility = android.view.View.GONE
            }
        }

        // The reward dialog opens at launch only if all three conditions hold. For example,
        // gemsNotEnough=true, coinAdShow "1" and a reward count of 2 opens it; the same extras
        // with a reward count of 1 do not.
        intent?.takeIf {
            it.getBooleanExtra(GEMS_NOT_ENOUGH, false) && coinAdShow == "1" &&
                    GemsRepository.getInstance().getRewardCount() >= 2
        }?.let {
            showRewardDialog()
        }
    }

    override fun onDestroy() {
        if (VipDialogHelper.isDialogShowing()) {
            VipDialogHelper.dismissDialog()
        }
        // Every cached dialog is closed and released before the activity is destroyed.
        dismissGemsDialog()
        EventTracker.logEvent("task", "close")
        super.onDestroy()
    }

    private fun onCloseClicked() {
        finish()
    }

    private fun initAdapter() {
        gemsCenterAdapter = GemsCenterAdapter(
            watchVideoViewModel,
            shareViewModel,
            purchaseViewModel,
            dailyGiftViewModel
        )
        binding.rvTask.apply {
            layoutManager = object : LinearLayoutManager(this@GemsCenterActivity) {}
            adapter = gemsCenterAdapter
        }
    }

    private fun initData() {
        // The three async blocks run concurrently inside one lifecycle-bound coroutine. The whole
        // load is cancelled if the activity is destroyed first.
        lifecycleScope.launch {
            val watchVideoData = async { watchVideoJob() }
            val shareData = async { shareJob() }
            val dailyGiftData = async { dailyGiftJob() }

            // Arguments are evaluated left to right, so all three awaits finish before the two
            // purchase items are fetched with indexes 0 and 1.
            setData(
                watchVideoData.await(), shareData.await(), dailyGiftData.await(),
                purchaseViewModel.getData(0), purchaseViewModel.getData(1)
            )
        }
    }

    private fun loadAd() {
        // Within one coroutine, the banner load, the splash ad and the reward ad are invoked in
        // this order, each after the previous call returns.
        lifecycleScope.launch {
            adViewModel.loadAd(binding.flAd)
            AdManager.showSplashAd(this@GemsCenterActivity)
            AdManager.showRewardAd(this@GemsCenterActivity)
        }
    }

    private fun setData(
        watchVideo: GemsTaskModel.GemsWatchVideoItem,
        share: GemsTaskModel.GemsShareItem?,
        dailyGift: GemsTaskModel.GemsDailyGiftItem,
        purchase01: GemsTaskModel.GemsPurchaseItem,
        purchase02: GemsTaskModel.GemsPurchaseItem
    ) {
        // The list order is fixed: bonus title, two purchase items, free-coins title, daily gift,
        // watch video, then share. That gives seven rows, or six when share is null.
        mutableListOf<Any>().apply {
            add(GemsTaskModel.GemsTitleItem(getString(R.string.bonus)))
            add(purchase01)
            add(purchase02)
            add(GemsTaskModel.GemsTitleItem(getString(R.string.get_coins_for_free)))
            add(dailyGift)
            add(watchVideo)
            share?.let { add(it) }
            gemsCenterAdapter.setList(this)
        }
    }

    /**
     * 更新视频任务进度
     */
    fun refreshVideoItem(progress: Int) {
        // Only the first watch-video row is updated. Its count is set, just that position is
        // redrawn, and the method returns; an empty list does nothing.
        gemsCenterAdapter.data.takeIf { it.isNotEmpty() }?.let {
            for (i in it.indices) {
                (it[i] as? GemsTaskModel.GemsWatchVideoItem)?.let { item ->
                    item.count = progress
                    gemsCenterAdapter.notifyItemChanged(i)
                    return
                }
            }
        }
    }

    /**
     * 显示 Daily Gift 弹窗
     */
    fun showDailyGiftDialog(coins: Int) {
        // Does nothing while stopped, finishing, or already showing, so repeated emissions cannot
        // stack dialogs.
        if (isStopped || isFinishing || dailyGiftDialog?.isShowing == true) return
        if (dailyGiftDialog == null) {
            dailyGiftDialog = CustomDialog.Builder(this).apply {
                cancelOnTouchOutside = false
                cancelable = true
                inflateLayout(R.layout.dialog_gems_daily_gift)
                themeResId = R.style.Dialog
                width = SystemUtils.screenWidth
                height = SystemUtils.getScreenHeight()
                setClickListener(R.id.ok) { onDailyGiftOkClicked() }
                setClickListener(R.id.ivClose) { onDailyGiftCloseClicked() }
            }.build().apply {
                // The coin text is written only when the dialog is built. While the cached dialog
                // survives, a later call with a different amount still shows the first amount.
                try {
                    (findChildView(R.id.content) as TextView).text =
                        String.format(
                            getString(R.string.gems_dialog_earn_coins),
                            coins.toString()
                        )
                } catch (e: Exception) {
                }
            }
        }
        EventTracker.logEvent("task_dailypop", "show")
        // The dismiss listener is attached on every show. Any dismissal, including one from
        // dismissGemsDialog, therefore runs onDailyGiftDialogDismissed.
        dailyGiftDialog?.setOnDismissListener { onDailyGiftDialogDismissed() }
        dailyGiftDialog?.show()
    }

    /**
     * 显示每日提醒的弹窗
     */
    private fun showNotifyDialog() {
        // Uses the same guard as the daily gift dialog.
        if (isStopped || isFinishing || notifyDialog?.isShowing == true) return
        if (notifyDialog == null) {
            notifyDialog = CustomDialog.Builder(this).apply {
                cancelOnTouchOutside = false
                cancelable = true
                inflateLayout(R.layout.dialog_gems_notify)
                themeResId = R.style.Dialog
                width = SystemUtils.screenWidth
                // The height comes from the system display metrics, whereas the daily gift dialog
                // uses SystemUtils.
                height = Resources.getSystem().displayMetrics.heightPixels
                setClickListener(R.id.ok) { onNotifyOkClicked() }
                setClickListener(R.id.ivClose) { onNotifyCloseClicked() }
            }.build()
        }
        notifyDialog?.setOnDismissListener { onNotifyDialogDismissed() }
        EventTracker.logEvent("task_remindpop", "show")
        notifyDialog?.show()
    }

    /**
     * Dismissing a dialog that is showing fires its listener. Because of this, OK and close clicks
     * on the daily gift or reminder dialog go through the follow-up steps in
     * onDailyGiftDialogDismissed and onNotifyDialogDismissed.
     */
    fun dismissGemsDialog() {
        rewardDialog?.dismiss()
        rewardDialog = null
        watchVideoDialog?.dismiss()
        watchVideoDialog = null
        dailyGiftDialog?.dismiss()
        dailyGiftDialog = null
        notifyDialog?.dismiss()
        notifyDialog = null
    }

    private fun onNotifyOkClicked() {
        try {
            // The device subscribes to the "AllowNotify" messaging topic before the click is
            // recorded in GemsRepository.
            FirebaseMessaging.getInstance().subscribeToTopic("AllowNotify")
        } catch (e: Exception) {
        }
        GemsRepository.getInstance().setNotifyClicked()
        dismissGemsDialog()
        EventTracker.logEvent("task_remindpop", "ok")
    }

    private fun onNotifyDialogDismissed() {
        // Runs on every close of the reminder, whether from OK or close. NotifyRewardAction
        // receives this activity for when the interstitial finishes.
        dailyGiftViewModel.showInterstitialAd(this, NotifyRewardAction(this))
        EventTracker.logEvent("task_remindpop", "close")
    }

    private fun onNotifyCloseClicked() {
        dismissGemsDialog()
    }

    private fun onDailyGiftOkClicked() {
        dismissGemsDialog()
        EventTracker.logEvent("task_dailypop", "ok")
    }

    private fun onDailyGiftDialogDismissed() {
        // On the first completion, the "gems_daily_first" preference is set to false and the
        // reminder dialog follows. Otherwise an interstitial is shown from a coroutine.
        if (dailyGiftViewModel.isFirstComplete()) {
            PrefsUtils.putBoolean("gems_daily_first", false)
            showNotifyDialog()
        } else {
            lifecycleScope.launch { showDailyGiftInterstitial() }
        }
        EventTracker.logEvent("task_dailypop", "close")
    }

    private fun onDailyGiftCloseClicked() {
        dismissGemsDialog()
    }

    /**
     * 设置视频View UI
     */
    fun setWatchVideoUi(
        rewardCount: Int, needProgressCount: Int,
        watchGiftTv: TextView? = null, watchGiftTv2: TextView? = null
    ) {
        // The first line shows needProgressCount. For the second, when rewardCount is 0 it falls
        // back to needProgressCount minus 10; for example, 30 displays 20, while a rewardCount of
        // 5 displays 5. A null TextView is simply skipped.
        try {
            watchGiftTv2?.text = String.format(
                getString(R.string.gems_dialog_watch_ad_earn_coins),
                needProgressCount.toString()
            )
            watchGiftTv?.apply {
                text = String.format(
                    getString(R.string.gems_dialog_earn_coins),
                    if (rewardCount == 0) (needProgressCount - 10).toString() else rewardCount.toString()
                )
            }
        } catch (e: Exception) {
        }
    }

    internal fun showRewardDialog() {
        // Skipped while a reward dialog is already showing or the activity is finishing; otherwise
        // the dialog is loaded in a coroutine.
        if (rewardDialog?.isShowing == true || isFinishing) return
        lifecycleScope.launch { loadRewardDialog() }
    }

    internal fun showWatchVideoDialog() {
        // Calls the suspending overload that takes this activity, inside lifecycleScope, so the
        // call is cancelled together with the activity.
        lifecycleScope.launch { showWatchVideoDialog(this@GemsCenterActivity) }
    }
}
