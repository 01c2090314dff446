/*
 * Runs the alarm cycle that raises volumes and keeps the state the app reads. That state lives in
 * the "volumeup" preferences under the keys on, unlocked, free_ends, warned, minutes, last_at and
 * next_at. scheduleNext arms one broadcast to PushReceiver. Each firing calls back here to check
 * mayRun, maybe warn, raise volumes and schedule again, so the cycle lasts only while each run
 * reschedules. pending rebuilds an identical PendingIntent each time, so a new schedule replaces
 * the old one and cancelNext can match it.
 */
package uk.co.lanvavia.volumeup

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.util.Log

// The alarm that raises the volume, the code that raises it, and the saved
// state the rest of the app asks about.


const val TAG = "VolumeUp"
/**
 * Used whenever "minutes" has never been saved.
 */
const val DEFAULT_MINUTES = 150 // two and a half hours
const val ACTION_PUSH = "uk.co.lanvavia.volumeup.PUSH"

/**
 * Every helper reopens the same private file by name, so key strings must match exactly across
 * files.
 */
fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("volumeup", Context.MODE_PRIVATE)
fun isOn(ctx: Context) = prefs(ctx).getBoolean("on", false)

/**
 * May the alarm do its job, right now.
 *
 * Always once unlocked, and when no end of the free days is saved; otherwise
 * only before that end.
 */
fun mayRun(ctx: Context, nowMs: Long = System.currentTimeMillis()): Boolean {
    val p = prefs(ctx)
    // Unlock is checked first, so an unlocked user still runs after free_ends has passed.
    if (p.getBoolean("unlocked", false)) return true
    // Without this check the default of 0 would make the comparison below false and block every
    // run.
    if (!p.contains("free_ends")) return true
    return nowMs < p.getLong("free_ends", 0L)
}

/**
 * One warning in the last 24 hours of the free days, while on and not
 * unlocked. Marked as warned only once the notification was posted, so it is
 * shown at most once.
 */
fun warnIfEndingTomorrow(ctx: Context, nowMs: Long = System.currentTimeMillis()) {
    val p = prefs(ctx)
    if (!isOn(ctx) || p.getBoolean("unlocked", false)) return
    if (!p.contains("free_ends") || p.getBoolean("warned", false)) return
    // With ends at hour 100, the warning window runs from hour 76 inclusive to hour 100 exclusive.
    val ends = p.getLong("free_ends", 0L)
    // "Ending tomorrow" is within a day, not before it: a week out is not.
    if (nowMs < ends - 24 * 60 * 60_000L || nowMs >= ends) return

    val nm = ctx.getSystemService(NotificationManager::class.java)
    // Returning here leaves warned unset, so a later alarm inside the window tries again once
    // permission is granted.
    if (!mayNotify(ctx)) return
    // Creating a channel that already exists is allowed, so this runs on every warning. Its id
    // must match the builder's.
    nm.createNotificationChannel(NotificationChannel("free_days", "Free days", NotificationManager.IMPORTANCE_DEFAULT))
    // Straight to the wallet
    val tap = PendingIntent.getActivity(ctx, 2,
        Intent(Intent.ACTION_VIEW, Uri.parse("volumeup://open/wallet")).setPackage(ctx.packageName),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    val notification = Notification.Builder(ctx, "free_days")
        .setSmallIcon(R.drawable.ic_speaker)
        .setContentTitle("VolumeUp: your free days end tomorrow")
        .setContentText(OFFER)
        .setStyle(Notification.BigTextStyle().bigText(OFFER))
        .setContentIntent(tap).setAutoCancel(true).build()
    // If notify throws, warned stays false and the next alarm inside the window retries.
    if (runCatching { nm.notify(7, notification) }.isSuccess) p.edit().putBoolean("warned", true).apply()
}

/** Notifications need the POST_NOTIFICATIONS permission from API 33 on. */
fun mayNotify(ctx: Context) = Build.VERSION.SDK_INT < 33 ||
    ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

/** With Do Not Disturb access, turns Do Not Disturb off and the ringer to
 *  normal; then sets ring and notification volume to their maximum. */
fun pushVolumeUp(ctx: Context) {
    val am = ctx.getSystemService(AudioManager::class.java)
    val nm = ctx.getSystemService(NotificationManager::class.java)
    // The Do Not Disturb filter and the ringer mode are changed only with policy access. Without
    // it, only the stream volumes below are attempted.
    if (nm.isNotificationPolicyAccessGranted) {
        runCatching { nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL) }
        runCatching { am.ringerMode = AudioManager.RINGER_MODE_NORMAL }
    }
    for (stream in intArrayOf(AudioManager.STREAM_RING, AudioManager.STREAM_NOTIFICATION)) {
        // Each stream is set separately, so a failure on ring still lets notification volume rise.
        // The flags value 0 asks for no volume UI.
        runCatching {
            am.setStreamVolume(stream, am.getStreamMaxVolume(stream), 0)
        }.onFailure { Log.w(TAG, "could not set stream $stream", it) }
    }
    // last_at is written even when setting a stream failed.
    prefs(ctx).edit().putLong("last_at", System.currentTimeMillis()).apply()
    Log.i(TAG, "pushed volume up")
}

private fun pending(ctx: Context): PendingIntent {
    // The same request code 1, component and action give a matching PendingIntent every time, so
    // FLAG_UPDATE_CURRENT keeps a single alarm.
    val intent = Intent(ctx, PushReceiver::class.java).setAction(ACTION_PUSH)
    return PendingIntent.getBroadcast(
        ctx, 1, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )
}

/** (Re)schedule the next alarm, the saved minutes from now. Wakes the device
 *  so it survives being asleep. Exact when it can be, approximate when it has
 *  to be. */
fun scheduleNext(ctx: Context) {
    val minutes = prefs(ctx).getInt("minutes", DEFAULT_MINUTES)
    val am = ctx.getSystemService(AlarmManager::class.java)
    // Elapsed realtime ignores wall-clock changes and counts time asleep. For example, 150 minutes
    // adds 9,000,000 ms.
    val triggerAt = SystemClock.elapsedRealtime() + minutes * 60_000L
    // From API 31 exact alarms can be denied, so an inexact alarm is used and may fire late.
    if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
        // No exact-alarm permission: fall back to an inexact alarm.
        am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pending(ctx))
    } else {
        am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pending(ctx))
    }
    // next_at is stored in wall-clock time while the alarm runs on elapsed time, so the two can
    // differ if the clock is changed.
    prefs(ctx).edit().putLong("next_at", System.currentTimeMillis() + minutes * 60_000L).apply()
}

fun cancelNext(ctx: Context) {
    ctx.getSystemService(AlarmManager::class.java).cancel(pending(ctx))
    // Removing next_at leaves no saved time for a next alarm once it is cancelled.
    prefs(ctx).edit().remove("next_at").apply()
}
