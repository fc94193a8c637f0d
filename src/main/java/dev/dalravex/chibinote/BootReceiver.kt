/*
 * Broadcast receiver that re-arms reminders and task alarms from stored notes after a matching
 * system broadcast.
 */
package dev.dalravex.chibinote

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Re-arms saved reminders and task alarms when one of [RESCHEDULE_ACTIONS] is received.
 * The work runs on Dispatchers.IO while goAsync() keeps the broadcast alive.
 */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent) {
        // Any other action is ignored, and goAsync is never called.
        if (intent.action !in RESCHEDULE_ACTIONS) return
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                AppDb.get(ctx).notes().withReminders().forEach { Reminders.schedule(ctx, it) }
                AppDb.get(ctx).notes().withTasks().forEach { Reminders.scheduleTasks(ctx, it) }
            } finally {
                // In finally, so the broadcast is released even if a schedule call or a database
                // query throws.
                pending.finish()
            }
        }
    }
}
