/*
 * Suspends until the watch-video view model returns its task item, and returns it.
 */
package activity

import model.GemsTaskModel

suspend fun GemsCenterActivity.watchVideoJob(): GemsTaskModel.GemsWatchVideoItem {
    return watchVideoViewModel.getData()
}
