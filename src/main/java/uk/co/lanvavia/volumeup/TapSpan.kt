/*
 * A ClickableSpan that runs the given lambda on tap. Underlined spans keep the paint's current
 * colour; all others take the activity's gold and drop the underline.
 */
package uk.co.lanvavia.volumeup

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

/** Tappable text: underlined spans keep the text colour, the rest are drawn in gold. */
class TapSpan(private val tap: () -> Unit, private val underline: Boolean, private val activity: MainActivity) : ClickableSpan() {
    override fun onClick(widget: View) = tap()
    override fun updateDrawState(ds: TextPaint) {
        ds.color = if (underline) ds.color else activity.gold
        ds.isUnderlineText = underline
    }
}
