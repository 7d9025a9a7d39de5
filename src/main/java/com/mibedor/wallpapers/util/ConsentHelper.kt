/*
 * Decides from the configuration locale's country whether to offer the ads consent setting and,
 * when asked, records the user's yes or no in prefs.
 */
package com.mibedor.wallpapers.util

import android.app.Activity
import com.mibedor.wallpapers.R
import com.mibedor.wallpapers.app.prefs
import org.jetbrains.anko.alert

/** The ads consent question, asked where the device's country is in the European Economic Area. */
class ConsentHelper(private val activity: Activity) {
    private val eeaCountries = setOf("AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE",
            "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE",
            "IS", "LI", "NO")

    /**
     * A de-DE locale gives country DE, which is in the set; en-US gives US, which is not.
     */
    fun shouldShowConsentSetting() =
            activity.resources.configuration.locale.country in eeaCountries

    fun changeConsent() {
        // Closing the dialog without pressing a button runs neither handler, so the stored answer
        // stays as it was.
        activity.alert(messageResource = R.string.consent_question, titleResource = R.string.change_consent) {
            positiveButton(android.R.string.yes) { prefs.adsConsentGiven = true }
            negativeButton(android.R.string.no) { prefs.adsConsentGiven = false }
        }.show()
    }
}
