/*
 * Keeps the bridge coming back on a timer. schedule arms a single elapsed-clock alarm aimed at
 * this receiver, and onReceive starts BridgeService when it fires.
 */
package org.valbenex

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock

/** Restarts the bridge when the scheduled alarm fires. */
class WakeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The meaning of the true flag is defined in BridgeService.
        BridgeService.start(context, true)
    }

    companion object {
        /**
         * Arms a one-shot alarm ten minutes out on the elapsed clock, allowed to fire while the
         * device is idle.
         */
        fun schedule(context: Context) {
            // Request code 1 and the same intent match any earlier call, so re-scheduling reuses
            // one PendingIntent. AlarmManager then replaces the pending alarm instead of adding a
            // second one.
            val pending = PendingIntent.getBroadcast(
                context, 1, Intent(context, WakeReceiver::class.java),
                PendingIntent.FLAG_IMMUTABLE,
            )
            // The elapsed clock ignores wall-clock changes, and WAKEUP wakes a sleeping device.
            context.getSystemService(AlarmManager::class.java)
                .setAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + 600_000L, pending,
                )
        }
    }
}
