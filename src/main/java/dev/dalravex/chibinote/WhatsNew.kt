package dev.dalravex.chibinote

import android.content.Context
import android.content.SharedPreferences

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
        if (!show && (s == null || s != current)) markSeen(ctx, current)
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
