/*
 * Handles a reminder broadcast for one note id on an IO coroutine, skipping notes that are deleted
 * or purged. A "task" extra triggers a per-task notification and stops there. Otherwise it shows
 * either an alarm or a normal notification. Unless the broadcast is a snooze, it then moves a
 * repeating reminder to its next time, saves the note and reschedules it.
 */
package dev.dalravex.chibinote

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val id = intent.getLongExtra("id", -1L)
        // goAsync keeps the broadcast alive after onReceive returns. The finally block must call
        // finish on every path, including each early return.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val dao = AppDb.get(ctx).notes()
                val note = dao.byId(id) ?: return@launch
                if (note.deletedAt != null || note.purged) return@launch
                // напоминание по отдельной задаче — свой пуш
                val task = intent.getStringExtra("task")
                // Task reminders never advance or reschedule the note's repeat.
                if (!task.isNullOrEmpty()) { Reminders.notifyTask(ctx, note, task); return@launch }
                // будильник или обычное уведомление
                if (note.alarmStyle == 1) Reminders.alarm(ctx, note)
                else Reminders.notify(ctx, note, false)
                // снуз не двигает повтор
                if (intent.getBooleanExtra("snooze", false)) return@launch
                // повтор — переставляем следующий запуск и сохраняем
                val next = note.reminderAt?.let { nextRepeat(it, note.repeat) } ?: return@launch
                // Besides the new time, the copy gets the current modifiedAt and dirty set to
                // true.
                val moved = note.copy(reminderAt = next, modifiedAt = System.currentTimeMillis(), dirty = true)
                // The note is saved before scheduling, so the stored reminderAt matches the one
                // that gets scheduled.
                dao.upsert(moved)
                Reminders.schedule(ctx, moved)
            } finally { pending.finish() }
        }
    }
}
