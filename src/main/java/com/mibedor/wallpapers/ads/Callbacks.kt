/*
 * Listeners for interstitial and rewarded ad events: ready, failed to load, closed or rewarded.
 */
package com.mibedor.wallpapers.ads

interface InterCallback {
    fun onInterReadyToShow()
    fun onInterFailedToLoad()
    fun onInterClosed()
}

interface RewardedCallback {
    fun onRewardedReadyToShow()
    fun onRewarded()
    fun onRewardedFailedToLoad()
}
