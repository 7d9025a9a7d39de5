/*
 * Robolectric tests of the settings screen against a media-store provider registered under the
 * MediaStore authority. They cover the folder chooser's permission request and its sorted,
 * distinct folders, the interval chooser and the checks made before saving. They also cover the
 * repeating alarm and the image it sets as wallpaper, the privacy link, and the ads consent row
 * with its effect on ad requests.
 */
package com.mibedor.wallpapers

import android.app.AlarmManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdView
import com.mibedor.wallpapers.activity.SettingsActivity
import com.mibedor.wallpapers.app.prefs
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** MediaStore's images for the tests: each row a file path and its folder, filtered by a folder argument. */
class FakeMediaStore : ContentProvider() {
    override fun onCreate() = true

    /**
     * Every requested column except DATA is filled with the folder, so a query for folder names
     * gets one row per image; with the argument Animals, only the red file's row comes back.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor {
        val cursor = MatrixCursor(projection)
        for ((path, folder) in rows) {
            if (args.isNullOrEmpty() || args[0] == folder) {
                cursor.addRow(projection!!.map { if (it == MediaStore.Images.Media.DATA) path else folder })
            }
        }
        return cursor
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        /**
         * Shared by every provider instance and every test in the process; setUp reassigns it
         * before each test.
         */
        var rows = listOf<Pair<String, String>>()
    }
}

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    @Before
    fun setUp() {
        Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
        // Camera appears twice, around Animals, so the expected chooser list of Animals then
        // Camera shows that duplicates are merged and names are sorted.
        FakeMediaStore.rows = listOf(image("Camera", Color.BLUE), image("Animals", Color.RED), image("Camera", Color.BLUE))
    }

    @After
    fun tearDown() = resetStandIns()

    private fun image(folder: String, color: Int): Pair<String, String> {
        // Each row is a real 4×4 single-colour PNG in the cache dir, so the alarm test can tell
        // from a pixel which folder's image became the wallpaper.
        val file = File.createTempFile(folder, ".png", app.cacheDir)
        val bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file.path to folder
    }

    private fun launch() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    private fun SettingsActivity.click(id: Int) = findViewById<View>(id).performClick()

    private fun SettingsActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun pick(item: String) {
        // Picks an item by its label, finding its index in the latest dialog's item list, then
        // idles so that posted work runs.
        shadowOf(latestDialog()).clickOnItem(shadowOf(latestDialog()).items.indexOf(item))
        idle()
    }

    /** Taps the folder row until the media query has delivered, then picks [folder]. */
    private fun SettingsActivity.pickFolder(folder: String) {
        // click returns performClick's result, so the condition keeps retrying the tap until the
        // chooser opens with items, because the folder query arrives asynchronously.
        waitFor { click(R.id.bSetFolder) && shadowOf(latestDialog()).items.isNotEmpty() }
        pick(folder)
    }

    @Test
    fun folderChooserAsksPermissionThenOffersSortedFolders() {
        val activity = launch()
        activity.click(R.id.bSetFolder)
        // The first tap only requests storage permission; the chooser appears after the grant.
        assertEquals(SettingsActivity.LOADER_ID, shadowOf(activity).lastRequestedPermission.requestCode)
        grantStorage(activity, 1)
        waitFor { latestDialog() != null }
        assertArrayEquals(arrayOf("Animals", "Camera"), shadowOf(latestDialog()).items)
        pick("Camera")
        assertEquals("Camera", activity.text(R.id.tvFolder))
    }

    @Test
    fun foldersStayOfferedAfterRotation() {
        shadowOf(app).grantPermissions(*storage)
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        controller.get().pickFolder("Animals")
        // recreate() simulates a rotation, and the folders must be offered at once on the next
        // tap.
        controller.recreate().get().click(R.id.bSetFolder)
        assertArrayEquals(arrayOf("Animals", "Camera"), shadowOf(latestDialog()).items)
    }

    @Test
    fun intervalChooserOffersTenIntervals() {
        val activity = launch()
        activity.click(R.id.bSetInterval)
        // There are ten choices, and picking two days must show the matching every-days summary.
        assertEquals(10, shadowOf(latestDialog()).items.size)
        pick(app.getString(R.string.days, 2))
        assertEquals(app.getString(R.string.every_days, 2), activity.text(R.id.tvInterval))
    }

    @Test
    fun enablingNeedsFolderAndInterval() {
        shadowOf(app).grantPermissions(*storage)
        val activity = launch()
        activity.click(R.id.sEnableWallpaperChanger)
        // Enabling with no folder must refuse to leave and show the folder error. With a folder
        // but no interval it must refuse with the interval error, and nothing is saved.
        activity.click(R.id.ibBack)
        assertEquals(app.getString(R.string.changer_error_folder_not_set), toast())
        activity.pickFolder("Animals")
        activity.click(R.id.ibBack)
        assertEquals(app.getString(R.string.changer_error_interval_not_set), toast())
        assertFalse(activity.isFinishing)
        assertFalse(prefs.isAutoChangerEnabled)
        assertEquals("", prefs.autoChangerFolderName)
    }

    @Test
    fun savedChangerSchedulesAlarmThatSetsFolderImageAndSwitchingOffCancelsIt() {
        shadowOf(app).grantPermissions(*storage)
        val activity = launch()
        activity.click(R.id.sEnableWallpaperChanger)
        activity.pickFolder("Animals")
        activity.click(R.id.bSetInterval)
        pick(app.getString(R.string.day))
        val before = System.currentTimeMillis()
        activity.click(R.id.ibBack)
        assertTrue(activity.isFinishing)
        assertTrue(prefs.isAutoChangerEnabled)
        assertEquals("Animals", prefs.autoChangerFolderName)
        assertEquals(24, prefs.autoChangerIntervalHours)

        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.RTC, alarm.type)
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval)
        // Picking one day stores 24 hours, and the first trigger must fall one interval after
        // saving: the trigger time minus INTERVAL_DAY lies between the time taken before the tap
        // and now.
        assertTrue(alarm.triggerAtTime - AlarmManager.INTERVAL_DAY in before..System.currentTimeMillis())
        alarms.fireAlarm(alarm)
        idle()
        // Only the red Animals image matches the saved folder, so the random pick is forced and
        // the wallpaper's pixel must be red.
        assertEquals(Color.RED, ShadowWallpaperManager.wallpaper!!.getPixel(0, 0))

        val again = launch()
        // Switching the changer off and saving again must cancel the alarm and clear the enabled
        // flag.
        again.click(R.id.sEnableWallpaperChanger)
        again.click(R.id.ibBack)
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertFalse(prefs.isAutoChangerEnabled)
    }

    @Test
    fun privacyPolicyOpensLink() {
        val activity = launch()
        activity.click(R.id.tvPrivacyPolicy)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(app.getString(R.string.privacy_policy_link), intent.dataString)
    }

    /**
     * Each call launches a fresh activity so that the banner's request reflects the current
     * consent; npa is read from the AdMob extras.
     */
    private fun npaOfNewAdRequest() = launch().findViewById<AdView>(R.id.adBanner).request!!
            .getNetworkExtrasBundle(AdMobAdapter::class.java)?.getString("npa")

    @Test
    @Config(qualifiers = "de-rDE")
    fun consentRowInEeaStoresAnswerThatAdRequestsFollow() {
        val activity = launch()
        assertTrue(activity.findViewById<View>(R.id.tvChangeConsent).visibility == View.VISIBLE)
        // Before any answer npa is 1; a yes removes it and a no brings it back.
        assertEquals("1", npaOfNewAdRequest())
        activity.click(R.id.tvChangeConsent)
        clickDialog()
        assertTrue(prefs.adsConsentGiven)
        assertNull(npaOfNewAdRequest())
        activity.click(R.id.tvChangeConsent)
        clickDialog(android.content.DialogInterface.BUTTON_NEGATIVE)
        assertFalse(prefs.adsConsentGiven)
        assertEquals("1", npaOfNewAdRequest())
    }

    @Test
    @Config(qualifiers = "en-rUS")
    fun consentRowHiddenOutsideEea() {
        val activity = launch()
        // Outside the listed countries, both the consent row and its divider are gone.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tvChangeConsent).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.vConsentDivider).visibility)
    }
}
