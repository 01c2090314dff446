/*
 * Gives a group of TextViews one shared, smaller text size once all of them have a width. It
 * measures with a copy of the first view's paint, runs only once and then removes itself.
 */
package uk.co.lanvavia.volumeup

import android.graphics.Paint
import android.util.TypedValue
import android.view.View
import android.widget.TextView

/** Shrinks the texts together, down to no less than 11dp, until each fits its view. */
class EarnVouchersLayoutListener(
    private val texts: List<TextView>,
    private val activity: MainActivity,
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        v: View, left: Int, top: Int, right: Int, bottom: Int,
        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int,
    ) {
        // Until every view is laid out some widths are 0 and nothing could fit, so it waits for a
        // later layout pass.
        if (texts.any { it.width <= 0 }) return
        v.removeOnLayoutChangeListener(this)
        val paint = Paint(texts[0].paint)
        var size = texts[0].textSize
        // Steps down 1px at a time. For example, from 40px with a 33px floor, if every text fits
        // at 36px then 36 is applied.
        while (size > activity.dp(11)) {
            val ok = texts.all {
                paint.textSize = size
                paint.measureText(it.text.toString()) <= it.width - it.paddingLeft - it.paddingRight
            }
            if (ok) break
            size -= 1f
        }
        // The new size is applied by post so the views are not resized inside the layout callback.
        // It is applied only if the size actually shrank.
        if (size < texts[0].textSize) v.post { texts.forEach { it.setTextSize(TypedValue.COMPLEX_UNIT_PX, size) } }
    }
}
