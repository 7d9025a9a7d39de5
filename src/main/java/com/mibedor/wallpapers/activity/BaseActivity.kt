/*
 * Base screen that inflates the layout a subclass supplies through layoutId, then shows the
 * adBanner view and loads a banner ad into it. If ads consent is not stored as given, the request
 * carries AdMob's "npa"=1 extra, which asks for non-personalized ads.
 */
package com.mibedor.wallpapers.activity

import android.os.Bundle
import android.view.View
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.mibedor.wallpapers.R
import com.mibedor.wallpapers.app.prefs

abstract class BaseActivity : MainBaseActivity() {
    /**
     * Read once in onCreate, and that layout must contain an AdView with id adBanner.
     */
    abstract var layoutId: Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutId)

        val adView = findViewById<AdView>(R.id.adBanner)
        adView.visibility = View.VISIBLE

        val adRequestBuilder = AdRequest.Builder()
        if (!prefs.adsConsentGiven) {
            val extras = Bundle()
            extras.putString("npa", "1")
            adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
        }
        findViewById<AdView>(R.id.adBanner).loadAd(adRequestBuilder.build())
    }
}
