/* Helpers for the tests: open the page, let the main looper run, find the page's views, tap a span. */
package uk.co.lanvavia.volumeup

import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

val app get() = RuntimeEnvironment.getApplication()

/**
 * setup runs create, start and resume; idle then runs what the page posted, such as the scroll to
 * the wallet.
 */
fun open(intent: Intent? = null): MainActivity =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { idle() }

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Collects views depth first, with each view before its children.
 */
fun views(view: View): List<View> =
    listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

fun views(page: MainActivity) = views(page.window.decorView)

/**
 * first throws when no text starts with start, so a bare call works as an assertion.
 */
fun text(page: MainActivity, start: String) =
    views(page).filterIsInstance<TextView>().first { it.text.startsWith(start) }

/**
 * single throws unless the text holds exactly one TapSpan.
 */
fun tap(view: TextView) = (view.text as Spanned).getSpans(0, view.text.length, TapSpan::class.java).single().onClick(view)
