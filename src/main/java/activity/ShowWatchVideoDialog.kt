/*
 * Updates the gem count after a reward video and then shows or refreshes the watch-video dialog.
 * It waits for the activity's gem job, writes that count back to the repository, and builds the
 * dialog only once, caching it on the activity. After filling the dialog's text, it either hides
 * the loading view if the dialog is already open or attaches a dismiss listener and shows it.
 */
package activity

import analytics.EventTracker
import android.view.View
import android.widget.TextView
import com.talsano.shortcut.app.vip.VipDialogHelper
import com.talsano.shortcut.common.utils.SystemUtils
import com.talsano.shortcut.common.widget.CustomDialog
import com.magicwidget.themepack.iconchanger.allfree.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import repository.GemsRepository

internal suspend fun CoroutineScope.showWatchVideoDialog(activity: GemsCenterActivity) {
    // Any open reward dialog is closed first, so the two dialogs never appear together.
    activity.rewardDialog?.dismiss()
    activity.rewardDialog = null
    val lastGemsDeferred = async { activity.watchVideoGemsJob() }

    val lastGems = lastGemsDeferred.await()
    val gemsRepository = GemsRepository.getInstance()
    // The stored value is read before the repository is rewritten below. If the returned count
    // equals it, the target stays the same; otherwise it is ten more, so 30 against a stored 20
    // gives 40.
    val targetGems = if (lastGems == gemsRepository.lastGems()) lastGems else lastGems + 10

    gemsRepository.clear()
    gemsRepository.saveGems(lastGems)

    // Later calls reuse the cached dialog and only refresh its text.
    if (activity.watchVideoDialog == null) {
        val builder = CustomDialog.Builder(activity).apply {
            cancelOnTouchOutside = false
            cancelable = true
            inflateLayout(R.layout.dialog_gems_video)
            themeResId = R.style.Dialog
            width = SystemUtils.screenWidth
            height = SystemUtils.getScreenHeight()
            setClickListener(R.id.ok) {
                activity.watchVideoDialog?.findViewById<View>(R.id.rlProgress)?.visibility = View.VISIBLE
                activity.watchVideoViewModel.loadRewardAd(activity)
                EventTracker.logEvent("task_adpop", "ok")
            }
            setClickListener(R.id.ivClose) { _ -> activity.dismissGemsDialog() }
            activity.watchVideoDialog = build()
        }
    }

    val content = activity.watchVideoDialog?.findChildView(R.id.content) as TextView?
    val title = activity.watchVideoDialog?.findChildView(R.id.tvTitle) as TextView?
    activity.setWatchVideoUi(lastGems, targetGems, title, content)
    activity.refreshVideoItem(targetGems)

    // When the dialog is already open, it is not shown again and no second dismiss listener is
    // added.
    if (activity.watchVideoDialog?.isShowing == true) {
        // 弹窗已在展示时，只隐藏加载进度
        activity.watchVideoDialog?.findViewById<View>(R.id.rlProgress)?.visibility = View.GONE
        return
    }
    // Closing the dialog logs a close event and then opens the VIP dialog for the gems source.
    activity.watchVideoDialog?.setOnDismissListener {
        EventTracker.logEvent("task_adpop", "close")
        VipDialogHelper.show(activity, VipDialogHelper.sourceGems)
    }
    EventTracker.logEvent("task_adpop", "show")
    activity.watchVideoDialog?.show()
}
