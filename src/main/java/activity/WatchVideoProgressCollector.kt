/*
 * Reacts to a flag collected from a flow: true opens the watch-video dialog, and false hides the
 * progress overlays on both the watch-video and reward dialogs.
 */
package activity

import android.view.View
import com.magicwidget.themepack.iconchanger.allfree.R
import kotlinx.coroutines.flow.FlowCollector

class WatchVideoProgressCollector(val activity: GemsCenterActivity) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            activity.showWatchVideoDialog()
        } else {
            activity.watchVideoDialog?.findViewById<View>(R.id.rlProgress)?.visibility = View.GONE
            // This undoes the overlay that the reward dialog's OK button shows.
            activity.rewardDialog?.findViewById<View>(R.id.rlProgress)?.visibility = View.GONE
        }
    }
}
