/*
 * The app's one page, built in code inside a ScrollView: the status, the switch, the minutes
 * between pushes, the wallet with the voucher kinds and the unlock offer, then the understandings.
 * Opened with volumeup://open/wallet it scrolls to the wallet. Leaving the page counts the visit.
 */
package uk.co.lanvavia.volumeup

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.text.InputType
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import java.text.DateFormat
import java.util.Date
import org.json.JSONObject

/** Free days, counted from the first switch on. */
const val FREE_DAYS = 7
const val OFFER = "Unlock for 2 vouchers, paid once, to keep your volume coming back."

class MainActivity : Activity() {
    /**
     * 0xFF9C7A00 does not fit in an Int, so the literal is a Long; toInt keeps its low 32 bits as
     * the ARGB colour, which is a negative Int.
     */
    val gold = 0xFF9C7A00.toInt()
    /**
     * Converts dp to pixels by the screen density; at density 2, dp(16) is 32f.
     */
    fun dp(v: Int): Float = v * resources.displayMetrics.density

    private lateinit var page: LinearLayout
    private lateinit var status: TextView
    private lateinit var minutes: EditText
    private lateinit var wallet: TextView
    private lateinit var offer: TextView
    private lateinit var note: TextView
    /**
     * One box per understanding, in POINTS order; unlock goes ahead only when every box is
     * checked.
     */
    private val ticks = mutableListOf<CheckBox>()
    /**
     * onResume sets this from the uptime clock, and onPause subtracts it to count the visit in
     * whole seconds.
     */
    private var resumedAt = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        page = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            dp(16).toInt().let { setPadding(it, it, it, it) }
        }
        // Left empty here; refresh, run from onResume, fills it with On or Off as its first line.
        status = text("")
        add(Switch(this)).apply {
            text = "Push the volume up"
            isChecked = isOn(this@MainActivity)
            setOnCheckedChangeListener { _, on -> switchTo(on) }
        }
        text("Minutes between pushes")
        minutes = add(EditText(this)).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            setText(prefs(this@MainActivity).getInt("minutes", DEFAULT_MINUTES).toString())
        }
        add(Button(this)).apply { text = "Save"; setOnClickListener { saveMinutes() } }

        wallet = heading("Wallet")
        val row = add(LinearLayout(this))
        // filter keeps the order of POINTS, not the order of the key list. Width 0 with weight 1
        // splits the row's width equally among the kinds.
        val kinds = Understandings.POINTS.filter { it.key in listOf("tpay", "ern", "demo") }.map {
            TextView(this).apply { text = it.line; row.addView(this, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)) }
        }
        // WalletTest expects the kinds to end up with one shared text size that is below 14sp and
        // at least dp(11).
        row.addOnLayoutChangeListener(EarnVouchersLayoutListener(kinds, this))
        offer = text("").apply { movementMethod = LinkMovementMethod.getInstance() }
        // The note must stay the view right after the offer, because the Start test finds it as
        // the offer's next sibling.
        note = text("")

        heading(Understandings.TITLE)
        text(Understandings.INTRO)
        for (point in Understandings.POINTS) {
            text(point.line).setTypeface(null, Typeface.BOLD)
            val more = SpannableString(point.more)
            // Only the first https address in each point's text gets a span. The Regex range is
            // inclusive and setSpan's end is exclusive, hence last + 1.
            Regex("https://\\S+").find(point.more)?.let { url ->
                val open = { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url.value))) }
                more.setSpan(TapSpan(open, true, this), url.range.first, url.range.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            text(more).movementMethod = LinkMovementMethod.getInstance()
            ticks += add(CheckBox(this)).apply { text = point.tick }
        }
        text(Understandings.OWNER)

        val scroll = ScrollView(this).apply { addView(page) }
        setContentView(scroll)
        // wallet.top is known only after layout, so the scroll is posted to run after the first
        // pass; VolumeTest checks that scrollY equals it.
        if (fromWallet()) scroll.post { scroll.scrollTo(0, wallet.top) }
    }

    override fun onResume() {
        super.onResume()
        resumedAt = SystemClock.elapsedRealtime()
        refresh()
    }

    override fun onPause() {
        super.onPause()
        val pausedAt = SystemClock.elapsedRealtime()
        // Integer division drops the remainder, so 5,999 ms counts as 5 seconds.
        val seconds = (pausedAt - resumedAt) / 1000
        // This can be null when the device has no ANDROID_ID, as in fresh Robolectric settings.
        val visitor = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        val page = if (fromWallet()) "wallet" else "main"
        // The request runs off the main thread, and the Start test waits for threads named visit.
        // The last argument is measured inside the thread, so it counts the time from pause until
        // the thread ran.
        Thread({
            Api.visit(BuildConfig.APPLICATION_ID, visitor, page, seconds, (SystemClock.elapsedRealtime() - pausedAt) / 1000)
        }, "visit").start()
    }

    /**
     * This is an exact match, so any other data, or this address with a query added, opens as the
     * main page.
     */
    private fun fromWallet() = intent.dataString == "volumeup://open/wallet"

    private fun refresh() {
        val p = prefs(this)
        val format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
        // A missing key shows "not yet" rather than the date of 0L.
        fun at(key: String) = if (p.contains(key)) format.format(Date(p.getLong(key, 0L))) else "not yet"
        val unlocked = p.getBoolean("unlocked", false)
        // Unlocked takes precedence over a stored free_ends.
        val free = when {
            unlocked -> "Unlocked"
            p.contains("free_ends") -> "Free days end: ${at("free_ends")}"
            else -> "$FREE_DAYS free days start when you switch on"
        }
        status.text = "${if (isOn(this)) "On" else "Off"}\n$free\nLast push: ${at("last_at")}\nNext push: ${at("next_at")}"
        offer.text = if (unlocked) "Unlocked, paid once: your volume keeps coming back." else SpannableString(OFFER).apply {
            // indexOf(',') is 21 in OFFER, so the tappable span covers only "Unlock for 2
            // vouchers".
            setSpan(TapSpan(::unlock, false, this@MainActivity), 0, OFFER.indexOf(','), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    private fun switchTo(on: Boolean) {
        val p = prefs(this)
        p.edit().putBoolean("on", on).apply()
        if (on) {
            // free_ends is written only on the first switch on, so switching off and on again
            // never restarts the free days. Seven days is 604,800,000 ms.
            if (!p.contains("free_ends")) {
                p.edit().putLong("free_ends", System.currentTimeMillis() + FREE_DAYS * 24 * 60 * 60_000L).apply()
            }
            if (!mayNotify(this)) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
            scheduleNext(this)
        } else {
            cancelNext(this)
        }
        refresh()
    }

    private fun saveMinutes() {
        val value = minutes.text.toString().toIntOrNull()
        // toIntOrNull gives null for blank, non-numeric or out-of-range text, and the check also
        // rejects 0 and negatives; in those cases nothing is stored.
        if (value == null || value < 1) {
            minutes.error = "A whole number, 1 or more"
            return
        }
        prefs(this).edit().putInt("minutes", value).apply()
        // While the switch is on, the new minutes take effect at once; while it is off, they wait
        // for the next switch on.
        if (isOn(this)) scheduleNext(this)
        refresh()
    }

    /** Asks the backend to take 2 vouchers, once every understanding is ticked. */
    private fun unlock() {
        if (ticks.any { !it.isChecked }) {
            note.text = "Tick every understanding below first."
            return
        }
        note.text = "Unlocking\u2026"
        Thread {
            val body = JSONObject().put("app", BuildConfig.APPLICATION_ID).put("understandings", Understandings.VERSION)
            val reply = Api.call("POST", "/unlock", body)
            // The reply is applied on the UI thread. Only an ok reply stores unlocked, and refresh
            // then replaces the offer with the unlocked line.
            runOnUiThread {
                if (reply.ok) prefs(this).edit().putBoolean("unlocked", true).apply()
                note.text = if (reply.ok) "" else reply.error
                refresh()
            }
        }.start()
    }

    /**
     * Returns the same view with its own type, so callers can chain apply and keep the result.
     */
    private fun <V : View> add(view: V): V = view.also { page.addView(it) }
    private fun text(value: CharSequence) = add(TextView(this)).apply { text = value }
    private fun heading(value: String) = text(value).apply {
        textSize = 20f
        setTypeface(null, Typeface.BOLD)
        setPadding(0, dp(16).toInt(), 0, 0)
    }
}
