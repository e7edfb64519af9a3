package com.nornetra.tv

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.chaquo.python.Python
import com.chaquo.python.android.AndroidPlatform

/**
 * Periodic background sync, scheduled by App.scheduleBackgroundSync. Runs one
 * sync pass through the Python engine; a failed pass is retried by WorkManager.
 */
class SyncWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {

    override fun doWork(): Result {
        return try {
            // This may run in a process where neither an activity nor EngineService has started
            // Python, so the worker starts it itself.
            if (!Python.isStarted()) {
                Python.start(AndroidPlatform(applicationContext))
            }
            val boot = Python.getInstance().getModule("tta_boot")
            // Blocking: WorkManager dispatches doWork() on its own executor
            // thread, not the app's UI thread.
            val ok = boot.callAttr("run_sync_once", applicationContext.filesDir.absolutePath).toBoolean()
            // Both a false result and an exception ask WorkManager to retry with backoff instead
            // of failing the pass.
            if (ok) Result.success() else Result.retry()
        } catch (e: Throwable) {
            Result.retry()
        }
    }
}
