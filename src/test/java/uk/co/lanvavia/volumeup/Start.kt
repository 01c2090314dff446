/*
 * The README's start command, `mvn test -Dtest=Start`: launches the app through the manifest's
 * launcher intent in Robolectric, prints the page's texts, saves the window to target/screen.png,
 * then leaves the page as a user would and lets the visit's request finish.
 */
package uk.co.lanvavia.volumeup

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.FileOutputStream
import java.util.UUID
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // A device has an ANDROID_ID; Robolectric's settings start without one.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, UUID.randomUUID().toString().take(8))
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val page = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        val controller = Robolectric.buildActivity(page, launch).setup()
        shadowOf(Looper.getMainLooper()).idle()
        val window = controller.get().window.decorView
        printTexts(window)
        val screen = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(screen))
        FileOutputStream("target/screen.png").use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/screen.png")
        controller.pause().stop()
        Thread.getAllStackTraces().keys.filter { it.name == "visit" }.forEach { it.join() }
    }

    private fun printTexts(view: View) {
        if (view is TextView && view.text.isNotEmpty()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
