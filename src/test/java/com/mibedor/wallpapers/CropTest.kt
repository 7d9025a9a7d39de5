/*
 * Robolectric tests of the crop screen. Each test opens an asset in the viewer and switches to
 * cropping. It then checks that setting the wallpaper, saving to the gallery and sharing all
 * receive a square crop of that asset, and that back returns to the viewer.
 */
package com.mibedor.wallpapers

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Environment
import android.view.View
import com.isseiaoki.simplecropview.CropImageView
import com.mibedor.wallpapers.activity.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CropTest {
    @After
    fun tearDown() = resetStandIns()

    /** Opens image [position] in the viewer, then the crop screen. */
    private fun openCrop(position: Int): ActivityController<MainActivity> {
        val main = openViewer(position)
        main.get().findViewById<View>(R.id.ibCrop).performClick()
        return main
    }

    /**
     * The expected crop side is the asset's shorter dimension, so a 1080×1920 asset crops to
     * 1080×1080.
     */
    private fun MainActivity.squareSide() = assetBitmap(curAsset.filePath).let { minOf(it.width, it.height) }

    private fun assertIsCrop(activity: MainActivity, bitmap: Bitmap) {
        assertEquals(activity.squareSide(), bitmap.width)
        assertEquals(activity.squareSide(), bitmap.height)
        // The crop's centre pixel must match the asset's pixel at a fixed point, which ties the
        // crop's position, not just its size, to the asset.
        assertEquals(assetBitmap(activity.curAsset.filePath).getPixel(180, 320), bitmap.getPixel(bitmap.width / 2, bitmap.height / 2))
    }

    @Test
    fun cropButtonShowsCurrentImageInCropView() {
        val activity = openCrop(1).get()
        assertTrue(activity.isShown(R.id.cropScreen))
        assertFalse(activity.isShown(R.id.viewerScreen))
        // The crop view must hold the whole uncropped asset, not a copy that has already been cut
        // down.
        val shown = (activity.findViewById<CropImageView>(R.id.cropImageView).drawable as BitmapDrawable).bitmap
        assertTrue(shown.sameAs(assetBitmap(activity.curAsset.filePath)))
    }

    @Test
    fun setCroppedAsWallpaper() {
        val main = openCrop(2)
        buyWithAd(main, R.id.ibCropSetAsWallpaper)
        assertIsCrop(main.get(), ShadowWallpaperManager.wallpaper!!)
        assertEquals(app.getString(R.string.set_as_wallpaper_success), toast())
    }

    @Test
    fun saveCroppedAsksPermissionThenWritesJpeg() {
        val main = openCrop(0)
        val activity = main.get()
        activity.findViewById<View>(R.id.ibCropSaveToGallery).performClick()
        // Saving a crop asks for permission with request code 2, separate from the viewer's own
        // save.
        assertEquals(2, shadowOf(activity).lastRequestedPermission.requestCode)
        grantStorage(activity, 2)
        clickDialog()
        closeAd(main)
        // An asset named a.jpg is expected to be saved as a_crop.JPEG in the public Pictures
        // folder.
        val name = activity.curAsset.fileName.substringBeforeLast('.') + "_crop.JPEG"
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name)
        waitFor { toast() == app.getString(R.string.downloaded_to, file.path) }
        val bytes = file.readBytes()
        // The file must begin with the JPEG start-of-image marker.
        assertEquals(0xFF.toByte(), bytes[0])
        assertEquals(0xD8.toByte(), bytes[1])
        assertIsCrop(activity, BitmapFactory.decodeByteArray(bytes, 0, bytes.size))
    }

    @Test
    fun saveCroppedWithoutPicturesFolderShowsAlert() {
        // With external storage in an unknown state, the save must end in the alert text instead
        // of a file.
        ShadowEnvironment.setExternalStorageState("unknown")
        shadowOf(app).grantPermissions(*storage)
        val main = openCrop(0)
        buyWithAd(main, R.id.ibCropSaveToGallery)
        assertEquals("Failed to create external file", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    @Test
    fun shareCroppedSendsCropThroughContentUri() {
        val activity = openCrop(3).get()
        activity.findViewById<View>(R.id.ibCropShare).performClick()
        // A spinner must be showing while the crop is prepared and must close before the shared
        // URI is read.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        waitFor { !ShadowDialog.getLatestDialog().isShowing }
        val bytes = uriBytes(sharedUri(activity))
        assertIsCrop(activity, BitmapFactory.decodeByteArray(bytes, 0, bytes.size))
    }

    @Test
    fun backGoesFromCropToViewer() {
        val activity = openCrop(0).get()
        activity.findViewById<View>(R.id.ibCropBack).performClick()
        assertTrue(activity.isShown(R.id.viewerScreen))
        assertFalse(activity.isShown(R.id.cropScreen))
    }
}
