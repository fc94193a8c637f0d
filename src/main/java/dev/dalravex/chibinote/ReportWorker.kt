package dev.dalravex.chibinote

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

// PLACEHOLDER (helper D replaces)
class ReportWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result = Result.retry()
}
