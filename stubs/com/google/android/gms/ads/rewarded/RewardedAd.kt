/* Stand-in for the Google Mobile Ads rewarded ad (see ../Ads.kt). */
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdActivity
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.loadLater

class RewardedAd private constructor() {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    fun show(activity: Activity, listener: OnUserEarnedRewardListener) =
            AdActivity.show(activity, fullScreenContentCallback, listener)

    companion object {
        /** Set by a test: every load fails until it is cleared. */
        var failLoads = false

        // This ignores context, adUnitId and adRequest, which the SDK sends with its ad request.
        fun load(context: Context, adUnitId: String, adRequest: AdRequest, callback: RewardedAdLoadCallback) =
                loadLater(callback, RewardedAd(), failLoads)
    }
}

abstract class RewardedAdLoadCallback : AdLoadCallback<RewardedAd>()
