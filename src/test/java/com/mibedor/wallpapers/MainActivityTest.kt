/*
 * Robolectric tests of the main activity's flow from gallery to viewer. They cover ad loading
 * before navigation and rewarded ads gating set-as-wallpaper and save-to-gallery. They also cover
 * permission handling, sharing through a content URI, back navigation, the overflow menu and the
 * fallbacks when ads fail to load.
 */
package com.mibedor.wallpapers

import android.app.ProgressDialog
import android.content.pm.PackageManager
import android.view.View
import android.view.WindowManagerGlobal
import android.widget.GridView
import android.widget.ListView
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.ads.AdActivity
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.rewarded.RewardedAd
import com.mibedor.wallpapers.activity.SettingsActivity
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @After
    fun tearDown() = resetStandIns()

    @Test
    fun launchShowsOneGridCellPerAsset() {
        val activity = launchMain().get()
        assertTrue(activity.isShown(R.id.mainScreen))
        assertFalse(activity.isShown(R.id.viewerScreen))
        assertEquals(app.assets.list("fullsize")!!.size, activity.findViewById<GridView>(R.id.gvGallery).count)
    }

    @Test
    fun tapWithoutLoadedAdWaitsForItThenShowsViewer() {
        val main = launchMain()
        val activity = main.get()
        // The tap comes straight after launch, with no idle time, so no ad has loaded yet.
        activity.findViewById<GridView>(R.id.gvGallery).performItemClick(null, 2, 2)
        assertTrue(ShadowDialog.getLatestDialog() is ProgressDialog && ShadowDialog.getLatestDialog().isShowing)
        idle(600)
        // After idling 600 the spinner is gone but the viewer is not shown yet; it appears only
        // after a further 1000.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertFalse(activity.isShown(R.id.viewerScreen))
        idle(1000)
        assertTrue(activity.isShown(R.id.viewerScreen))
        assertEquals(2, activity.findViewById<ViewPager>(R.id.viewPager).currentItem)
        // curAsset follows the pager, so position 2 maps to the third name that AssetManager lists
        // under fullsize.
        assertEquals("fullsize/" + app.assets.list("fullsize")!![2], activity.curAsset.filePath)
        // The tap's request was answered, so a failed preload on resume shows no error.
        InterstitialAd.failLoads = true
        main.pause().resume()
        idle(600)
        assertNull(toast())
    }

    @Test
    fun tapWithLoadedAdShowsAdThenViewerAfterResume() {
        val main = launchMain()
        // Idling before the tap lets the interstitial load, so no spinner is shown and the ad
        // opens directly.
        idle(600)
        main.get().findViewById<GridView>(R.id.gvGallery).performItemClick(null, 1, 1)
        assertNull(ShadowDialog.getLatestDialog())
        closeAd(main)
        // Both idles are needed after the ad closes before the viewer appears.
        idle(600)
        idle(1000)
        assertTrue(main.get().isShown(R.id.viewerScreen))
        assertEquals(1, main.get().findViewById<ViewPager>(R.id.viewPager).currentItem)
    }

    @Test
    fun setAsWallpaperAfterRewardedAd() {
        val main = openViewer(1)
        buyWithAd(main, R.id.ibSetAsWallpaper)
        // sameAs against the full asset shows that the uncropped image was set.
        assertTrue(ShadowWallpaperManager.wallpaper!!.sameAs(assetBitmap(main.get().curAsset.filePath)))
        assertEquals(app.getString(R.string.set_as_wallpaper_success), toast())
    }

    @Test
    fun skippedRewardedAdSetsNoWallpaper() {
        val main = openViewer(1)
        main.get().findViewById<View>(R.id.ibSetAsWallpaper).performClick()
        clickDialog()
        // Finishing the ad activity without earning a reward must set nothing and must still close
        // the spinner.
        Robolectric.buildActivity(AdActivity::class.java, shadowOf(main.get()).nextStartedActivity).setup().get().finish()
        assertNull(ShadowWallpaperManager.wallpaper)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun saveToGalleryAsksPermissionThenCopiesAsset() {
        val main = openViewer(0)
        val activity = main.get()
        activity.findViewById<View>(R.id.ibSaveToGallery).performClick()
        assertEquals(1, shadowOf(activity).lastRequestedPermission.requestCode)
        val dialogs = ShadowDialog.getShownDialogs().size
        // A denied result must open no new dialog, so the count of shown dialogs stays the same.
        activity.onRequestPermissionsResult(1, storage, intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size)

        grantStorage(activity, 1)
        clickDialog()
        closeAd(main)
        waitFor { toast()?.startsWith("Downloaded") == true }
        // The saved path is read back from the toast and formatted again through the string
        // resource, which checks the whole message.
        val path = toast()!!.removePrefix("Downloaded to ")
        assertEquals(app.getString(R.string.downloaded_to, path), toast())
        // Byte equality with the asset shows that the file is a plain copy, not a re-encode.
        assertArrayEquals(app.assets.open(activity.curAsset.filePath).readBytes(), File(path).readBytes())
    }

    @Test
    fun shareSendsAssetThroughContentUri() {
        val activity = openViewer(2).get()
        activity.findViewById<View>(R.id.ibShare).performClick()
        val uri = sharedUri(activity)
        // The content scheme means the file is offered through the provider rather than as a file
        // path.
        assertEquals("content", uri.scheme)
        assertArrayEquals(app.assets.open(activity.curAsset.filePath).readBytes(), uriBytes(uri))
    }

    @Test
    fun backGoesFromViewerToMainThenLeaves() {
        val activity = openViewer(0).get()
        activity.findViewById<View>(R.id.ibBack).performClick()
        assertTrue(activity.isShown(R.id.mainScreen))
        assertFalse(activity.isShown(R.id.viewerScreen))
        // Back from the main screen finishes the activity.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun overflowMenuOpensSettings() {
        val activity = openViewer(0).get()
        activity.findViewById<View>(R.id.ibOptions).performClick()
        idle()
        // The overflow popup is its own window, so the test reads every root view from
        // WindowManagerGlobal by reflection. It takes the last ListView found as the newest popup,
        // and item 0 must open SettingsActivity.
        val roots = ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews")
        val list = roots.mapNotNull(::findList).last()
        list.performItemClick(list.getChildAt(0), 0, 0)
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    /**
     * Depth-first search that returns the first ListView in child order, or null.
     */
    private fun findList(view: View): ListView? = when (view) {
        is ListView -> view
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findList(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun failedInterstitialStillNavigatesButRefusesPaidAction() {
        // With both ad kinds failing, navigation must still happen after idling, while the paid
        // action must end in the rewarded_failed toast and no wallpaper.
        InterstitialAd.failLoads = true
        RewardedAd.failLoads = true
        val activity = launchMain().get()
        activity.findViewById<GridView>(R.id.gvGallery).performItemClick(null, 0, 0)
        idle(600)
        assertTrue(activity.isShown(R.id.viewerScreen))
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        activity.findViewById<View>(R.id.ibSetAsWallpaper).performClick()
        clickDialog()
        idle(600)
        idle(600)
        assertEquals(app.getString(R.string.rewarded_failed), toast())
        assertNull(ShadowWallpaperManager.wallpaper)
    }

    @Test
    fun failedRewardedFallsBackToInterstitial() {
        // Only rewarded loads fail, so an interstitial, seen as a started AdActivity, must take
        // its place, and closing it must still set the wallpaper.
        RewardedAd.failLoads = true
        val main = openViewer(3)
        main.get().findViewById<View>(R.id.ibSetAsWallpaper).performClick()
        clickDialog()
        idle(600)
        assertEquals(AdActivity::class.java.name, shadowOf(main.get()).peekNextStartedActivity().component!!.className)
        closeAd(main)
        assertTrue(ShadowWallpaperManager.wallpaper!!.sameAs(assetBitmap(main.get().curAsset.filePath)))
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }
}
