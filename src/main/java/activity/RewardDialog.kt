/*
 * Builds the gems reward dialog once and caches it on the activity, then fills in the current
 * reward gem count and shows it. OK reveals a progress overlay and requests a rewarded ad, while
 * close dismisses. Show, OK and close are logged as task_adpop events.
 */
package activity

import analytics.EventTracker
import android.view.View
import android.widget.TextView
import com.talsano.shortcut.common.utils.SystemUtils
import com.talsano.shortcut.common.widget.CustomDialog
import com.magicwidget.themepack.iconchanger.allfree.R
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

suspend fun GemsCenterActivity.loadRewardDialog() {
    // An async that is awaited at once inside coroutineScope acts like a direct suspending call:
    // the dialog waits for the gem count and any failure is rethrown here.
    val rewardGems = coroutineScope { async { rewardGemsJob() }.await() }
    // The builder runs only on the first call. Later calls reuse the cached dialog but still
    // refresh its text and dismiss listener.
    if (rewardDialog == null) {
        val builder = CustomDialog.Builder(this).apply {
            cancelOnTouchOutside = false
            cancelable = true
            inflateLayout(R.layout.dialog_gems_reward)
            themeResId = R.style.Dialog
            width = SystemUtils.screenWidth
            height = SystemUtils.getScreenHeight()
            setClickListener(R.id.ok,
                View.OnClickListener {
                    // WatchVideoProgressCollector hides this overlay again when it receives false.
                    rewardDialog?.findViewById<View>(R.id.rlProgress)?.visibility = View.VISIBLE
                    watchVideoViewModel.loadRewardAd(this@loadRewardDialog)
                    EventTracker.logEvent("task_adpop", "ok")
                },
            )
            setClickListener(R.id.ivClose, View.OnClickListener {
                dismissGemsDialog()
            })
        }
        rewardDialog = builder.build()
    }
    val view = rewardDialog?.findChildView(R.id.content) as TextView?
    setWatchVideoUi(0, rewardGems, null, view)
    rewardDialog?.setOnDismissListener {
        EventTracker.logEvent("task_adpop", "close")
    }
    EventTracker.logEvent("task_adpop", "show")
    rewardDialog?.show()
}
