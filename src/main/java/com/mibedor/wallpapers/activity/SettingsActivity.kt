/*
 * Settings screen for the automatic wallpaper changer, with links to the privacy policy and the ad
 * consent choice. On start it copies the changer preferences into fields, and user edits change
 * only those fields. onBackPressed checks them, writes them to prefs, and then schedules or
 * cancels the repeating AlarmReceiver broadcast. The folder picker lists image buckets gathered by
 * a MediaStore cursor loader. That loader starts in onCreate if storage permission is already
 * held, or otherwise after it is granted in onRequestPermissionsResult, where
 * shouldShowFolderSelectorOnLoad makes the picker open once onLoadFinished has filled images.
 */
package com.mibedor.wallpapers.activity

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import com.mibedor.wallpapers.R
import com.mibedor.wallpapers.app.AlarmReceiver
import com.mibedor.wallpapers.app.prefs
import com.mibedor.wallpapers.util.ConsentHelper
import com.mibedor.wallpapers.util.hasStoragePermissions
import com.mibedor.wallpapers.util.isStoragePermissionsGranted
import com.mibedor.wallpapers.util.requestStoragePermission
import org.jetbrains.anko.selector
import java.util.Calendar

class SettingsActivity : BaseActivity(), LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * BaseActivity inflates this layout in onCreate, and the setter discards any assignment, so
     * the id stays fixed.
     */
    override var layoutId: Int
        get() = R.layout.activity_settings
        set(value) {}

    private val consentHelper: ConsentHelper by lazy { ConsentHelper(this) }

    lateinit var intervalTexts: List<String>
    /**
     * Matched to intervalTexts by index, so picker choice i stores intervalHours[i]; for example,
     * choice 6 stores 12 hours.
     */
    private val intervalHours = arrayOf(1, 2, 3, 4, 5, 6, 12, 24, 48, 72)
    private var isChangerEnabled = false
    private var changerFolder = ""
    /**
     * Hours between changes. A value of 0 counts as not set and blocks saving while the changer
     * switch is on.
     */
    var changerInterval = 0
    private var isConsentGiven = false
    /**
     * Set only after storage permission is granted, so the folder picker opens once the loader's
     * next result arrives; onLoadFinished then clears it.
     */
    private var shouldShowFolderSelectorOnLoad = false
    /**
     * Maps each bucket display name to the file paths of its images and is rebuilt by
     * onLoadFinished; its keys feed the folder picker.
     */
    private val images = mutableMapOf<String, MutableList<String>>()

    companion object {
        const val LOADER_ID = 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without permission, images stays empty until onRequestPermissionsResult starts the
        // loader.
        if (hasStoragePermissions(this)) {
            LoaderManager.getInstance(this).initLoader(LOADER_ID, savedInstanceState, this)
        }

        intervalTexts = intervalHours.map { hours -> getIntervalOptionText(hours) }
        isChangerEnabled = prefs.isAutoChangerEnabled
        changerFolder = prefs.autoChangerFolderName
        changerInterval = prefs.autoChangerIntervalHours
        isConsentGiven = prefs.adsConsentGiven

        findViewById<Switch>(R.id.sEnableWallpaperChanger).isChecked = isChangerEnabled

        if (consentHelper.shouldShowConsentSetting()) {
            findViewById<TextView>(R.id.tvChangeConsent).visibility = View.VISIBLE
            findViewById<View>(R.id.vConsentDivider).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.tvChangeConsent).visibility = View.GONE
            findViewById<View>(R.id.vConsentDivider).visibility = View.GONE
        }

        findViewById<TextView>(R.id.tvFolder).text = if (changerFolder.isNotEmpty()) changerFolder else getString(R.string.not_set)

        setIntervalText(changerInterval)

        findViewById<ImageButton>(R.id.ibBack).setOnClickListener { onBackPressed() }
        findViewById<LinearLayout>(R.id.bSetFolder).setOnClickListener {
            if (hasStoragePermissions(this)) {
                showFolderSelector()
            } else {
                // LOADER_ID is reused as the permission request code, and
                // onRequestPermissionsResult passes the returned code to
                // isStoragePermissionsGranted.
                requestStoragePermission(this, LOADER_ID)
            }
        }
        findViewById<LinearLayout>(R.id.bSetInterval).setOnClickListener { selector(getString(R.string.set_interval), intervalTexts) { _, i ->
            changerInterval = intervalHours[i]
            setIntervalText(changerInterval)
        } }

        findViewById<TextView>(R.id.tvPrivacyPolicy).setOnClickListener { showLink(getString(R.string.privacy_policy_link)) }
        findViewById<TextView>(R.id.tvChangeConsent).setOnClickListener { consentHelper.changeConsent() }
    }

    private fun showFolderSelector() {
        // Sorted so the list order does not depend on map order. The chosen name only updates the
        // field and label until back is pressed.
        val folders = images.keys.toList().sorted()
        selector(getString(R.string.set_folder), folders, {
            _, i -> changerFolder = folders[i]
            findViewById<TextView>(R.id.tvFolder).text = changerFolder
        })
    }

    override fun onBackPressed() {
        // Saves only when the switch, folder or interval differs from what is stored; otherwise
        // back just closes the screen.
        if (isChangerEnabled != findViewById<Switch>(R.id.sEnableWallpaperChanger).isChecked
            || changerFolder != prefs.autoChangerFolderName
            || changerInterval != prefs.autoChangerIntervalHours) {

            // With the switch on, an empty folder or a zero interval shows a toast and returns
            // before super.onBackPressed, so the screen stays open and nothing is saved.
            if (findViewById<Switch>(R.id.sEnableWallpaperChanger).isChecked) {
                if (changerFolder.isEmpty()) {
                    Toast.makeText(this, getString(R.string.changer_error_folder_not_set), Toast.LENGTH_SHORT).show()
                    return
                }
                if (changerInterval == 0) {
                    Toast.makeText(this, getString(R.string.changer_error_interval_not_set), Toast.LENGTH_SHORT).show()
                    return
                }
            }

            // Prefs are written before scheduling because scheduleWallpaperChange reads the
            // interval back from prefs.
            prefs.isAutoChangerEnabled = findViewById<Switch>(R.id.sEnableWallpaperChanger).isChecked
            prefs.autoChangerIntervalHours = changerInterval
            prefs.autoChangerFolderName = changerFolder
            if (findViewById<Switch>(R.id.sEnableWallpaperChanger).isChecked) {
                scheduleWallpaperChange()
            } else {
                cancelWallpaperChange()
            }
        }

        if (isConsentGiven != prefs.adsConsentGiven) {
        }

        super.onBackPressed()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        Log.d("blabl", "onRequestPermissionsResult, code: $requestCode, perms: $permissions, granted: $grantResults")
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (isStoragePermissionsGranted(requestCode, grantResults)) {
            shouldShowFolderSelectorOnLoad = true
            // If a loader with this id already exists, initLoader reuses it instead of starting a
            // new query.
            LoaderManager.getInstance(this).initLoader(LOADER_ID, null, this)
        }
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        Log.d("blabl", "onCreateLoader")
        val uri: Uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        // Only the file path and bucket name are read, ordered by bucket name. There is no
        // selection, so every image in external storage is returned.
        val projection = arrayOf(MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
        val selection: String? = null
        val selectionArgs = arrayOf<String>()
        val sortOrder = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " ASC"

        return CursorLoader(applicationContext, uri, projection, selection, selectionArgs, sortOrder)
    }

    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor?) {
        Log.d("blabl", "onLoadFinished")
        if (cursor != null) {
            Log.d("blabl", "cursor size = ${cursor.count}")
            val dataColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            val folderNameIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
            // Groups image paths by their bucket name, anew on each delivery; a retained loader
            // hands the same cursor to a recreated screen, so reading starts before its first row.
            images.clear()
            cursor.moveToPosition(-1)
            while (cursor.moveToNext()) {
                val folderName = cursor.getString(folderNameIndex)
                val imagePath = cursor.getString(dataColumnIndex)
                // Rows (/x/a.jpg, Camera), (/x/b.jpg, Camera) and (/y/c.png, Screenshots) give
                // Camera to [/x/a.jpg, /x/b.jpg] and Screenshots to [/y/c.png].
                if (images.containsKey(folderName)) {
                    images[folderName]!!.add(imagePath)
                } else {
                    images[folderName] = mutableListOf(imagePath)
                }
            }
            Log.d("blabl", "images loaded")
            for (folder in images.keys) {
                Log.d("blabl", "${images[folder]!!.size} in $folder")
            }
            // Opens the picker only on the permission-grant path, and clears the flag so later
            // deliveries do not reopen it.
            if (shouldShowFolderSelectorOnLoad) {
                showFolderSelector()
                shouldShowFolderSelectorOnLoad = false
            }
        }
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
    }

    private fun showLink(url: String) {
        val uri = Uri.parse(url)
        // Passes the URL to whatever app handles ACTION_VIEW for it.
        val intent = Intent(Intent.ACTION_VIEW, uri)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    private fun cancelWallpaperChange() {
        Log.d("blabl", "cancelWallpaperChange")
        // Builds an intent with the same receiver and request code 0 as scheduleWallpaperChange,
        // so AlarmManager matches and removes that alarm.
        val intent = Intent(this, AlarmReceiver::class.java)
        val pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT)
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(pendingIntent)
    }

    private fun scheduleWallpaperChange() {
        Log.d("blabl", "scheduleWallpaperChange")
        val alarmIntent = Intent(this, AlarmReceiver::class.java)
        val pendingIntent = PendingIntent.getBroadcast(this, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT)
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager

        val intervalHours = prefs.autoChangerIntervalHours
        // The first trigger is one interval from now; for example, 12 hours gives a start 12 hours
        // ahead and a repeat of 12 * 3,600,000 = 43,200,000 ms.
        val calendar = Calendar.getInstance().also { calendar -> calendar.add(Calendar.HOUR, intervalHours) }

        // RTC uses wall-clock time and does not wake the device, and inexact repeating lets the
        // system shift deliveries.
        alarmManager.setInexactRepeating(AlarmManager.RTC, calendar.timeInMillis, intervalHours * 1000L * 60 * 60, pendingIntent)
    }

    fun setIntervalText(interval: Int) {
        findViewById<TextView>(R.id.tvInterval).text = when (interval) {
            // The 1 branch must come first because 1 also lies in 1..23. For example, 6 gives the
            // every_hours text with 6, 24 gives every_day, and 0 or any unlisted value gives
            // not_set.
            1 -> getString(R.string.every_hour)
            in 1..23 -> getString(R.string.every_hours, interval)
            24 -> getString(R.string.every_day)
            48 -> getString(R.string.every_days, 2)
            72 -> getString(R.string.every_days, 3)
            else -> getString(R.string.not_set)
        }
    }

    private fun getIntervalOptionText(interval: Int) =
        when (interval) {
            1 -> getString(R.string.hour)
            in 1..23 -> getString(R.string.hours, interval)
            24 -> getString(R.string.day)
            48 -> getString(R.string.days, 2)
            72 -> getString(R.string.days, 3)
            else -> getString(R.string.not_set)
        }
}
