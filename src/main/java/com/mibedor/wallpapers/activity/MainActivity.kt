/*
 * Runs a wallpaper browser in one activity with three stacked screens: a gallery grid, a full-size
 * pager and a crop editor. showNextScreen switches between them by visibility, based on the
 * pending destination. A loader fills both adapters with the same asset list, so a grid position
 * is also a pager index. Each gated action (opening the viewer, setting or saving a wallpaper,
 * saving a crop) first records a RewardedType in curRewardedType and then shows an offer dialog or
 * interstitial. reward() later performs that action from an ad callback, so the type must be
 * stored before any ad is requested.
 */
package com.mibedor.wallpapers.activity

import android.app.WallpaperManager
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.Toast

import androidx.appcompat.widget.PopupMenu
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader

import com.mibedor.wallpapers.R
import com.mibedor.wallpapers.adapter.GalleryAdapter
import com.mibedor.wallpapers.adapter.ImagesAdapter
import com.mibedor.wallpapers.ads.InterCallback
import com.mibedor.wallpapers.ads.RewardedCallback
import com.mibedor.wallpapers.app.Destination
import com.mibedor.wallpapers.app.RewardedType
import com.mibedor.wallpapers.util.AssetPreview
import com.mibedor.wallpapers.util.InterAdManager
import com.mibedor.wallpapers.util.LoadImagesTask
import com.mibedor.wallpapers.util.RewardedAdManager
import com.mibedor.wallpapers.util.copyAssetToCache
import com.mibedor.wallpapers.util.copyFromAssetToGalleryAsync
import com.mibedor.wallpapers.util.getCacheFileUri
import com.mibedor.wallpapers.util.getExternalPictureFile
import com.mibedor.wallpapers.util.hasStoragePermissions
import com.mibedor.wallpapers.util.isStoragePermissionsGranted
import com.mibedor.wallpapers.util.requestStoragePermission
import com.mibedor.wallpapers.util.shareAsset

import com.isseiaoki.simplecropview.callback.LoadCallback

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import kotlinx.android.synthetic.main.activity_main.*

import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.alert
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * Implements the interstitial and rewarded callbacks itself, so every ad result comes back here
 * and is routed through curRewardedType.
 */
class MainActivity : BaseActivity(),
        InterCallback,
        RewardedCallback,
        LoaderManager.LoaderCallbacks<List<AssetPreview>> {

    // props

    private var destination: Destination = Destination.Main
    /**
     * Action waiting on an ad; reward() dispatches on it, and several of its branches reset it to
     * None once they finish.
     */
    private var curRewardedType: RewardedType = RewardedType.None

    val interAdManager: InterAdManager by lazy { InterAdManager(this, this) }
    val rewardedAdManager: RewardedAdManager by lazy { RewardedAdManager(this, this) }

    /**
     * Both adapters receive the same list in onLoadFinished, which keeps gallery position N equal
     * to pager item N.
     */
    private val galleryAdapter by lazy { GalleryAdapter(this) }
    private val pagerAdapter by lazy { ImagesAdapter(this) }
    /**
     * Built on first show and anchored to ibOptions; the crop screen's options button shows this
     * same instance.
     */
    private val popupMenu by lazy {
        val overflowMenu = PopupMenu(this,
                findViewById<ImageButton>(R.id.ibOptions))
        overflowMenu.setOnMenuItemClickListener(PopupMenuItemListener(this))
        overflowMenu.inflate(R.menu.overflow_menu)
        overflowMenu
    }

    /**
     * Set by CropClickListener just before switching to the crop screen.
     */
    private var file2Crop: File? = null // cache file to crop image from
    /**
     * Captured when a crop set or save button is tapped, so the rewarded action uses the selection
     * as it was then, not as it is after the ad.
     */
    private var croppedImageBitmap: Bitmap? = null

    /**
     * Recomputed on every read from file2Crop, and null while no cache copy exists.
     */
    private val cachedAssetUri: Uri?
        get() = file2Crop?.let { getCacheFileUri(this, it) }

    /**
     * Current asset's file name without its last extension: "sea.blue.jpg" gives "sea.blue", and a
     * name with no dot is returned whole.
     */
    private val wallpaperFileName: String
        get() {
            var s = curAsset.fileName
            val dotIndex = s.lastIndexOf(".")
            if (dotIndex != -1) {
                s = s.substring(0, dotIndex)
            }
            return s
        }

    /**
     * The setter ignores its argument, so the layout is fixed to activity_main.
     */
    override var layoutId: Int
        get() = R.layout.activity_main
        set(value) {}

    // overrides

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // destination starts as Main, so this shows the gallery and hides the other two screens
        // before any images load.
        showNextScreen()

        rewardedAdManager // init on create
        // Loader id 1 produces the asset list, and this activity receives its callbacks;
        // initLoader reuses an existing loader with that id instead of starting over.
        LoaderManager.getInstance(this).initLoader(1, savedInstanceState, this)

        initMainScreen()
        initViewerScreen()
        initCropScreen()
    }

    /**
     * Request codes match their callers: 1 comes from the viewer's save button and 2 from the crop
     * screen's. A grant opens the matching offer dialog; a denial does nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>,
                                            grantResults: IntArray) {
        Log.d("blabl", "onRequestPermissionsResult, code: $requestCode, perms: $permissions, granted: $grantResults")

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            1 -> {
                if (isStoragePermissionsGranted(requestCode, grantResults)) {
                    showSaveToGalleryOfferDialog()
                }
            }

            2 -> {
                if (isStoragePermissionsGranted(requestCode, grantResults)) {
                    showSaveCroppedToGalleryOfferDialog()
                }
            }
        }
    }

    private fun initMainScreen() {
        gvGallery.adapter = galleryAdapter
        // Jumps the pager to the tapped position without animation, but the screen changes only
        // later, when an interstitial callback runs reward() or showNextScreen.
        gvGallery.setOnItemClickListener { _, _, position, _ ->
            viewPager.setCurrentItem(position, false)

            destination = Destination.Viewer
            curRewardedType = RewardedType.NextScreen
            // The progress dialog covers the wait for a load; onInterReadyToShow or
            // onInterFailedToLoad dismisses it.
            if (!interAdManager.isInterReady()) {
                showProgressDialog()
            }
            interAdManager.showInterstitial()
        }
    }

    private fun initViewerScreen() {
        viewPager.adapter = pagerAdapter
        ibBack.setOnClickListener { onBackPressed() }
        ibSetAsWallpaper.setOnClickListener {
            showOfferDialog(R.string.set_wallpaper_dialog_title, RewardedType.SetAsWallpaper)
        }
        ibSaveToGallery.setOnClickListener {
            // Request code 1 routes a later grant back to the uncropped save offer.
            if (!hasStoragePermissions(this)) {
                requestStoragePermission(this, 1)
            } else {
                showSaveToGalleryOfferDialog()
            }
        }
        ibShare.setOnClickListener {
            shareAsset(this, curAsset)
        }
        ibCrop.setOnClickListener(CropClickListener(this))

        ibOptions.setOnClickListener {
            showOverflowMenu()
        }
    }

    private fun initCropScreen() {
        cropImageView.setCompressFormat(Bitmap.CompressFormat.JPEG)
        ibCropBack.setOnClickListener { onBackPressed() }
        ibCropSaveToGallery.setOnClickListener {
            if (!hasStoragePermissions(this)) {
                // Request code 2 routes a later grant back to the cropped save offer.
                requestStoragePermission(this, 2)
            } else {
                showSaveCroppedToGalleryOfferDialog()
            }
        }
        ibCropShare.setOnClickListener(CropShareClickListener(this))
        ibCropSetAsWallpaper.setOnClickListener {
            croppedImageBitmap = cropImageView.croppedBitmap
            showOfferDialog(R.string.set_wallpaper_dialog_title, RewardedType.SetCroppedAsWallpaper)
        }

        ibCropOptions.setOnClickListener {
            showOverflowMenu()
        }
    }

    private fun showOverflowMenu() {
        popupMenu.show()
    }

    /**
     * Wallpaper and gallery actions pass through here. OfferDialogHandler stores rewardedType only
     * when OK is pressed, so Cancel leaves curRewardedType as it was.
     */
    private fun showOfferDialog(titleStrRes: Int, rewardedType: RewardedType) {
        alert(
                messageResource = R.string.rewarded_required_msg,
                titleResource = titleStrRes,
                init = OfferDialogHandler(this, rewardedType)
        ).show()
    }

    private fun showSaveToGalleryOfferDialog() {
        showOfferDialog(R.string.save_to_gallery_dialog_title, RewardedType.SaveToGallery)
    }

    private fun showSaveCroppedToGalleryOfferDialog() {
        croppedImageBitmap = cropImageView.croppedBitmap
        showOfferDialog(R.string.save_to_gallery_dialog_title, RewardedType.SaveCroppedToGallery)
    }

    override fun onRewardedReadyToShow() {
        dismissProgressDialog()
    }

    /**
     * The stored action runs only once the ad grants its reward.
     */
    override fun onRewarded() {
        dismissProgressDialog()
        reward()
    }

    /**
     * Falls back to an interstitial. onInterClosed then runs the stored action, because
     * curRewardedType is not NextScreen. If the interstitial also fails, onInterFailedToLoad shows
     * rewarded_failed instead.
     */
    override fun onRewardedFailedToLoad() {
        interAdManager.showInterstitial()
    }

    /**
     * Called from onRewarded, from onInterReadyToShow for NextScreen, and from onInterClosed for
     * the other types.
     */
    private fun reward() {
        when (curRewardedType) {
            RewardedType.NextScreen -> {
                // Waits 1000 ms before switching; the gallery click has already set destination to
                // Viewer.
                showNextScreenWithDelay()
                curRewardedType = RewardedType.None
            }

            RewardedType.SetAsWallpaper -> {

                val wallpaperManager = WallpaperManager.getInstance(applicationContext)
                try {
                    // Streams the asset straight into the wallpaper; use closes the stream even
                    // when setStream throws.
                    assets.open(curAsset.filePath).use { wallpaperManager.setStream(it) }
                    val toast = Toast.makeText(this, R.string.set_as_wallpaper_success, Toast.LENGTH_SHORT)
                    toast.show()
                } catch (e: IOException) {
                    e.printStackTrace()
                    val toast = Toast.makeText(this, "${getString(R.string.error_occurred)} ${e.message}", Toast.LENGTH_SHORT)
                    toast.show()
                }
                curRewardedType = RewardedType.None
            }

            RewardedType.SetCroppedAsWallpaper -> {
                val wallpaperManager = WallpaperManager.getInstance(applicationContext)
                val bitmap = croppedImageBitmap
                // Falls back to the live crop when nothing was captured at tap time.
                if (bitmap == null) {
                    wallpaperManager.setBitmap(cropImageView.croppedBitmap)
                } else {
                    wallpaperManager.setBitmap(bitmap)
                }
                val toast = Toast.makeText(this, R.string.set_as_wallpaper_success, Toast.LENGTH_SHORT)
                toast.show()
            }

            RewardedType.SaveToGallery -> {
                // Skipped while the loader has delivered no images, since curAsset reads from the
                // pager adapter.
                if (pagerAdapter.count > 0) {
                    copyFromAssetToGalleryAsync(this, curAsset) { path ->
                        val text = getString(R.string.downloaded_to, path)
                        val toast = Toast.makeText(this, text, Toast.LENGTH_LONG)
                        toast.show()
                    }
                }
                curRewardedType = RewardedType.None
            }

            RewardedType.SaveCroppedToGallery -> {
                // The enum's name forms the extension: asset "sea.png" gives "sea_crop.JPEG".
                val picFile = getExternalPictureFile(wallpaperFileName + "_crop." + Bitmap.CompressFormat.JPEG)
                if (picFile == null) {
                    alert("Failed to create external file").show()
                    curRewardedType = RewardedType.None
                } else {
                    // Anko's doAsync runs the write off the UI thread, and the task shows its own
                    // result toast.
                    doAsync(task = SaveCroppedBitmapTask(this, picFile))
                }
            }
            RewardedType.None -> {
            }
        }
    }

    /**
     * Follows the pager's current page, so it tracks whatever the viewer shows.
     */
    val curAsset: AssetPreview
        get() = pagerAdapter.getItem(viewPager.currentItem)

    /**
     * Only NextScreen runs here, before the ad is seen; every other type waits for onInterClosed.
     */
    override fun onInterReadyToShow() {
        Log.d("blabl", "onInterReadyToShow")
        dismissProgressDialog()

        if (curRewardedType == RewardedType.NextScreen) {
            reward()
        }
    }

    /**
     * For a gallery tap the viewer opens anyway, with no delay; for any other action the user only
     * gets a failure toast.
     */
    override fun onInterFailedToLoad() {
        Log.d("blabl", "onInterFailedToLoad")
        dismissProgressDialog()

        if (curRewardedType == RewardedType.NextScreen) {
            curRewardedType = RewardedType.None
            showNextScreen()
        } else {
            val toast = Toast.makeText(this, R.string.rewarded_failed, Toast.LENGTH_SHORT)
            toast.show()
        }
    }

    /**
     * Runs the stored action after the ad for every type except NextScreen, which already ran in
     * onInterReadyToShow.
     */
    override fun onInterClosed() {
        // Closes the dialog still up from a rewarded ad that failed to load.
        dismissProgressDialog()
        if (curRewardedType != RewardedType.NextScreen) {
            reward()
        }
    }

    private fun showNextScreenWithDelay() {
        handler.postDelayed({
            showNextScreen()
        }, 1000)
    }

    /**
     * Shows exactly one of the three screens for destination, then clears it to None, so a
     * repeated call leaves the screens unchanged. The crop branch starts an async load of the
     * cached copy, and CropLoadCallback reports any failure.
     */
    private fun showNextScreen() {
        when (destination) {
            Destination.Main -> {
                mainScreen.visibility = View.VISIBLE
                viewerScreen.visibility = View.GONE
                cropScreen.visibility = View.GONE
            }
            Destination.Viewer -> {
                mainScreen.visibility = View.GONE
                viewerScreen.visibility = View.VISIBLE
                cropScreen.visibility = View.GONE
            }
            Destination.Crop -> {
                cropImageView.load(cachedAssetUri)
                        .execute(CropLoadCallback())
                mainScreen.visibility = View.GONE
                viewerScreen.visibility = View.GONE
                cropScreen.visibility = View.VISIBLE
            }
        }
        destination = Destination.None
    }

    /**
     * Reads the "fullsize" asset folder; forceLoad starts loading right away.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<List<AssetPreview>> {
        val loader = LoadImagesTask(this, assets, "fullsize")
        loader.forceLoad()
        Log.i("blabl", "onCreateLoader")
        return loader
    }

    override fun onLoadFinished(loader: Loader<List<AssetPreview>>, data: List<AssetPreview>) {
        galleryAdapter.images = data
        pagerAdapter.images = data
    }

    override fun onLoaderReset(loader: Loader<List<AssetPreview>>) {
    }

    override fun onPause() {
        rewardedAdManager.onActivityPause()
        super.onPause()
    }

    /**
     * The interstitial is reloaded on every resume, and lifecycle events are forwarded to the
     * rewarded manager in onPause, onResume and onDestroy.
     */
    override fun onResume() {
        super.onResume()
        interAdManager.loadInterstitial()
        rewardedAdManager.onActivityResume()
    }

    override fun onDestroy() {
        rewardedAdManager.onActivityDestroy()
        super.onDestroy()
    }

    /**
     * Back steps out one level: crop to viewer, viewer to gallery. Only from the gallery does it
     * fall through to the default handling.
     */
    override fun onBackPressed() {
        when {
            mainScreen.visibility == View.VISIBLE -> super.onBackPressed()
            viewerScreen.visibility == View.VISIBLE -> {
                destination = Destination.Main
                showNextScreen()
            }
            cropScreen.visibility == View.VISIBLE -> {
                destination = Destination.Viewer
                showNextScreen()
            }
        }

    }

    /** The offer dialog's buttons: the positive one runs [rewardedType] after a rewarded ad. */
    class OfferDialogHandler(val activity: MainActivity, val rewardedType: RewardedType)
        : (AlertBuilder<DialogInterface>) -> Unit {

        override fun invoke(builder: AlertBuilder<DialogInterface>) {
            builder.positiveButton(android.R.string.ok) {
                // Stored before the ad is requested, because onRewarded and onInterClosed read it.
                activity.curRewardedType = rewardedType
                // As for the gallery, the dialog covers only the wait for a load: a skipped ad
                // sends no callback that could close it.
                if (!activity.rewardedAdManager.isRewardedReady()) {
                    activity.showProgressDialog()
                }
                activity.rewardedAdManager.showRewarded()
            }
            builder.negativeButton(android.R.string.cancel) { it.dismiss() }
        }
    }

    /** Copies the current image into the cache and shows it on the crop screen. */
    class CropClickListener(val activity: MainActivity) : View.OnClickListener {
        /**
         * file2Crop must be set before showNextScreen, since the Crop branch loads from
         * cachedAssetUri.
         */
        override fun onClick(v: View) {
            activity.file2Crop = copyAssetToCache(activity, activity.curAsset)
            activity.destination = Destination.Crop
            activity.showNextScreen()
        }
    }

    /**
     * A successful load needs nothing further; errors are logged and shown as a toast.
     */
    inner class CropLoadCallback : LoadCallback {
        override fun onSuccess() {
        }

        override fun onError(e: Throwable) {
            Log.e("blabl", "error loading crop", e)
            Toast.makeText(this@MainActivity, R.string.error_occurred, Toast.LENGTH_SHORT).show()
        }
    }

    /** Writes the crop captured when the button was tapped to picFile as JPEG at quality 90. */
    class SaveCroppedBitmapTask(val activity: MainActivity, val picFile: File)
        : (AnkoAsyncContext<MainActivity>) -> Unit {

        /**
         * Runs on a background thread and relies on croppedImageBitmap having been captured by
         * showSaveCroppedToGalleryOfferDialog. Toasts go back through uiThread.
         */
        override fun invoke(ctx: AnkoAsyncContext<MainActivity>) {
            try {
                FileOutputStream(picFile).use { out ->
                    activity.croppedImageBitmap!!.compress(Bitmap.CompressFormat.JPEG, 90, out)
                }
                // Scanning the new file makes it visible to gallery apps.
                MediaScannerConnection.scanFile(activity, arrayOf(picFile.path), null, null)
                ctx.uiThread {
                    Toast.makeText(it, it.getString(R.string.downloaded_to, picFile.path), Toast.LENGTH_LONG).show()
                }
            } catch (e: IOException) {
                ctx.uiThread {
                    Toast.makeText(it, "${it.getString(R.string.error_occurred)} ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /** Writes the crop to a cache file and shares it, behind the progress dialog. */
    class CropShareClickListener(val activity: MainActivity) : View.OnClickListener {
        override fun onClick(v: View) {
            // The name is fixed per asset, so sharing the same image again overwrites the previous
            // cache file.
            val picFile = File(activity.cacheDir, activity.wallpaperFileName + "_crop.jpg")
            // The dialog stays up until ShareCroppedBitmapTask posts CropShareUiThreadAction.
            activity.showProgressDialog()
            activity.doAsync(task = ShareCroppedBitmapTask(activity, picFile))
        }
    }
}

/**
 * Closes the share progress dialog; posted on the UI thread by ShareCroppedBitmapTask.
 */
internal object CropShareUiThreadAction : (MainActivity) -> Unit {
    override fun invoke(activity: MainActivity) = activity.dismissProgressDialog()
}

/**
 * Handles only the settings item and returns false for any other.
 */
class PopupMenuItemListener(val activity: MainActivity) : PopupMenu.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem): Boolean {
        if (item.itemId != R.id.settings) return false
        activity.startActivity(Intent(activity, SettingsActivity::class.java))
        return true
    }
}
