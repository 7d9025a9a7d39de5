/*
 * Keeps one rewarded ad for an activity. It loads an ad at construction, holds it in
 * rewardedVideoAd, and reports through the RewardedCallback. showRewarded displays a held ad, or
 * records a pending request and loads one. A successful load then reports readiness and, if a
 * request is pending, shows the ad at once. The reward listener only sets isRewarded during
 * playback. The dismissal callback turns that flag into onRewarded and resets it, so the reward is
 * reported once for each display in which it was earned.
 */
package com.mibedor.wallpapers.util

import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.mibedor.wallpapers.R
import com.mibedor.wallpapers.ads.RewardedCallback
import com.mibedor.wallpapers.app.prefs

class RewardedAdManager(private val activity: AppCompatActivity, private val callback: RewardedCallback) {
    private var rewardedVideoAd: RewardedAd? = null
    /**
     * Set by the reward listener while the ad plays and read when the ad is dismissed. It is reset
     * there, so a later display without a reward reports nothing.
     */
    private var isRewarded = false
    /**
     * Marks a show request made while no ad was held. It makes a load failure get reported and a
     * load success show the ad immediately.
     */
    private var shouldShowRewarded = false

    init {
        loadRewardedVideoAd()
    }

    val fullScreenContentCallback = object: FullScreenContentCallback() {

        override fun onAdDismissedFullScreenContent() {
            // The caller hears of the reward on dismissal, only when the user earned it.
            if (isRewarded) callback.onRewarded()
            isRewarded = false
        }

        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            shouldShowRewarded = false
        }

        override fun onAdShowedFullScreenContent() {
            // Clearing the field on display makes isRewardedReady false, so the next showRewarded
            // starts a fresh load.
            rewardedVideoAd = null
        }
    }

    fun isRewardedReady() = rewardedVideoAd != null

    private fun loadRewardedVideoAd() {
        // A new builder is made for each load, so the consent setting is read again every time.
        val builder = AdRequest.Builder()
        // Without consent only non-personalized ads are requested
        if (!prefs.adsConsentGiven){
            val networkExtras = Bundle()
            networkExtras.putString("npa", "1")
            builder.addNetworkExtrasBundle(AdMobAdapter::class.java, networkExtras)
        }

        RewardedAd.load(activity, activity.getString(R.string.admob_rewarded_unit_id), builder.build(), object : RewardedAdLoadCallback() {
            // Failures are reported only when a show was requested, so the caller can fall back.
            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                super.onAdFailedToLoad(loadAdError)
                if (shouldShowRewarded) {
                    callback.onRewardedFailedToLoad()
                    shouldShowRewarded = false
                }
            }

            override fun onAdLoaded(ad: RewardedAd) {
                super.onAdLoaded(ad)
                rewardedVideoAd = ad
                rewardedVideoAd?.fullScreenContentCallback = fullScreenContentCallback
                callback.onRewardedReadyToShow()
                if (shouldShowRewarded) {
                    // The ad is already stored, so showRewarded takes its ready branch and does
                    // not load again.
                    showRewarded()
                    shouldShowRewarded = false
                }
            }
        })
    }

    fun showRewarded(){
        Log.d("blabl", "showRewarded")
        if (isRewardedReady()){
            rewardedVideoAd?.show(activity, OnUserEarnedRewardListener {
                Log.d("blabl", "onRewarded. type = ${it.type}, amount = ${it.amount}")
                isRewarded = true
            })
        } else {
            shouldShowRewarded = true
            loadRewardedVideoAd()
        }
    }

    fun onActivityPause() {
    }

    fun onActivityResume() {
    }

    fun onActivityDestroy() {
    }
}
