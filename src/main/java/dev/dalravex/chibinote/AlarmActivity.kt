/*
 * An alarm screen that shows over the lock screen and turns the display on. It starts the ringtone
 * and vibration before any UI is built, then fills the title from the note with the "id" extra,
 * looked up on the IO dispatcher. Both snooze buttons call Reminders.snooze and then finishAlarm,
 * while dismiss calls finishAlarm alone. The ringtone and vibrator are kept in fields so that
 * onDestroy can stop them after finish().
 */
package dev.dalravex.chibinote

import android.app.NotificationManager
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Полноэкранные часы поверх блокировки. Звук — рингтон будильника (играет, пока не закроют).
 * Отложить (5/10 мин) или Скрыть (отменяет уведомление и тушит).
 */
class AlarmActivity : ComponentActivity() {
    /**
     * Set by startSound and read by onDestroy; stays null if the service lookup threw.
     */
    private var vibrator: Vibrator? = null
    /**
     * Stays null if getting or playing the ringtone failed, so onDestroy has nothing to stop.
     */
    private var ringtone: Ringtone? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These two calls exist only from API 27, so older versions skip them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true); setTurnScreenOn(true)
        }
        // Is -1 when the extra is missing, and that value is still passed to the lookup, the
        // snooze and the notification cancel.
        val id = intent.getLongExtra("id", -1L)

        // Звук и вибро стартуем сразу, не дожидаясь БД.
        startSound()

        setContent {
            // Загружаем заметку асинхронно, не блокируя первый кадр.
            var title by remember { mutableStateOf("Будильник") }
            // Keyed on id, so the lookup runs once for this screen; the title changes only when a
            // note is found.
            LaunchedEffect(id) {
                val n = withContext(Dispatchers.IO) { AppDb.get(this@AlarmActivity).notes().byId(id) }
                if (n != null) title = n.displayTitle()
            }
            Column(
                Modifier
                    .fillMaxSize()
                    .background(Color(0xFF101418))
                    .padding(32.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("⏰", fontSize = 72.sp)
                Text(title, color = Color.White, fontSize = 28.sp, modifier = Modifier.padding(16.dp).testTag("alarmTitle"))
                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
                    // Makes one button per minute value, and m also forms the test tag, for
                    // example "snooze5".
                    listOf(5, 10).forEach { m ->
                        OutlinedButton(
                            onClick = { Reminders.snooze(this@AlarmActivity, id, m); finishAlarm(id) },
                            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).testTag("snooze$m"),
                        ) { Text("Отложить $m мин", color = Color.White, softWrap = false, maxLines = 1) }
                    }
                }
                Button(
                    onClick = { finishAlarm(id) },
                    modifier = Modifier.padding(top = 16.dp).fillMaxWidth().height(56.dp).testTag("dismiss"),
                    colors = ButtonDefaults.buttonColors(containerColor = DarkPal.accent),
                ) { Text("Скрыть", fontSize = 18.sp) }
            }
        }
    }

    /** Звук будильника (с запасным рингтоном) и вибро; ошибки глушатся. */
    private fun startSound() {
        // Any failure here is swallowed, so the second block still starts the vibration.
        runCatching {
            // Uses the default ringtone URI when no default alarm URI is set.
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            ringtone = RingtoneManager.getRingtone(this, uri)?.apply {
                audioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build()
                // Looping is available only from API 28; on older versions the ringtone is not set
                // to loop.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isLooping = true
                play()
            }
        }
        runCatching {
            vibrator = getSystemService(Vibrator::class.java)
            // Pattern is a 0 ms delay, then 800 ms on and 600 ms off; repeat index 0 restarts it
            // from the beginning until cancel() in onDestroy.
            vibrator?.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 800, 600), 0)) // пульс, повтор
        }
    }

    /**
     * For example, note id 7 cancels notification 100007, because the Long is cast with toInt()
     * before the offset is added.
     */
    fun finishAlarm(id: Long) {
        // Отменяем уведомление будильника: его id = id заметки + 100000.
        getSystemService(NotificationManager::class.java)
            .cancel(id.toInt() + 100000)
        // Finishing leads to onDestroy, which is where the sound and vibration actually stop.
        finish()
    }

    override fun onDestroy() {
        ringtone?.stop()
        vibrator?.cancel()
        super.onDestroy()
    }
}
