/*
 * Suspends until the daily-gift view model returns its task item, and returns it unchanged.
 */
package activity

import model.GemsTaskModel

suspend fun GemsCenterActivity.dailyGiftJob(): GemsTaskModel.GemsDailyGiftItem {
    return dailyGiftViewModel.getData()
}
