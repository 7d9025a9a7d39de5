/* Stand-in for the Google Mobile Ads interstitial (see ../Ads.kt). */
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdActivity
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.loadLater

class InterstitialAd private constructor() {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    fun show(activity: Activity) = AdActivity.show(activity, fullScreenContentCallback, null)

    companion object {
        /** Set by a test: every load fails until it is cleared. */
        var failLoads = false

        // This ignores context, adUnitId and adRequest, which the SDK sends with its ad request.
        fun load(context: Context, adUnitId: String, adRequest: AdRequest, callback: InterstitialAdLoadCallback) =
                loadLater(callback, InterstitialAd(), failLoads)
    }
}

abstract class InterstitialAdLoadCallback : AdLoadCallback<InterstitialAd>()
