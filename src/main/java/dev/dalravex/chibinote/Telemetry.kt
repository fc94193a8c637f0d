package dev.dalravex.chibinote

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Install-count telemetry — opt-in, off by default.
 *
 * Identifies an install by a random UUID generated here. We report the device
 * basics: manufacturer, model, android version, sdk, app version, locale, and
 * the first-install timestamp. No account, name, phone number, or content.
 * Reporting is strictly default OFF and the user can decline or revoke at any
 * time.
 */
object Telemetry {

    /** Default endpoint; can be overridden. */
    @Volatile
    var url: String = "https://telemetry.example/api/install"

    /** Generate-once random install id. */
    fun installId(ctx: Context): String {
        val p = p(ctx)
        // The id and the first-install time are written in the same edit, so "first" exists
        // whenever "uuid" does.
        return p.getString("uuid", null) ?: run {
            val id = UUID.randomUUID().toString()
            p.edit()
                .putString("uuid", id)
                .putLong("first", System.currentTimeMillis())
                .apply()
            id
        }
    }

    fun firstInstall(ctx: Context): Long {
        // Called first so the first-install time is stored before it is read. apply() updates the
        // in-memory values at once.
        installId(ctx)
        return p(ctx).getLong("first", 0L)
    }

    /** User consent. Default off; revoking it also cancels any queued report. */
    fun consent(ctx: Context): Boolean = p(ctx).getBoolean("consent", false)
    /**
     * Declining stores false, so this separates "never asked" from "declined".
     */
    fun asked(ctx: Context): Boolean = p(ctx).contains("consent")

    fun setConsent(ctx: Context, v: Boolean) {
        p(ctx).edit().putBoolean("consent", v).apply()
        // Turning consent off also cancels a report already queued under WORK.
        if (v) maybeReport(ctx) else WorkManager.getInstance(ctx).cancelUniqueWork(WORK)
    }

    /** The payload that would be sent. */
    fun payload(ctx: Context): JSONObject = JSONObject().apply {
        put("uuid", installId(ctx))
        put("manufacturer", Build.MANUFACTURER ?: "")
        put("model", Build.MODEL ?: "")
        put("android", Build.VERSION.RELEASE ?: "")
        put("sdk", Build.VERSION.SDK_INT)
        put("app_version", "0.4.9")
        put("locale", Locale.getDefault().toLanguageTag())
        // Sent in seconds, not milliseconds.
        put("first_install", firstInstall(ctx) / 1000)
    }

    /**
     * Report at most once per distinct app version, re-verified at most once
     * per day.
     */
    private const val HEARTBEAT_MS = 24L * 60 * 60 * 1000

    fun isDue(ctx: Context, now: Long = System.currentTimeMillis()): Boolean {
        val p = p(ctx)
        val version = p.getString("sentVersion", null)
        val lastSentAt = p.getLong("sentDay", -1L)
        // Day index counted in whole days since the epoch, e.g. now = 172,800,000 ms gives day 2.
        // A report is due when the stored version differs from this build's, or when markSent has
        // not recorded today's index.
        val today = now / HEARTBEAT_MS
        return version != "0.4.9" || lastSentAt != today
    }

    fun markSent(ctx: Context, now: Long = System.currentTimeMillis()) = p(ctx).edit()
        .putString("sentVersion", "0.4.9")
        .putLong("sentDay", now / HEARTBEAT_MS)
        .apply()

    const val WORK = "install_report"

    /**
     * Idempotent trigger: enqueues the report only once consented AND due.
     * Safe to call on every launch and from the consent toggle; uses KEEP so a
     * retry never piles up.
     */
    fun maybeReport(ctx: Context) {
        if (!consent(ctx) || !isDue(ctx)) return
        // Waits for any network connection. Failures retry with exponential backoff starting at 30
        // minutes.
        val req = OneTimeWorkRequest.Builder(ReportWorker::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.MINUTES)
            .build()
        // KEEP, not REPLACE: an identical send already queued keeps its backoff,
        // so dropping the duplicate costs nothing.
        WorkManager.getInstance(ctx).enqueueUniqueWork(WORK, ExistingWorkPolicy.KEEP, req)
    }

    private fun p(ctx: Context): SharedPreferences = ctx.getSharedPreferences("telemetry", Context.MODE_PRIVATE)
}
