/*
 * Robolectric tests for the unlock offer, Api.call, the policy link, the voucher kinds' text size
 * and the visit count. Served starts an HttpServer on a free local port that records each request
 * and answers every one with the same status and body. Tests point the app at it through the
 * volumeup.api and volumeup.visits system properties, and forget clears these after each test.
 * Replies arrive on other threads, so unlockShows polls for them and the visit test blocks on the
 * queue.
 */
package uk.co.lanvavia.volumeup

import android.content.Intent
import android.provider.Settings
import android.util.TypedValue
import android.widget.CheckBox
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemClock

/** A server on this machine that answers every request alike and keeps what it was sent. */
class Served(status: Int, answer: String) : AutoCloseable {
    class Sent(val path: String, val authorization: String?, val body: String)
    /**
     * Filled on the server's thread and read by the test thread, hence a blocking queue.
     */
    val sent = LinkedBlockingQueue<Sent>()
    /**
     * Port 0 lets the system pick a free port, and url reads that port back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") {
            sent += Sent(it.requestURI.path, it.requestHeaders.getFirst("authorization"), it.requestBody.readBytes().decodeToString())
            val bytes = answer.toByteArray()
            // -1 tells HttpServer there is no body; 0 would mean a chunked body.
            it.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            it.responseBody.use { out -> out.write(bytes) }
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}"
    override fun close() = server.stop(0)
}

@RunWith(RobolectricTestRunner::class)
class WalletTest {
    @After
    fun forget() {
        System.clearProperty("volumeup.api")
        System.clearProperty("volumeup.visits")
    }

    private fun unlockShows(page: MainActivity, shown: String): Boolean {
        views(page).filterIsInstance<CheckBox>().forEach { it.isChecked = true }
        tap(text(page, OFFER))
        // Up to 200 passes of 25 ms, about 5 s in all. Each idle runs the reply that the unlock
        // thread posted to the UI thread, and the check needs an exact text match.
        repeat(200) {
            idle()
            if (views(page).any { it is TextView && it.text.toString() == shown }) return true
            Thread.sleep(25)
        }
        return false
    }

    @Test
    fun unlockWantsEveryTickThenPaysOnce() {
        Served(200, """{"ok": true}""").use { backend ->
            System.setProperty("volumeup.api", backend.url)
            // free_ends is long past, so mayRun at 2000 can only pass because of the unlock.
            prefs(app).edit().putLong("free_ends", 1000L).apply()
            val page = open()
            tap(text(page, OFFER))
            text(page, "Tick every understanding below first.")
            // The tap without ticks sends nothing.
            assertTrue(backend.sent.isEmpty())

            assertTrue(unlockShows(page, "Unlocked, paid once: your volume keeps coming back."))
            // single also proves that only one request went out.
            val sent = backend.sent.single()
            assertEquals("/unlock", sent.path)
            assertEquals(Understandings.VERSION, JSONObject(sent.body).getInt("understandings"))
            assertTrue(prefs(app).getBoolean("unlocked", false))
            assertTrue(mayRun(app, 2000L))
        }
    }

    @Test
    fun unpaidOrOfflineUnlockShowsTheErrorAndSavesNothing() {
        Served(402, """{"ok": false, "error": "Not enough vouchers."}""").use { backend ->
            System.setProperty("volumeup.api", backend.url)
            assertTrue(unlockShows(open(), "Not enough vouchers."))
        }
        // No server listens at this address, so the call fails to connect.
        System.setProperty("volumeup.api", "http://127.0.0.1:1")
        assertTrue(unlockShows(open(), "No internet connection. Try again."))
        assertFalse(prefs(app).contains("unlocked"))
    }

    @Test
    fun callSendsBodyAndSessionAndNeedsOk() {
        Served(200, "{}").use { backend ->
            System.setProperty("volumeup.api", backend.url)
            // A 200 whose body lacks ok still counts as not ok; the session goes out as a Bearer
            // header.
            assertFalse(Api.call("POST", "/me", JSONObject().put("a", 1), "s1").ok)
            val sent = backend.sent.single()
            assertEquals("Bearer s1", sent.authorization)
            assertEquals("""{"a":1}""", sent.body)
        }
        Served(500, "").use { backend ->
            System.setProperty("volumeup.api", backend.url)
            // A 500 with an empty body gives the general error message.
            assertEquals("Something went wrong. Try again.", Api.call("GET", "/me").error)
        }
    }

    @Test
    fun policyAddressOpensInTheBrowser() {
        val page = open()
        // The span on the point's address starts an ACTION_VIEW with that address.
        tap(text(page, "We never sell"))
        val view = shadowOf(page).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://policies.example/legal", view.dataString)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun voucherKindsShrinkTogether() {
        val page = open()
        val kinds = Understandings.POINTS.take(3).map { point -> views(page).filterIsInstance<TextView>().first { it.text == point.line } }
        val sizes = kinds.map { it.textSize }.toSet()
        assertEquals(1, sizes.size)
        // 14sp converted to pixels with the page's metrics.
        assertTrue(sizes.single() < TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14f, page.resources.displayMetrics))
        assertTrue(sizes.single() >= page.dp(11))
    }

    @Test
    fun leavingThePageCountsTheVisit() {
        Served(204, "").use { counter ->
            System.setProperty("volumeup.visits", counter.url)
            Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "phone1")
            // No intent is given, so fromWallet is false and the page reports main.
            val page = Robolectric.buildActivity(MainActivity::class.java).setup()
            // Five seconds pass between resume and pause, so seconds comes out as 5.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
            page.pause()
            // Waits up to 10 s for the visit thread; !! fails the test when nothing arrived.
            val visit = JSONObject(counter.sent.poll(10, TimeUnit.SECONDS)!!.body)
            assertEquals("main", visit.getString("page"))
            assertEquals(5, visit.getLong("seconds"))
            assertEquals("phone1", visit.getString("visitor"))
        }
    }
}
