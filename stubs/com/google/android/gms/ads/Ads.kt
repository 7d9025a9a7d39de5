/*
 * Stand-in for the Google Mobile Ads SDK (an ad service no registry serves here): a banner that
 * shows the word "Ad", ads that load a moment later on the main thread, and a plain full-screen
 * AdActivity that a tap (the ad watched to its end) or back (skipped) closes.
 */
package com.google.android.gms.ads

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView

class AdRequest private constructor(private val extras: Map<Class<*>, Bundle>) {
    fun getNetworkExtrasBundle(adapterClass: Class<*>): Bundle? = extras[adapterClass]

    class Builder {
        private val extras = mutableMapOf<Class<*>, Bundle>()

        fun addNetworkExtrasBundle(adapterClass: Class<*>, networkExtras: Bundle) = apply { extras[adapterClass] = networkExtras }

        fun build() = AdRequest(extras.toMap())
    }
}

/**
 * A TextView in this stub, unlike the SDK's AdView, which is a ViewGroup.
 */
class AdView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {
    var request: AdRequest? = null
        private set

    init {
        text = "Ad"
        gravity = Gravity.CENTER
        setBackgroundColor(Color.LTGRAY)
    }

    /**
     * This only stores the request so tests can read it back, whereas the SDK's AdView fetches and
     * shows an ad.
     */
    fun loadAd(adRequest: AdRequest) {
        request = adRequest
    }
}

open class AdError(val code: Int, val message: String)

class LoadAdError(code: Int, message: String) : AdError(code, message) {
    /**
     * Always null in this stub; the SDK gives a ResponseInfo object here, or null.
     */
    val responseInfo: String? = null
}

abstract class AdLoadCallback<T> {
    open fun onAdLoaded(ad: T) {}
    open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
}

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
    open fun onAdShowedFullScreenContent() {}
}

class RewardItem(val type: String, val amount: Int)

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(rewardItem: RewardItem)
}

/** Hands [ad] to [callback] half a second later on the main thread, or a no-fill error when [fail]. */
fun <T> loadLater(callback: AdLoadCallback<T>, ad: T, fail: Boolean) {
    Handler(Looper.getMainLooper()).postDelayed({
        if (fail) callback.onAdFailedToLoad(LoadAdError(3, "No fill")) else callback.onAdLoaded(ad)
    }, 500)
}

class AdActivity : Activity() {
    private var watched = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply {
            text = "Ad"
            textSize = 48f
            gravity = Gravity.CENTER
            setOnClickListener { watched = true; finish() }
        })
    }

    override fun finish() {
        super.finish()
        onClose?.invoke(watched)
        onClose = null
    }

    companion object {
        private var onClose: ((Boolean) -> Unit)? = null

        fun show(activity: Activity, callback: FullScreenContentCallback?, listener: OnUserEarnedRewardListener?) {
            onClose = { watched ->
                if (watched) listener?.onUserEarnedReward(RewardItem("reward", 1))
                callback?.onAdDismissedFullScreenContent()
            }
            callback?.onAdShowedFullScreenContent()
            activity.startActivity(Intent(activity, AdActivity::class.java))
        }
    }
}
