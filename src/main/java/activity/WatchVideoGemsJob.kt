/*
 * Suspends for the watch-video view model's gem count, the same call that rewardGemsJob makes.
 */
package activity

suspend fun GemsCenterActivity.watchVideoGemsJob(): Int {
    return watchVideoViewModel.getGems()
}
