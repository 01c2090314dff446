/*
 * Robolectric tests for the switch, the minutes, the alarm firing and the free days, checked
 * through the shadows of AlarmManager and NotificationManager. fire takes the next scheduled
 * alarm, fires it and runs the main looper, so the receiver's work is done before the asserts.
 * switchedOn writes the prefs directly and schedules, skipping the page and its permission
 * request. The page tests open MainActivity through the helpers in Pages and find views by their
 * text.
 */
package uk.co.lanvavia.volumeup

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.media.AudioManager
import android.os.SystemClock
import android.widget.EditText
import android.widget.ScrollView
import android.widget.Switch
import kotlin.math.abs
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * One day in milliseconds: 86,400,000.
 */
const val DAY = 24 * 60 * 60_000L

@RunWith(RobolectricTestRunner::class)
class VolumeTest {
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val manager get() = app.getSystemService(NotificationManager::class.java)
    private val notifications get() = shadowOf(manager)

    /**
     * !! fails the test when no alarm is scheduled.
     */
    private fun fire() {
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
        idle()
    }

    private fun switchedOn(freeEnds: Long) {
        prefs(app).edit().putBoolean("on", true).putLong("free_ends", freeEnds).apply()
        scheduleNext(app)
    }

    @Test
    fun launcherOpensThePage() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val page = open(launch)
        assertTrue(text(page, "Off").text.contains("Next push: not yet"))
        // text throws when no view starts with the string, so each pass is an assertion; 150 is
        // what the minutes field shows when no minutes are saved.
        for (shown in listOf("Push the volume up", "150", "Save", "Wallet", "Demo vouchers", Understandings.TITLE, Understandings.OWNER)) {
            text(page, shown)
        }
    }

    @Test
    fun switchOnArmsTheAlarmAndOffCancelsIt() {
        val page = open()
        val switch = views(page).filterIsInstance<Switch>().single()
        switch.performClick()
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(PushReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
        assertTrue(isOn(app))
        // The check allows one second, since the test and switchTo read the clock at different
        // moments.
        assertTrue(abs(System.currentTimeMillis() + 7 * DAY - prefs(app).getLong("free_ends", 0)) < 1000)
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(page).lastRequestedPermission.requestedPermissions)

        switch.performClick()
        assertFalse(isOn(app))
        assertNull(alarms.peekNextScheduledAlarm())
    }

    @Test
    fun minutesAreSavedOnlyWhenWhole() {
        // The switch is on before the page opens, so a saved value would reschedule; the blank
        // save must therefore leave no alarm.
        prefs(app).edit().putBoolean("on", true).apply()
        val page = open()
        val minutes = views(page).filterIsInstance<EditText>().single()
        minutes.setText("")
        text(page, "Save").performClick()
        assertNotNull(minutes.error)
        assertFalse(prefs(app).contains("minutes"))
        assertNull(alarms.peekNextScheduledAlarm())

        minutes.setText("45")
        text(page, "Save").performClick()
        assertEquals(45, prefs(app).getInt("minutes", 0))
        // 45 minutes is 2,700,000 ms past the uptime clock. Exact equality holds because
        // Robolectric's clock does not move by itself.
        assertEquals(SystemClock.elapsedRealtime() + 45 * 60_000L, alarms.peekNextScheduledAlarm()!!.triggerAtTime)
    }

    @Test
    fun firingRaisesTheVolumeAndArmsTheNext() {
        val audio = app.getSystemService(AudioManager::class.java)
        // Both streams start at 1, so reaching the maximum shows that the push happened.
        audio.setStreamVolume(AudioManager.STREAM_RING, 1, 0)
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 1, 0)
        switchedOn(System.currentTimeMillis() + 3 * DAY)
        fire()
        for (stream in listOf(AudioManager.STREAM_RING, AudioManager.STREAM_NOTIFICATION)) {
            assertEquals(audio.getStreamMaxVolume(stream), audio.getStreamVolume(stream))
        }
        assertTrue(prefs(app).contains("last_at"))
        assertEquals(1, alarms.scheduledAlarms.size)
    }

    @Test
    fun firingAfterTheFreeDaysSwitchesOff() {
        // The free days ended a millisecond ago, so firing switches off, leaves no alarm and
        // writes neither time.
        switchedOn(System.currentTimeMillis() - 1)
        fire()
        assertFalse(isOn(app))
        assertNull(alarms.peekNextScheduledAlarm())
        assertFalse(prefs(app).contains("next_at"))
        assertFalse(prefs(app).contains("last_at"))
    }

    @Test
    fun lastDayWarnsOnceAndItsTapOpensTheWallet() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        switchedOn(System.currentTimeMillis() + DAY / 2)
        fire()
        val warning = notifications.allNotifications.single()
        manager.cancelAll()
        // A second firing within the last day adds nothing, so the warning comes only once.
        fire()
        assertTrue(notifications.allNotifications.isEmpty())

        val tap = shadowOf(warning.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(tap, 0)!!.activityInfo.name)
        val page = open(tap)
        val scroll = views(page).filterIsInstance<ScrollView>().single()
        assertEquals(text(page, "Wallet").top, scroll.scrollY)
        // scrollY above zero shows the page really scrolled to the wallet.
        assertTrue(scroll.scrollY > 0)
    }

    @Test
    fun mayRunAndTheWarningWindow() {
        val ends = 100 * DAY
        assertTrue(mayRun(app, ends))
        prefs(app).edit().putBoolean("on", true).putLong("free_ends", ends).apply()
        assertTrue(mayRun(app, ends - 1))
        // The page runs while now is before free_ends: ends - 1 passes and ends itself does not.
        assertFalse(mayRun(app, ends))

        // Without the permission nothing is shown. That attempt does not use up the warning,
        // because the later call at ends - DAY still shows it.
        warnIfEndingTomorrow(app, ends - DAY)
        assertTrue(notifications.allNotifications.isEmpty())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // One ms before ends - DAY, and exactly at ends, nothing is shown.
        warnIfEndingTomorrow(app, ends - DAY - 1)
        warnIfEndingTomorrow(app, ends)
        assertTrue(notifications.allNotifications.isEmpty())
        warnIfEndingTomorrow(app, ends - DAY)
        assertEquals(1, notifications.allNotifications.size)

        prefs(app).edit().putBoolean("unlocked", true).apply()
        assertTrue(mayRun(app, ends + DAY))
    }
}
