/*
 * Stand-in for the accessors that the Kotlin Android Extensions plugin generates for
 * layout/activity_main (the plugin can't be loaded by this build): each does findViewById.
 */
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.view.View
import android.widget.GridView
import android.widget.ImageButton
import androidx.viewpager.widget.ViewPager
import com.isseiaoki.simplecropview.CropImageView
import com.mibedor.wallpapers.R

/**
 * Each call searches the view tree again, whereas the plugin's accessors cache the views they find
 * for each activity.
 */
val Activity.mainScreen: View get() = findViewById(R.id.mainScreen)
val Activity.viewerScreen: View get() = findViewById(R.id.viewerScreen)
val Activity.cropScreen: View get() = findViewById(R.id.cropScreen)
val Activity.gvGallery: GridView get() = findViewById(R.id.gvGallery)
val Activity.viewPager: ViewPager get() = findViewById(R.id.viewPager)
val Activity.cropImageView: CropImageView get() = findViewById(R.id.cropImageView)
val Activity.ibBack: ImageButton get() = findViewById(R.id.ibBack)
val Activity.ibSetAsWallpaper: ImageButton get() = findViewById(R.id.ibSetAsWallpaper)
val Activity.ibSaveToGallery: ImageButton get() = findViewById(R.id.ibSaveToGallery)
val Activity.ibShare: ImageButton get() = findViewById(R.id.ibShare)
val Activity.ibCrop: ImageButton get() = findViewById(R.id.ibCrop)
val Activity.ibOptions: ImageButton get() = findViewById(R.id.ibOptions)
val Activity.ibCropBack: ImageButton get() = findViewById(R.id.ibCropBack)
val Activity.ibCropSaveToGallery: ImageButton get() = findViewById(R.id.ibCropSaveToGallery)
val Activity.ibCropShare: ImageButton get() = findViewById(R.id.ibCropShare)
val Activity.ibCropSetAsWallpaper: ImageButton get() = findViewById(R.id.ibCropSetAsWallpaper)
val Activity.ibCropOptions: ImageButton get() = findViewById(R.id.ibCropOptions)
