/*
 * Keeps the weather widget's background work registered with WorkManager.
 * scheduleWidgetWorkersIfNeeded looks up widget ids on an IO coroutine; if any exist,
 * ensureWorkerScheduled checks each unique work name and runs the matching schedule function only
 * when nothing under that name is enqueued or running. The hourly periodic work and the
 * hour-delayed recovery run both execute WeatherUpdateWorker, and scheduleOneTimeUpdateWorker
 * queues a separate networked run under its own unique name.
 */
package com.jalnotor.widget.values.widget.backgroundWorkers

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.jalnotor.widget.values.widget.services.getAllWidgetIds
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

fun scheduleWidgetWorkersIfNeeded(context: Context) {
    Log.d("WorkScheduler", "Rescheduling widget workers")

    // The blocking get() in ensureWorkerScheduled runs inside this coroutine, so the caller's
    // thread does not wait on it.
    CoroutineScope(Dispatchers.IO).launch {
        val appContext = context.applicationContext

        val widgetIds = getAllWidgetIds(appContext)

        // With no widgets nothing is scheduled, and work already queued is left as it is.
        if (widgetIds.isNotEmpty()) {
            ensureWorkerScheduled(context, WorkerNames.WEATHER_WIDGET_UPDATER.workerName) {
                scheduleWeatherWidgetUpdate(context)
            }

            ensureWorkerScheduled(context, WorkerNames.WEATHER_RECOVERY_WORKER.workerName) {
                scheduleRecoveryWorker(context)
            }
        } else {
            Log.d("WorkScheduler", "No need to reschedule workers, because no widgets found")
        }
    }
}

// Runs the schedule callback only when no work with this unique name is enqueued or running.
private fun ensureWorkerScheduled(
    context: Context,
    workerName: String,
    schedule: () -> Unit
) {
    val appContext = context.applicationContext

    val workInfos = WorkManager.getInstance(appContext)
        .getWorkInfosForUniqueWork(workerName)
        .get()

    // BLOCKED, SUCCEEDED, FAILED and CANCELLED all count as inactive, and a name that was never
    // enqueued yields an empty list, so any() is false and scheduling proceeds.
    val isActive = workInfos.any { it.state == WorkInfo.State.RUNNING || it.state == WorkInfo.State.ENQUEUED }

    if (!isActive) {
        schedule()
        Log.d("WorkScheduler", "✅ Worker '$workerName' is rescheduled")
    } else {
        Log.d("WorkScheduler", "🟡 Worker '$workerName' already scheduled or running")
    }
}

fun scheduleWeatherWidgetUpdate(context: Context) {
    Log.d("WorkScheduler", "✅Schedule live worker")

    // Retries back off exponentially from 60 seconds, giving waits of about 60, 120 and 240
    // seconds. The KEEP policy below leaves an existing periodic request and its timing untouched.
    val workRequest = PeriodicWorkRequestBuilder<WeatherUpdateWorker>(60, TimeUnit.MINUTES)
        .setConstraints(
            Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
        )
        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 60, TimeUnit.SECONDS)
        .build()

    WorkManager.getInstance(context).enqueueUniquePeriodicWork(
        WorkerNames.WEATHER_WIDGET_UPDATER.workerName,
        ExistingPeriodicWorkPolicy.KEEP,
        workRequest
    )
}

fun scheduleRecoveryWorker(context: Context) {
    Log.d("WorkScheduler", "✅Schedule recovery worker")

    // This request has no network constraint. The tag marks the run as recovery work, and REPLACE
    // below cancels any pending recovery request and restarts the one-hour delay.
    val oneTimeWork = OneTimeWorkRequestBuilder<WeatherUpdateWorker>()
        .setInitialDelay(1, TimeUnit.HOURS)
        .addTag(RECOVERY_WORKER_TAG)
        .build()

    WorkManager.getInstance(context).enqueueUniqueWork(
        WorkerNames.WEATHER_RECOVERY_WORKER.workerName,
        ExistingWorkPolicy.REPLACE,
        oneTimeWork
    )
}

fun scheduleOneTimeUpdateWorker(context: Context) {
    Log.d("WorkScheduler", "✅Schedule one-time worker")

    val oneTimeRequest = OneTimeWorkRequestBuilder<WeatherUpdateWorker>()
        .setConstraints(
            Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
        )
        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 60, TimeUnit.SECONDS)
        .build()

    // REPLACE makes a second call before the first run starts cancel the queued request and
    // enqueue a new one.
    WorkManager.getInstance(context).enqueueUniqueWork(
        WorkerNames.ONE_TIME_WEATHER_UPDATER.workerName,
        ExistingWorkPolicy.REPLACE,
        oneTimeRequest
    )
}
