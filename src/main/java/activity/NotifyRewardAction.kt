/*
 * A no-argument function object that, when invoked, opens the activity's reward dialog.
 */
package activity

class NotifyRewardAction(val activity: GemsCenterActivity) : () -> Unit {
    override fun invoke() {
        activity.showRewardDialog()
    }
}
