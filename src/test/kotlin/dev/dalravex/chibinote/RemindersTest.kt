package dev.dalravex.chibinote

import android.app.AlarmManager
import android.app.Notification.EXTRA_TITLE
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider.getApplicationContext
import java.util.GregorianCalendar
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

fun idleUntil(ok: () -> Boolean) {
    repeat(300) { shadowOf(Looper.getMainLooper()).idle(); if (ok()) return; Thread.sleep(10) }
    fail("timeout")
}
fun vmSave(n: Note): Long { var id = 0L; AppVm(getApplicationContext()).save(n) { id = it }; idleUntil { id > 0 }; return id }

@RunWith(RobolectricTestRunner::class)
class RemindersTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = getApplicationContext<android.app.Application>()
    private val am get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val dao get() = AppDb.get(app).notes()
    private val hour = 3_600_000L
    private val soon get() = now() + hour
    private fun now() = System.currentTimeMillis()

    @Before fun exact() = ShadowAlarmManager.setCanScheduleExactAlarms(true)
    @After fun reset() = resetApp()
    private fun note(id: Long) = runBlocking { dao.byId(id)!! }
    private fun fireNext() = am.fireAlarm(am.peekNextScheduledAlarm())

    @Test fun reminderFiresAndRepeats() {
        val at = soon
        val id = vmSave(Note(reminderType = REM_TIME, reminderAt = at, repeat = REPEAT_DAILY))
        assertEquals(at, am.scheduledAlarms.single().triggerAtTime)
        fireNext()
        idleUntil { am.scheduledAlarms.size == 1 }
        assertEquals(at + 24 * hour, am.scheduledAlarms[0].triggerAtTime)
        assertEquals(at + 24 * hour, note(id).reminderAt)
        nm.getNotification(id.toInt()).contentIntent.send()
        assertEquals(id, shadowOf(app).nextStartedActivity.getLongExtra("open_note", 0))
        val list = vmSave(Note(type = TYPE_CHECKLIST, content = "[ ] Soap\t${at + 1}\n[x] Tea\t$at\n[ ] Milk\t${at + 2}"))
        assertEquals(3, am.scheduledAlarms.size)
        app.getSharedPreferences("telemetry", 0).edit().putBoolean("consent", false).commit()
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java).putExtra("open_note", list)).use { sc ->
            val remove = rule.onAllNodesWithContentDescription("Удалить пункт")
            idleUntil { remove.fetchSemanticsNodes().size == 3 }
            remove[0].performClick()
            sc.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            idleUntil { am.scheduledAlarms.size == 2 }
        }
        fireNext()
        idleUntil { nm.allNotifications.any { it.extras.getString(EXTRA_TITLE) == "Milk" } }
        assertEquals(listOf(at + 24 * hour), am.scheduledAlarms.map { it.triggerAtTime })
    }

    @Test fun alarmSnoozeAndHide() {
        val id = vmSave(Note(title = "Wake", reminderType = REM_TIME, reminderAt = soon, repeat = REPEAT_DAILY, alarmStyle = 1))
        val nid = id.toInt() + 100000
        fireNext()
        idleUntil { am.scheduledAlarms.size == 1 }
        nm.getNotification(nid).fullScreenIntent.send()
        val start = shadowOf(app).nextStartedActivity
        ActivityScenario.launch<AlarmActivity>(start).use {
            rule.onNodeWithTag("alarmTitle").assertTextEquals("Wake")
            rule.onNodeWithTag("snooze10").performClick()
        }
        assertNull(nm.getNotification(nid))
        assertEquals(2, am.scheduledAlarms.size)
        assertTrue(am.peekNextScheduledAlarm()!!.triggerAtTime - now() in 9 * 60_000L..10 * 60_000L)
        Reminders.alarm(app, note(id))
        ActivityScenario.launch<AlarmActivity>(start).use { rule.onNodeWithTag("dismiss").performClick() }
        assertNull(nm.getNotification(nid))
    }

    @Test fun trashedNoteFiresNothing() {
        val n = Note(reminderType = REM_TIME, reminderAt = soon)
        val id = vmSave(n)
        val pi = am.scheduledAlarms.single().operation!!
        vmSave(n.copy(id = id, deletedAt = 1))
        assertTrue(am.scheduledAlarms.isEmpty())
        pi.send()
        shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(300)
        assertTrue(nm.allNotifications.isEmpty())
    }

    @Test fun bootRearms() {
        val at = soon
        runBlocking {
            dao.upsert(Note(reminderType = REM_TIME, reminderAt = at))
            dao.upsert(Note(type = TYPE_CHECKLIST, content = "[ ] a\t${at + hour}\n[ ] b\n[ ] c"))
        }
        assertTrue(RESCHEDULE_ACTIONS.all { app.packageManager.queryBroadcastReceivers(Intent(it), 0).size == 1 })
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idleUntil { am.scheduledAlarms.size == 2 }
        assertEquals(listOf(at, at + hour), am.scheduledAlarms.map { it.triggerAtTime }.sorted())
    }

    @Test fun nextRepeatCodesAndMonthEnds() {
        fun t(y: Int, m: Int, d: Int) = GregorianCalendar(y, m, d, 9, 30).timeInMillis
        val jan31 = t(2025, 0, 31)
        assertNull(nextRepeat(jan31, REPEAT_NONE))
        assertEquals(t(2025, 1, 1), nextRepeat(jan31, REPEAT_DAILY))
        assertEquals(t(2025, 1, 7), nextRepeat(jan31, REPEAT_WEEKLY))
        assertEquals(t(2025, 1, 28), nextRepeat(jan31, REPEAT_MONTHLY))
        assertEquals(t(2025, 1, 28), nextRepeat(t(2024, 1, 29), REPEAT_YEARLY))
    }
}
