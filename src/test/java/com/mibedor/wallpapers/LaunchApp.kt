/*
 * Starts whichever activity the package's launch intent names and waits for the gallery grid to
 * fill. It prints which of the three screens is visible along with the cell count, then renders
 * the window into a PNG.
 */
package com.mibedor.wallpapers

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.GridView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The app's start, not a test: launches the launcher activity, reports the screen and saves a PNG of it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {
    @Test
    fun launch() {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Resolving the class by name follows whatever launcher activity the manifest declares.
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
        val grid = activity.findViewById<GridView>(R.id.gvGallery)
        waitFor { grid.count > 0 }
        val screens = mapOf(R.id.mainScreen to "main", R.id.viewerScreen to "viewer", R.id.cropScreen to "crop")
        // Several screens can be visible at once; all of them are joined into the report.
        val visible = screens.filterKeys { activity.findViewById<View>(it).visibility == View.VISIBLE }.values
        println("${activityClass.simpleName}: visible screen: ${visible.joinToString()}; gallery cells: ${grid.count}")
        val decor = activity.window.decorView
        // createBitmap rejects a zero size, so this relies on setup() having laid out the decor
        // view.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // The path is relative to the working directory of the test run.
        val png = File("target/launch.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${png.absolutePath}")
    }
}
