package viewmodel

import activity.GemsCenterActivity
import adloader.RewardedAdListener
import analytics.EventTracker
import android.view.View
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.talsano.shortcut.app.vip.VipDialogHelper
import com.talsano.shortcut.common.ad.AdManager
import com.magicwidget.themepack.iconchanger.allfree.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.GemsTaskModel
import repository.GemsRepository

/**
 * The watch-video task: a rewarded ad pays gems. The first video of a day pays VIDEO_GEMS, and
 * each later one STEP more than the last (the last reward is kept by ShowWatchVideoDialog).
 */
class GemsWatchVideoViewModel : ViewModel() {

    companion object {
        const val VIDEO_GEMS = 10
        const val STEP = 10
    }

    private val gemsRepository = GemsRepository.getInstance()

    /** true after a rewarded ad paid its gems, false when it failed or closed without a reward. */
    private val _isReward = MutableSharedFlow<Boolean>()

    fun isReward(): Flow<Boolean> = _isReward.asSharedFlow()

    /** The gems the next rewarded video pays. */
    suspend fun getGems(): Int = withContext(Dispatchers.IO) {
        val last = gemsRepository.lastGems()
        if (last > 0) last + STEP else VIDEO_GEMS
    }

    suspend fun getData(): GemsTaskModel.GemsWatchVideoItem = GemsTaskModel.GemsWatchVideoItem(getGems())

    fun convert(holder: BaseViewHolder, data: GemsTaskModel.GemsWatchVideoItem) {
        holder.setImageResource(R.id.ivIcon, R.drawable.ic_gems_video)
        holder.setText(R.id.tvContent, R.string.gems_watch_video)
        holder.setGone(R.id.tvCount, true)
        holder.setText(R.id.tvGems, data.count.toString())
        holder.getView<View>(R.id.btnGems).setOnClickListener {
            EventTracker.logEvent("task_video", "click")
            (it.context as? GemsCenterActivity)?.showRewardDialog()
        }
    }

    /**
     * Loads and shows a rewarded ad. Only a reward the ad network reports pays gems; closing
     * early or a failed load emits false, which hides the dialogs' progress overlay.
     */
    fun loadRewardAd(activity: GemsCenterActivity) {
        AdManager.showRewardAdWithListener(activity, object : RewardedAdListener() {
            private var rewarded = false

            override fun onAdLoaded(unitId: String) {
                if (activity.isFinishing) return
                VipDialogHelper.incrementCount(VipDialogHelper.sourceGems)
                AdManager.showRewardAdWithLogging(activity, unitId)
            }

            override fun onAdReward(unitId: String) {
                rewarded = true
            }

            override fun onAdClosed(unitId: String) {
                viewModelScope.launch {
                    if (rewarded) {
                        gemsRepository.addGems(getGems())
                        gemsRepository.addRewardCount()
                    }
                    _isReward.emit(rewarded)
                    rewarded = false
                }
            }

            override fun onAdFailed(unitId: String) {
                AdManager.showRewardTimeoutToast(unitId)
                viewModelScope.launch { _isReward.emit(false) }
            }
        })
    }
}
