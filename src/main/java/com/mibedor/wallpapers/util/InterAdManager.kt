/*
 * Keeps one interstitial ad for an activity. It loads an ad when the manager is built, holds it
 * until it is shown, and reports progress to the InterCallback. showInterstitial shows a held ad;
 * when none is held, it marks a pending request and starts a load. The load callbacks then answer
 * with onInterReadyToShow or onInterFailedToLoad. The interstitialAd field is set on load and
 * cleared once the ad appears, so isInterReady is false after a display until another load
 * completes.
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
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.mibedor.wallpapers.R
import com.mibedor.wallpapers.ads.InterCallback
import com.mibedor.wallpapers.app.prefs

class InterAdManager(private val activity: AppCompatActivity, private val callback: InterCallback) {
    private var interstitialAd: InterstitialAd? = null
    /**
     * True only between a show request that found no ad and the next load result. It decides
     * whether a load failure is reported to the caller.
     */
    private var shouldShowInter = false
    /**
     * Built once per manager, so the consent choice read at construction applies to every later
     * load. Each load calls build() to get a new request.
     */
    private val requestBuilder: AdRequest.Builder

    init {
        val builder = AdRequest.Builder()
        // Without consent only non-personalized ads are requested
        if (!prefs.adsConsentGiven){
            val networkExtras = Bundle()
            networkExtras.putString("npa", "1")
            builder.addNetworkExtrasBundle(AdMobAdapter::class.java, networkExtras)
        }
        requestBuilder = builder
    }

    val fullScreenContentCallback = object: FullScreenContentCallback() {

        override fun onAdDismissedFullScreenContent() {
            callback.onInterClosed()
        }

        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            // interstitialAd is left set, so isInterReady stays true and a later show retries the
            // same ad. The caller hears of the failure so a waiting action does not hang.
            shouldShowInter = false
            callback.onInterFailedToLoad()
        }

        override fun onAdShowedFullScreenContent() {
            interstitialAd = null
        }
    }

    /**
     * Runs after fullScreenContentCallback is initialized, because Kotlin runs initializers in
     * declaration order and onAdLoaded attaches that property to the ad.
     */
    init {
        loadInterstitial()
    }

    fun isInterReady() = interstitialAd != null

    fun loadInterstitial(){
        val adRequest = requestBuilder.build()
        InterstitialAd.load(activity, activity.getString(R.string.admob_interstitial_unit_id), adRequest, object : InterstitialAdLoadCallback() {

            override fun onAdLoaded(ad: InterstitialAd) {
                interstitialAd = ad
                interstitialAd?.fullScreenContentCallback = fullScreenContentCallback
                // The pending request is answered here, so a later background load fails silently.
                shouldShowInter = false
                callback.onInterReadyToShow()
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                super.onAdFailedToLoad(loadAdError)
                Log.d("blabl", "onAdFailedToLoad: ${loadAdError.responseInfo}")
                if (shouldShowInter){
                    callback.onInterFailedToLoad()
                    shouldShowInter = false
                }
            }

        })
    }

    fun showInterstitial(){
        Log.d("blabl", "showInterstitial")
        if (isInterReady()){
            interstitialAd?.show(activity)
            shouldShowInter = false
        } else {
            shouldShowInter = true
            // Each call made while no ad is ready starts another load.
            loadInterstitial()
        }
    }

}
