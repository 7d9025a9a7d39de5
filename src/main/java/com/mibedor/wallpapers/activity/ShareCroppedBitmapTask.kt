/*
 * Writes the crop editor's current selection to a cache JPEG at quality 90 on a background thread,
 * then passes the file's cache URI to shareImage. An IOException is logged and shown as a toast.
 * Either way, CropShareUiThreadAction then runs on the UI thread to close the progress dialog that
 * CropShareClickListener opened.
 */
package com.mibedor.wallpapers.activity

import android.graphics.Bitmap
import android.util.Log
import android.widget.Toast
import com.mibedor.wallpapers.R

import com.mibedor.wallpapers.util.getCacheFileUri
import com.mibedor.wallpapers.util.shareImage

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import kotlinx.android.synthetic.main.activity_main.*

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class ShareCroppedBitmapTask(val activity: MainActivity, val picFile: File)
    : (AnkoAsyncContext<MainActivity>) -> Unit {

    override fun invoke(ctx: AnkoAsyncContext<MainActivity>) {
        try {
            val croppedImageBitmap = activity.cropImageView.croppedBitmap
            FileOutputStream(picFile).use { out ->
                croppedImageBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
            }
            shareImage(activity, getCacheFileUri(activity, picFile))

        } catch (e: IOException) {
            Log.e("blabl", "error saving share crop", e)
            ctx.uiThread {
                Toast.makeText(it, "${it.getString(R.string.error_occurred)} ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }

        // Kept outside the try, so the dialog closes after success and failure alike.
        ctx.uiThread(CropShareUiThreadAction)
    }
}
