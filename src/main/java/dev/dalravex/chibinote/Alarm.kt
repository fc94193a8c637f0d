/*
 * Decides whether reminder permissions are missing and asks for them once.
 * CalendarPermissionDialog shows only while the "calPermAsked" preference is unset and
 * needsCalendarPermissions reports a gap. Its Continue button first requests POST_NOTIFICATIONS at
 * runtime. Then, whatever the result, it calls systemSettings, which opens at most one settings
 * page for the exact-alarm or full-screen-intent grant.
 */
package dev.dalravex.chibinote

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

/**
 * Returns true if any of the three grants is missing. Each check counts as granted below the SDK
 * level that introduced it (33, 31, 34), so on SDK 32 only exact alarms can make this true.
 */
fun needsCalendarPermissions(ctx: Context): Boolean {
    val notifOk = Build.VERSION.SDK_INT < 33 ||
        ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
    val alarmOk = Build.VERSION.SDK_INT < 31 ||
        ctx.getSystemService(AlarmManager::class.java).canScheduleExactAlarms()
    val fullOk = Build.VERSION.SDK_INT < 34 ||
        ctx.getSystemService(NotificationManager::class.java).canUseFullScreenIntent()
    return !notifOk || !alarmOk || !fullOk
}

/** First-open prompt for the Calendar reminder permissions (notifications now, exact-alarm/full-screen via Settings). */
@Composable
fun CalendarPermissionDialog() {
    val ctx = LocalContext.current
    val prefs = remember { ctx.getSharedPreferences("chibinote", Context.MODE_PRIVATE) }
    var show by remember {
        // Computed once through remember, so a permission granted later does not hide a dialog
        // that is already showing.
        mutableStateOf(!prefs.getBoolean("calPermAsked", false) && needsCalendarPermissions(ctx))
    }
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { systemSettings(ctx) }
    if (show) {
        // Used by both buttons and by an outside tap. It hides the dialog and stores the flag, so
        // the prompt never appears again.
        val dismiss = {
            show = false
            prefs.edit().putBoolean("calPermAsked", true).apply()
        }
        AlertDialog(
            onDismissRequest = dismiss,
            title = { Text("Calendar reminders") },
            text = {
                Text("Allow Chibinote to send your reminders on time — notifications now, and on the next screen exact alarms plus full-screen reminders so they fire instantly and show over the lock screen.")
            },
            confirmButton = {
                TextButton(onClick = {
                    dismiss()
                    if (Build.VERSION.SDK_INT >= 33 &&
                        ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                        PackageManager.PERMISSION_GRANTED
                    ) {
                        // systemSettings follows from the launcher callback once the user answers.
                        launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    } else {
                        // Notifications are already allowed or not runtime-gated, so go straight
                        // to the settings page.
                        systemSettings(ctx)
                    }
                }) { Text("Continue") }
            },
            dismissButton = { TextButton(onClick = dismiss) { Text("Not now") } },
        )
    }
}

private fun systemSettings(ctx: Context) {
    // Only the first matching branch runs. If exact alarms are missing, the full-screen page is
    // not opened in this call. If both are granted, nothing happens.
    when {
        Build.VERSION.SDK_INT >= 31 &&
            !ctx.getSystemService(AlarmManager::class.java).canScheduleExactAlarms() ->
            runCatching {
                ctx.startActivity(Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", Uri.parse("package:${ctx.packageName}")))
            }

        Build.VERSION.SDK_INT >= 34 &&
            !ctx.getSystemService(NotificationManager::class.java).canUseFullScreenIntent() ->
            runCatching {
                ctx.startActivity(Intent("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT", Uri.parse("package:${ctx.packageName}")))
            }
    }
}
