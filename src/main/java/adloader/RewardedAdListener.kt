package adloader

import adlistener.AdListener2

/** Events of a rewarded ad: those of any ad, plus the reward. */
abstract class RewardedAdListener : AdListener2() {
    /** The user earned the reward. */
    open fun onAdReward(unitId: String) {}
}
