/*
 * Installed as the WallpaperManager shadow, so that setStream and setBitmap store the image in a
 * companion field where assertions can read it.
 */
package com.mibedor.wallpapers

import android.app.WallpaperManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.InputStream

/**
 * Replaces Robolectric's own WallpaperManager shadow, which names an API 36 class at sdk 35, and
 * keeps the bitmap that was set.
 */
@Implements(WallpaperManager::class)
class ShadowWallpaperManager {
    @Implementation
    fun setStream(stream: InputStream, visibleCropHint: Rect?, allowBackup: Boolean, which: Int): Int {
        // The stream is decoded here, while setBitmap keeps the caller's bitmap object itself;
        // both return 1.
        wallpaper = BitmapFactory.decodeStream(stream)
        return 1
    }

    @Implementation
    fun setBitmap(bitmap: Bitmap, visibleCropHint: Rect?, allowBackup: Boolean, which: Int): Int {
        wallpaper = bitmap
        return 1
    }

    companion object {
        /**
         * The field keeps its value across activities and tests until something sets it to null.
         */
        var wallpaper: Bitmap? = null
    }
}
