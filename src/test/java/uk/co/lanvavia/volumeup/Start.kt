/*
 * The README's start command, `mvn test -Dtest=Start`: launches the app through the manifest's
 * launcher intent in Robolectric, prints the page's texts and saves the window to
 * target/screen.png. Then it taps unlock as a user would, once with the ticks missing and once with
 * all of them ticked, and prints what the wallet says. Last it leaves the page (pause, stop) and
 * lets the visit's request finish.
 */
package uk.co.lanvavia.volumeup

import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.Settings
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import java.io.FileOutputStream
import java.util.UUID
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        // A device has an ANDROID_ID; Robolectric's settings start without one.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, UUID.randomUUID().toString().take(8))
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val controller = Robolectric.buildActivity(Class.forName(launch.component!!.className).asSubclass(MainActivity::class.java), launch).setup()
        idle()
        val page = controller.get()
        views(page).filterIsInstance<TextView>().filter { it.text.isNotEmpty() }.forEach { println(it.text) }
        val window = page.window.decorView
        val screen = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(screen))
        FileOutputStream("target/screen.png").use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/screen.png")

        val offer = text(page, OFFER)
        val note = (offer.parent as ViewGroup).let { it.getChildAt(it.indexOfChild(offer) + 1) as TextView }
        tap(offer)
        println("Unlock, with ticks missing: ${note.text}")
        views(page).filterIsInstance<CheckBox>().forEach { it.performClick() }
        tap(offer)
        repeat(800) { if (note.text.endsWith("\u2026")) Thread.sleep(50).also { idle() } }
        println("Unlock, every understanding ticked: ${note.text}")
        println("Wallet: ${offer.text}")

        controller.pause().stop()
        Thread.getAllStackTraces().keys.filter { it.name == "visit" }.forEach { it.join() }
    }
}
