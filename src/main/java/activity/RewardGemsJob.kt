/*
 * Suspends for the watch-video view model's gem count, which the reward dialog shows as its
 * amount.
 */
package activity

suspend fun GemsCenterActivity.rewardGemsJob(): Int {
    return watchVideoViewModel.getGems()
}
