/*
 * Asks the daily-gift view model to show an interstitial ad, passing a callback that opens the
 * reward dialog.
 */
package activity

fun GemsCenterActivity.showDailyGiftInterstitial() {
    dailyGiftViewModel.showInterstitialAd(this) {
        showRewardDialog()
    }
}
