package dev.dalravex.chibinote

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.net.HttpURLConnection
import java.net.URL

/** Sends the install report (Telemetry.payload) to Telemetry.url; a non-2xx answer or a failure retries. */
class ReportWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result = try {
        val conn = (URL(Telemetry.url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 8000
            readTimeout = 20000
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        try {
            conn.outputStream.use { it.write(Telemetry.payload(applicationContext).toString().toByteArray()) }
            if (conn.responseCode in 200..299) { Telemetry.markSent(applicationContext); Result.success() } else Result.retry()
        } finally {
            conn.disconnect()
        }
    } catch (e: Exception) {
        Result.retry()
    }
}
