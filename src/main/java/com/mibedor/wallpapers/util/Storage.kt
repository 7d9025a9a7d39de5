/*
 * Checks and requests the two external-storage permissions and copies assets into the public
 * Pictures folder off the main thread. It shares an asset by copying it into the cache and
 * granting read access through a FileProvider URI.
 */
package com.mibedor.wallpapers.util

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import java.io.File

private val storagePermissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)

/**
 * True only when both permissions are granted; a single denied permission fails the whole check.
 */
fun hasStoragePermissions(context: Context) = storagePermissions.all {
    ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
}

fun requestStoragePermission(activity: Activity, requestCode: Int) =
        ActivityCompat.requestPermissions(activity, storagePermissions, requestCode)

/**
 * An empty result array, which a cancelled request produces, counts as not granted.
 */
fun isStoragePermissionsGranted(requestCode: Int, grantResults: IntArray) =
        grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }

/** A file in the public Pictures folder, or null when that folder can't be made. */
fun getExternalPictureFile(name: String): File? =
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                ?.takeIf { it.isDirectory || it.mkdirs() }?.let { File(it, name) }

fun copyFromAssetToGalleryAsync(context: Context, asset: AssetPreview, onDone: (String) -> Unit) {
    context.doAsync {
        // When there is no Pictures folder the block returns without calling onDone, so the caller
        // gets no result at all.
        val file = copyAsset(context, asset, getExternalPictureFile(asset.fileName) ?: return@doAsync)
        // The scan registers the new file with the media store so that galleries list it.
        MediaScannerConnection.scanFile(context, arrayOf(file.path), null, null)
        uiThread { onDone(file.path) }
    }
}

private fun copyAsset(context: Context, asset: AssetPreview, file: File): File {
    // outputStream truncates the target, so an existing file of the same name is overwritten.
    context.assets.open(asset.filePath).use { input -> file.outputStream().use { input.copyTo(it) } }
    return file
}

fun copyAssetToCache(context: Context, asset: AssetPreview) = copyAsset(context, asset, File(context.cacheDir, asset.fileName))

/**
 * The authority must match a FileProvider declared for this package, and the file must lie under a
 * path that provider exposes; otherwise getUriForFile throws.
 */
fun getCacheFileUri(context: Context, file: File): Uri =
        FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)

fun shareAsset(activity: Activity, asset: AssetPreview) =
        shareImage(activity, getCacheFileUri(activity, copyAssetToCache(activity, asset)))

fun shareImage(activity: Activity, uri: Uri) {
    val intent = Intent(Intent.ACTION_SEND)
            .setType("image/*")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // The read grant on the intent lets whichever app is picked in the chooser open the content
    // URI.
    activity.startActivity(Intent.createChooser(intent, null))
}
