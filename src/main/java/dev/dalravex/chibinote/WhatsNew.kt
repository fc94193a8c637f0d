package dev.dalravex.chibinote

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// «Что нового» — диалог при обновлении.
// Показываем, только если seen < текущего versionCode; ключ whatsNewSeenCode.

object WhatsNew {
    const val KEY = "whatsNewSeenCode"
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("chibinote", Context.MODE_PRIVATE)

    // Первая установка (а не обновление): lastUpdateTime == firstInstallTime.
    // При ошибке считаем установку первой.
    fun isFreshInstall(ctx: Context): Boolean = runCatching {
        // Any failure yields true, so a user without a stored code sees no dialog.
        val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        pi.firstInstallTime == pi.lastUpdateTime
    }.getOrDefault(true)

    // Просмотренный код: null = «ещё не видел».
    fun seen(ctx: Context): Int? = prefs(ctx).let { if (it.contains(KEY)) it.getInt(KEY, 0) else null }

    // Показать, если shouldShowWhatsNew и для версии есть контент.
    fun check(ctx: Context, current: Int = 17, fresh: Boolean = isFreshInstall(ctx)): Boolean {
        val s = seen(ctx)
        val show = shouldShowWhatsNew(s, current, fresh) && whatsNewItems(current) != null
        // Если диалог не показываем, сразу помечаем текущую версию просмотренной.
        if (!show && s != current) markSeen(ctx, current)
        // Returning true stores nothing, so the dialog repeats until markSeen is called.
        return show
    }

    /**
     * The default must match check's current, or the dialog comes back.
     */
    fun markSeen(ctx: Context, current: Int = 17) {
        prefs(ctx).edit().putInt(KEY, current).apply()
    }
}

// Чистая часть: решение о показе и ресурс списка для versionCode (без Android).
fun shouldShowWhatsNew(seen: Int?, current: Int, freshInstall: Boolean): Boolean =
    if (seen == null) !freshInstall else seen < current

// Ресурс списка новшеств для версии; null — показывать нечего.
fun whatsNewItems(versionCode: Int): Int? = when (versionCode) {
    // Each new versionCode needs its own branch and array. Without one, check marks the version
    // seen without showing anything.
    17 -> R.array.whats_new_17
    else -> null
}

// Диалог «Что нового». Кнопка «Ок» и закрытие вызывают onClose.
@Composable
fun WhatsNewDialog(
    version: Int = 17,
    versionName: String = "0.4.9",
    onClose: () -> Unit,
) {
    // With no list, nothing is composed and onClose never runs.
    val items = whatsNewItems(version)?.let { stringArrayResource(it) } ?: return
    // Lookups by the whatsNew and whatsNewOk test tags break if these are renamed.
    AlertDialog(
        onDismissRequest = onClose,
        modifier = Modifier.testTag("whatsNew"),
        title = { Text(stringResource(R.string.whats_new_title, versionName)) },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Every array entry becomes one bulleted line, in resource order.
                items.forEach { Text("• $it", fontSize = 16.sp, modifier = Modifier.padding(vertical = 4.dp)) }
            }
        },
        confirmButton = { TextButton(modifier = Modifier.testTag("whatsNewOk"), onClick = onClose) { Text(stringResource(R.string.ok)) } },
    )
}
