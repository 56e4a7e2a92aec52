package repository

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.talsano.shortcut.common.utils.PrefsUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The one local store of the gem balance and the Gems Center's bookkeeping, kept in PrefsUtils.
 * Reached through GemsRepository.getInstance().
 */
class GemsDataSource internal constructor() {

    companion object {
        const val KEY_GEMS = "gems_balance"
        const val KEY_GUIDE = "gems_guide"
        const val KEY_NOTIFY_CLICKED = "gems_notify_clicked"
        const val KEY_REWARD_COUNT = "gems_reward_count"
        const val KEY_LAST_GEMS = "gems_last_video"
        const val KEY_LAST_GEMS_DAY = "gems_last_video_day"
        // Claim time of the daily gift, written by GemsDailyGiftViewModel.
        private const val KEY_DAILY_GIFT = "task_gift"
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private val balance = MutableLiveData(PrefsUtils.getInt(KEY_GEMS, 0))

    /**
     * One event per spend: true when the balance was too low, false when the gems were taken.
     * The value goes back to null right after it is delivered, so a screen that starts observing
     * later never acts on an old spend.
     */
    private val notEnough = MutableLiveData<Boolean?>(null)

    fun gemsBalance(): LiveData<Int> = balance

    fun notEnough(): LiveData<Boolean?> = notEnough

    fun getGems(): Int = PrefsUtils.getInt(KEY_GEMS, 0)

    @Synchronized
    fun addGems(gems: Int) {
        if (gems <= 0) return
        val total = getGems() + gems
        PrefsUtils.putInt(KEY_GEMS, total)
        onMain { balance.value = total }
    }

    /**
     * Takes cost gems when the balance covers it, then tells the observers of notEnough(): false
     * (unlock now) or true (open the Gems Center).
     */
    fun spendGems(cost: Int) {
        val paid = synchronized(this) {
            val gems = getGems()
            if (cost < 0 || gems < cost) {
                false
            } else {
                PrefsUtils.putInt(KEY_GEMS, gems - cost)
                true
            }
        }
        val total = getGems()
        onMain {
            balance.value = total
            notEnough.value = !paid
            notEnough.value = null
        }
    }

    /** The gems guide shows until the user opens the Gems Center. */
    fun shouldShowGuide(): Boolean = PrefsUtils.getBoolean(KEY_GUIDE, true)

    /** Opening the Gems Center clears the guide. */
    fun clearTaskClicked() {
        PrefsUtils.putBoolean(KEY_GUIDE, false)
    }

    /** True when a free task waits again: today's daily gift is not claimed yet. */
    suspend fun isUnlocked(): Boolean {
        val claimTime = PrefsUtils.getLong(KEY_DAILY_GIFT, -1L)
        return claimTime < 0 || day(claimTime) != day(System.currentTimeMillis())
    }

    fun setNotifyClicked() {
        PrefsUtils.putBoolean(KEY_NOTIFY_CLICKED, true)
    }

    /** How many rewarded videos have paid gems so far. */
    fun getRewardCount(): Int = PrefsUtils.getInt(KEY_REWARD_COUNT, 0)

    fun addRewardCount() {
        PrefsUtils.putInt(KEY_REWARD_COUNT, getRewardCount() + 1)
    }

    /** The gems the last rewarded video of today paid; 0 on a new day. */
    fun lastGems(): Int =
        if (PrefsUtils.getString(KEY_LAST_GEMS_DAY) == day(System.currentTimeMillis())) PrefsUtils.getInt(KEY_LAST_GEMS, 0) else 0

    /** Forgets the last video reward (not the balance). */
    fun clear() {
        PrefsUtils.remove(KEY_LAST_GEMS)
        PrefsUtils.remove(KEY_LAST_GEMS_DAY)
    }

    /** Records the gems the last rewarded video paid (not the balance). */
    fun saveGems(gems: Int) {
        PrefsUtils.putInt(KEY_LAST_GEMS, gems)
        PrefsUtils.putString(KEY_LAST_GEMS_DAY, day(System.currentTimeMillis()))
    }

    private fun day(time: Long): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(time))

    private fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }
}
