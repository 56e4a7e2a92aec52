/*
 * Drives the daily gem gift row in the gems center list. getData reads the stored claim time on
 * the IO dispatcher and builds the item, while convert binds it and handles a claim. A claim
 * counts a check-in, adds the gems, stores the click time, disables the button and emits the gem
 * amount on showDialog. Preferences hold the claim time and check-in count between launches.
 * showInterstitialAd shows an ad only when its slot has units, and runs the callback in every
 * case.
 */
package viewmodel

import activity.GemsCenterActivity
import adapter.GemsCenterAdapter
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.talsano.shortcut.common.ad.AdManager
import com.talsano.shortcut.common.config.RemoteConfigRepository
import com.talsano.shortcut.common.utils.PrefsUtils
import com.magicwidget.themepack.iconchanger.allfree.R
import adlistener.AdListener2
import java.text.Format
import java.text.SimpleDateFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import analytics.EventTracker
import repository.GemsDataSource
import repository.GemsRepository
import model.GemsTaskModel

class GemsDailyGiftViewModel : ViewModel() {

    companion object {
        const val GEMS_DAILY_FIRST = "gems_daily_first"
        const val TASK_DAILY = "task_gift"
        const val CHECK_IN_DAYS = "check_in_days"
    }

    var gemsRepository: GemsDataSource = GemsRepository.getInstance()

    /**
     * No replay is set, so an amount emitted while nothing collects is dropped.
     */
    private val _showDialog = MutableSharedFlow<Int>()
    val showDialog: SharedFlow<Int>
        get() = _showDialog.asSharedFlow()

    fun convert(holder: BaseViewHolder, data: GemsTaskModel.GemsDailyGiftItem, adapter: GemsCenterAdapter) {
        holder.setImageResource(R.id.ivIcon, R.drawable.ic_gems_gift)
        holder.setText(R.id.tvContent, R.string.gems_daily_gift)
        val btnGems = holder.getView<View>(R.id.btnGems)
        val tvGems = holder.getView<TextView>(R.id.tvGems)
        // The button is enabled only for a negative cooldown, which getData produces when the gift
        // has not been claimed today.
        btnGems.isClickable = data.cooldownMillis < 0
        btnGems.isEnabled = data.cooldownMillis < 0
        tvGems.text = data.gems.toString()
        btnGems.setOnClickListener {
            reportTaskClick()
            saveGems(data.gems)
            saveClickTime()
            // Any positive value keeps the rebound button disabled until getData runs again.
            data.cooldownMillis = 86400000L
            adapter.notifyItemChanged(holder.layoutPosition)
            // The emit runs in viewModelScope, so it stops if the ViewModel is cleared first.
            viewModelScope.launch { _showDialog.emit(data.gems) }
        }
    }

    suspend fun getData(): GemsTaskModel.GemsDailyGiftItem {
        return withContext(Dispatchers.IO) {
            val gems = GemsTaskModel.GemsDailyGiftItem()
            val clickTime = getClickTime()
            val sdf: Format = SimpleDateFormat("yyyy-MM-dd")
            // -1 means the gift can be claimed; a timestamp means it was already claimed today
            val cooldownMillis =
                if (clickTime < 0) -1L
                else if (sdf.format(System.currentTimeMillis()) == sdf.format(clickTime))
                    // Two times on the same calendar day give the same yyyy-MM-dd string, so a
                    // claim earlier today yields a positive value here. A claim on any earlier day
                    // yields -1.
                    System.currentTimeMillis()
                else -1L
            gems.cooldownMillis = cooldownMillis
            // A non-numeric remote value makes toInt throw.
            gems.gems = RemoteConfigRepository.getString(TASK_DAILY, "100").toInt()
            gems
        }
    }

    fun showInterstitialAd(context: GemsCenterActivity, onAdClosed: () -> Unit) {
        val adConfig = AdManager.initAndGetSdk()
        // This is true only when every step of the chain is non-null and the slot has at least one
        // unit.
        if (adConfig?.slotCache?.getSlot("detailInterstitial")?.slotUnits.isNullOrEmpty() == false) {
            AdManager.showSplashAdWithListener(
                context,
                object : AdListener2() {
                    override fun onAdLoaded(slotId: String) {
                        AdManager.showSplashAdForSlot(context, slotId)
                    }

                    override fun onAdClosed(unitId: String) {
                        onAdClosed()
                    }

                    // Calling the callback on failure as well lets the caller go on whether or not
                    // an ad was shown.
                    override fun onAdFailed(unitId: String) {
                        onAdClosed()
                    }
                })
        } else {
            onAdClosed()
        }
    }

    private fun reportTaskClick() {
        val bundle = Bundle()
        // The counter goes up by one on each claim, so it counts claims rather than days in a row.
        val checkInDays = getCheckInDays() + 1
        saveCheckInDays(checkInDays)
        bundle.putString("time", checkInDays.toString())
        EventTracker.logEvent("task_daily", "click", bundle)
    }

    fun saveCheckInDays(days: Int) {
        PrefsUtils.putInt(CHECK_IN_DAYS, days)
    }

    fun saveClickTime() {
        PrefsUtils.putLong(TASK_DAILY, System.currentTimeMillis())
    }

    fun saveGems(gems: Int) {
        gemsRepository.addGems(gems)
    }

    /**
     * This returns true when the flag has never been stored; this class never writes it.
     */
    fun isFirstComplete() = PrefsUtils.getBoolean(GEMS_DAILY_FIRST, true)

    fun getClickTime() = PrefsUtils.getLong(TASK_DAILY, -1L)

    fun getCheckInDays() = PrefsUtils.getInt(CHECK_IN_DAYS, 0)
}
