package com.nornetra.tv

import android.app.Application
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.chaquo.python.Python
import com.chaquo.python.android.AndroidPlatform
import java.util.concurrent.TimeUnit

/**
 * Application class; background-sync reconciliation runs at most once per
 * process start.
 */
class App : Application() {

    /**
     * Set on the first reconcileNow call and never cleared, so later calls in the same process
     * return without checking again.
     */
    private var reconciled = false

    override fun onCreate() {
        super.onCreate()
        // Background sync is a WorkManager job (see SyncWorker).
        scheduleBackgroundSync()
    }

    /**
     * Cancels the background-sync job if the engine reports sync as disabled.
     * Called from WebViewActivity once the engine is up.
     */
    fun reconcileNow() {
        reconcileBackgroundSync()
    }

    private fun reconcileBackgroundSync() {
        if (reconciled) return
        reconciled = true
        val ctx = this
        // Starting Python and calling into the module can block, so this runs off the caller's
        // thread.
        Thread {
            try {
                if (!Python.isStarted()) {
                    Python.start(AndroidPlatform(ctx))
                }
                val boot = Python.getInstance().getModule("tta_boot")
                val syncEnabled = boot.callAttr(
                    "background_sync_enabled", filesDir.absolutePath
                ).toBoolean()
                if (!syncEnabled) {
                    // Must match the unique name in scheduleBackgroundSync, or this cancels
                    // nothing.
                    WorkManager.getInstance(ctx).cancelUniqueWork("tta-background-sync")
                }
            } catch (e: Throwable) {
                // Never crash over reconciliation.
            }
        }.start()
    }

    /**
     * Enqueues the periodic background-sync job (every 12 hours, network
     * required). KEEP leaves an already-enqueued request untouched.
     */
    private fun scheduleBackgroundSync() {
        // Runs on every process start. KEEP leaves a live job alone, but a job cancelled by
        // reconciliation is enqueued again here.
        val request = PeriodicWorkRequest.Builder(SyncWorker::class.java, 12, TimeUnit.HOURS)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .build()
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "tta-background-sync",
            ExistingPeriodicWorkPolicy.KEEP,
            request,
        )
    }
}
