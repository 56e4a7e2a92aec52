/*
 * Runs the daily share task, which allows up to three shares a day, each granting a remote-config
 * amount of gems. getData runs on the IO dispatcher and rebuilds the row from preferences. It
 * resets the count to 3 when no share time is stored or the stored time falls on another day, and
 * it returns null once the day's count is used up. convert binds the row, and on click it stamps
 * the first share's time, lowers and saves the count, credits gems, removes the row at zero and
 * opens a share chooser. The time and count keys are the state shared by these two paths.
 */
package viewmodel

import adapter.GemsCenterAdapter
import analytics.EventTracker
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModel
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.talsano.shortcut.common.config.RemoteConfigRepository
import com.talsano.shortcut.common.utils.PrefsUtils
import com.magicwidget.themepack.iconchanger.allfree.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import model.GemsTaskModel
import repository.GemsDataSource
import repository.GemsRepository
import java.text.SimpleDateFormat
import java.util.Date

class GemsShareViewModel : ViewModel() {

    companion object {
        // 上一次分享的时间
        const val TASK_SHARE_TIME = "task_share_time"
    }

    /**
     * It is declared var, so a different GemsDataSource can be assigned in place of the singleton.
     */
    var gemsRepository: GemsDataSource = GemsRepository.getInstance()

    /**
     * This key serves as both the preference key for the remaining count and the remote config key
     * for the reward.
     */
    private val TASK_SHARE = "task_share"

    fun convert(
        holder: BaseViewHolder,
        data: GemsTaskModel.GemsShareItem,
        adapter: GemsCenterAdapter
    ) {
        holder.setImageResource(R.id.ivIcon, R.drawable.ic_gems_share)
        holder.setText(R.id.tvContent, R.string.gems_share)
        holder.setText(R.id.tvCount, data.count.toString())
        holder.setVisible(R.id.tvCount, true)

        val btnGems = holder.getView<View>(R.id.btnGems)
        holder.setText(R.id.tvGems, data.gemsAmount.toString())
        btnGems.setOnClickListener {
            val bundle = Bundle()
            EventTracker.logEvent("task_share", "click", bundle)

            // A count of 3 marks the day's first share, so the day is stamped only then, and
            // getData compares later loads against this time.
            if (data.count == 3) {
                saveShareTime()
            }
            // The model is changed in place, so three clicks go 3→2→1→0. Gems are credited before
            // the share sheet opens.
            data.count--
            saveGems(data.gemsAmount)
            saveShareCount(data.count)
            try {
                val count = data.count
                if (count <= 0) {
                    // At zero the row leaves the list now, and because the saved count is 0,
                    // getData returns null for the rest of the day.
                    adapter.data.removeAt(holder.layoutPosition)
                    adapter.notifyItemRemoved(holder.layoutPosition)
                } else {
                    holder.setText(R.id.tvCount, data.count.toString())
                }
                val downUrl =
                    "https://play.google.com/store/apps/details?id=com.talsano.widget.theme.shortcut&referrer=utm_source%3Dutm_source=share_button"
                val text: String = it.context.getString(R.string.option_share, downUrl)
                val i = Intent(Intent.ACTION_SEND)
                i.setType("text/plain")
                i.putExtra(Intent.EXTRA_TEXT, text)
                // FLAG_ACTIVITY_NEW_TASK lets the chooser start even when the view's context is
                // not an activity.
                i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                it.context.startActivity(Intent.createChooser(i, "Share"))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * For example, a stored time from today with a stored count of 2 gives count 2, and a stored
     * count of 0 gives null. A stored time from yesterday gives count 3 and clears both keys.
     */
    suspend fun getData(): GemsTaskModel.GemsShareItem? {
        return withContext(Dispatchers.IO) {

            val obj = GemsTaskModel.GemsShareItem()

            // Only the yyyy-MM-dd part of each timestamp is compared, in the default time zone, so
            // the day rolls over at local midnight.
            val df = SimpleDateFormat("yyyy-MM-dd")
            val time = getShareTime()
            // A value of -1 is the getLong default and means no share has been stamped yet.
            if (time >= 0) {
                val currentTimeMillis = System.currentTimeMillis()
                val currentDate = df.format(Date(currentTimeMillis))
                val regDate: String = df.format(Date(time))
                if (currentDate == regDate) {
                    val count = PrefsUtils.getInt(TASK_SHARE, 3)
                    if (count > 0) {
                        obj.count = count
                    } else return@withContext null
                } else {
                    obj.count = 3
                    PrefsUtils.remove(TASK_SHARE_TIME)
                    PrefsUtils.remove(TASK_SHARE)
                }
            } else {
                obj.count = 3
                PrefsUtils.remove(TASK_SHARE_TIME)
                PrefsUtils.remove(TASK_SHARE)
            }
            // The reward defaults to 10 gems, and toInt throws on a non-numeric config value.
            obj.gemsAmount = RemoteConfigRepository.getString(TASK_SHARE, "10").toInt()
            obj
        }
    }

    fun getShareTime(): Long {
        return PrefsUtils.getLong(TASK_SHARE_TIME, -1)
    }

    fun saveGems(amount: Int) {
        gemsRepository.addGems(amount)
    }

    fun saveShareCount(count: Int) {
        PrefsUtils.putInt(TASK_SHARE, count)
    }

    fun saveShareTime() {
        PrefsUtils.putLong(TASK_SHARE_TIME, System.currentTimeMillis())
    }
}
