/*
 * Looks up every media-store image whose folder matches the saved folder name and hands one file,
 * picked at random, to WallpaperManager. It reads the global prefs, so the application must
 * already have been created.
 */
package com.mibedor.wallpapers.app

import android.app.WallpaperManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.MediaStore
import android.util.Log
import java.io.FileInputStream
import java.io.IOException

/**
 * Fired by the alarm that SettingsActivity schedules: sets a random image of the chosen folder as
 * the wallpaper.
 */
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val folder = prefs.autoChangerFolderName
        // An empty name is the default until a folder is saved, so nothing is queried.
        if (folder.isEmpty()) return
        val paths = mutableListOf<String>()
        context.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Images.Media.DATA),
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?", arrayOf(folder), null)?.use { cursor ->
            while (cursor.moveToNext()) paths.add(cursor.getString(0))
        }
        // random() throws on an empty list, so a folder with no images ends here.
        if (paths.isEmpty()) return
        try {
            FileInputStream(paths.random()).use { WallpaperManager.getInstance(context).setStream(it) }
        } catch (e: IOException) {
            Log.e("blabl", "error changing wallpaper", e)
        }
    }
}
