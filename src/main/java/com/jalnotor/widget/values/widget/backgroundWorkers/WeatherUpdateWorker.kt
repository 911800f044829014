/*
 * Runs a WorkManager job that keeps the widget update schedule in place and refreshes every
 * widget. Each run first reschedules the main unique periodic work if none of it is enqueued or
 * running. If no widget ids exist, it cancels all three unique works and stops. Otherwise it
 * schedules the recovery work, unless this run is the recovery run itself, and refreshes all
 * widgets. Any exception makes WorkManager retry the run.
 */
package com.jalnotor.widget.values.widget.backgroundWorkers

import android.content.Context
import android.util.Log

import androidx.work.CoroutineWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import com.jalnotor.widget.values.widget.services.WidgetRefresher
import com.jalnotor.widget.values.widget.services.getAllWidgetIds

import kotlinx.coroutines.guava.await

class WeatherUpdateWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    /**
     * The early success return still passes through this try, so a failure while cancelling also
     * leads to a retry.
     */
    override suspend fun doWork(): Result {
        return try {
            Log.d("WeatherUpdateWorker", "Worker starts work...")

            ensureMainWorkerScheduled()

            // A true result means the work was cancelled, and the run ends as a success without
            // refreshing anything.
            if (cancelWorkerIfNoWidgets()) {
                return Result.success()
            }

            // The recovery run itself does not replace its own unique work, which would cancel it.
            if (RECOVERY_WORKER_TAG !in tags) scheduleRecoveryWorker(applicationContext)

            WidgetRefresher.refreshAllWidgets(
                false,
                applicationContext
            )

            Log.d("WeatherUpdateWorker", "Worker finished work")
            Result.success()

        } catch (e: Exception) {
            Log.e("WeatherUpdateWorker", "❌ Worker failed", e)
            Result.retry()
        }
    }

    /**
     * An empty id list cancels the main periodic, recovery and one-time unique works by name and
     * returns true; otherwise it returns false and changes nothing.
     */
    private suspend fun cancelWorkerIfNoWidgets(): Boolean {
        val widgetIds = getAllWidgetIds(applicationContext)
        if (widgetIds.isEmpty()) {
            Log.w("WeatherUpdateWorker", "⚠️ Workers are cancelled due to no widgets")
            WorkManager.getInstance(applicationContext).cancelUniqueWork(
                WorkerNames.WEATHER_WIDGET_UPDATER.workerName
            )
            WorkManager.getInstance(applicationContext).cancelUniqueWork(
                WorkerNames.WEATHER_RECOVERY_WORKER.workerName
            )
            WorkManager.getInstance(applicationContext).cancelUniqueWork(
                WorkerNames.ONE_TIME_WEATHER_UPDATER.workerName
            )
            return true
        }
        return false
    }

    /**
     * An empty list from WorkManager, or one holding only finished, failed, blocked or cancelled
     * entries, counts as missing and triggers rescheduling.
     */
    private suspend fun ensureMainWorkerScheduled() {
        val workManager = WorkManager.getInstance(applicationContext)
        val workers = workManager
            .getWorkInfosForUniqueWork(WorkerNames.WEATHER_WIDGET_UPDATER.workerName)
            .await()

        val hasActiveMainWorker = workers.any {
            it.state == WorkInfo.State.ENQUEUED || it.state == WorkInfo.State.RUNNING
        }

        if (!hasActiveMainWorker) {
            Log.w("RecoveryWorker", "⚠️ Main periodic worker is missing. Rescheduling.")
            scheduleWeatherWidgetUpdate(applicationContext)
        }
    }

}
