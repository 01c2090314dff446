/*
 * Handles each alarm broadcast. It does nothing while switched off. After a lapsed free period it
 * saves "on" as false and cancels the alarm, which ends the chain. Otherwise it may warn, raises
 * volumes and schedules the next alarm, which keeps the cycle going.
 */
package uk.co.lanvavia.volumeup

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Fires when the alarm does. Once the free days are over without an unlock it
 * switches the app off; otherwise it warns a day before the free days end,
 * raises the volume and sets the next alarm.
 */
class PushReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        if (!isOn(ctx)) return
        if (!mayRun(ctx)) {
            prefs(ctx).edit().putBoolean("on", false).apply()
            cancelNext(ctx)
            Log.i(TAG, "free days ended, not unlocked: switched off")
            return
        }
        warnIfEndingTomorrow(ctx)
        pushVolumeUp(ctx)
        scheduleNext(ctx)
    }
}
