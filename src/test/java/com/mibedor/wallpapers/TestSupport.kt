package com.mibedor.wallpapers

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.core.content.FileProvider
import com.google.android.gms.ads.AdActivity
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.rewarded.RewardedAd
import com.mibedor.wallpapers.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

val app get() = RuntimeEnvironment.getApplication()

val storage = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)

/** The user grants the storage permissions that [activity] asked for with [requestCode]. */
fun grantStorage(activity: Activity, requestCode: Int) {
    // Both steps are needed: the shadow grant makes later permission checks pass, and the callback
    // delivers the result the activity waits for under requestCode.
    shadowOf(app).grantPermissions(*storage)
    activity.onRequestPermissionsResult(requestCode, storage, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
}

/** Runs what is due on the main thread after [ms] milliseconds of the clock. */
fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Waits for background work, running the main thread, until [done]. */
fun waitFor(done: () -> Boolean) {
    // At most 200 rounds with a 20 ms sleep each, so a condition gets roughly four seconds of wall
    // time before the test fails.
    repeat(200) {
        // Running queued main-thread posts here lets results that background work hands to the
        // main thread arrive between checks.
        idle()
        if (done()) return
        Thread.sleep(20)
    }
    fail("timed out")
}

/** Clears what outlives a test in this JVM: the stand-ins' state and FileProvider's cached roots, which name the last test's folders. */
fun resetStandIns() {
    InterstitialAd.failLoads = false
    RewardedAd.failLoads = false
    ShadowWallpaperManager.wallpaper = null
    // The cache is private, so it is reached by reflection; clearing it makes FileProvider rebuild
    // its roots from the current test's folders.
    ReflectionHelpers.getStaticField<MutableMap<*, *>>(FileProvider::class.java, "sCache").clear()
}

fun latestDialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()

/** Taps a button of the latest alert dialog; the dialog hands the click on through the main looper. */
fun clickDialog(button: Int = DialogInterface.BUTTON_POSITIVE) {
    // The !! fails the test with NullPointerException when no alert dialog has been shown yet.
    latestDialog()!!.getButton(button).performClick()
    idle()
}

fun toast(): String? = ShadowToast.getTextOfLatestToast()

fun assetBitmap(path: String): Bitmap = app.assets.open(path).use(BitmapFactory::decodeStream)

fun uriBytes(uri: Uri) = app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }

/** The URI of the image that the started ACTION_SEND chooser shares. */
fun sharedUri(activity: MainActivity): Uri {
    // nextStartedActivity takes the intent off Robolectric's queue, so each call sees the next
    // started activity.
    val chooser = shadowOf(activity).nextStartedActivity
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    // Unwraps the chooser's inner intent and then its EXTRA_STREAM; if either is missing, the !!
    // fails the test.
    return chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra(Intent.EXTRA_STREAM)!!
}

/** Launches MainActivity and waits until the loader has filled the gallery. */
fun launchMain(): ActivityController<MainActivity> {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    // setup() runs create, start, resume and visible; the gallery fills later from background
    // work, so its item count is polled.
    waitFor { controller.get().findViewById<android.widget.GridView>(R.id.gvGallery).count > 0 }
    return controller
}

fun MainActivity.isShown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

/** Taps grid cell [position] before any interstitial has loaded, then waits for the viewer. */
fun openViewer(position: Int): ActivityController<MainActivity> {
    val controller = launchMain()
    val grid = controller.get().findViewById<android.widget.GridView>(R.id.gvGallery)
    grid.performItemClick(null, position, position.toLong())
    idle(600)
    idle(1000)
    return controller
}

/** The user closes the full-screen ad that [main] started; main pauses meanwhile, as under the ad. */
fun closeAd(main: ActivityController<MainActivity>) {
    // This fails unless the very next started activity is the ad, so call it right after the code
    // under test shows one.
    val intent = shadowOf(main.get()).nextStartedActivity
    assertEquals(AdActivity::class.java.name, intent.component!!.className)
    main.pause()
    val ad = Robolectric.buildActivity(AdActivity::class.java, intent).setup().get()
    ad.findViewById<ViewGroup>(android.R.id.content).getChildAt(0).performClick()
    // Resuming only after the click means the reward and dismiss callbacks reach MainActivity
    // while it is still paused.
    main.resume()
}

/** Taps [button], accepts the offer dialog and watches the rewarded ad to its end. */
fun buyWithAd(main: ActivityController<MainActivity>, button: Int) {
    main.get().findViewById<View>(button).performClick()
    // The positive button accepts the offer; closeAd then expects the AdActivity that the accepted
    // offer started.
    clickDialog()
    closeAd(main)
}
