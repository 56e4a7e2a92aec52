/*
 * Suspends for the share view model's task item, which may be null, and returns it.
 */
package activity

import model.GemsTaskModel

suspend fun GemsCenterActivity.shareJob(): GemsTaskModel.GemsShareItem? {
    return shareViewModel.getData()
}
