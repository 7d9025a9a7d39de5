/*
 * Creates the process-wide prefs object when the application starts. Prefs maps each setting to a
 * SharedPreferences key, reading it on every get and writing it on every set.
 */
package com.mibedor.wallpapers.app

import android.app.Application
import android.content.Context

/**
 * Touching prefs before WallpapersApp.onCreate has run throws
 * UninitializedPropertyAccessException.
 */
lateinit var prefs: Prefs

class WallpapersApp : Application() {
    override fun onCreate() {
        super.onCreate()
        prefs = Prefs(this)
    }
}

class Prefs(context: Context) {
    private val sp = context.getSharedPreferences("prefs", Context.MODE_PRIVATE)

    /**
     * apply() updates memory at once and writes to disk in the background; the defaults are false,
     * an empty string and zero.
     */
    var adsConsentGiven: Boolean
        get() = sp.getBoolean("adsConsentGiven", false)
        set(value) = sp.edit().putBoolean("adsConsentGiven", value).apply()

    var isAutoChangerEnabled: Boolean
        get() = sp.getBoolean("isAutoChangerEnabled", false)
        set(value) = sp.edit().putBoolean("isAutoChangerEnabled", value).apply()

    var autoChangerFolderName: String
        get() = sp.getString("autoChangerFolderName", "")!!
        set(value) = sp.edit().putString("autoChangerFolderName", value).apply()

    var autoChangerIntervalHours: Int
        get() = sp.getInt("autoChangerIntervalHours", 0)
        set(value) = sp.edit().putInt("autoChangerIntervalHours", value).apply()
}
