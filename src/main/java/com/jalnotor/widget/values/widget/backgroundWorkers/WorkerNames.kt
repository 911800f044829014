package com.jalnotor.widget.values.widget.backgroundWorkers

/**
 * These strings are WorkManager's unique-work keys, so renaming one leaves already-enqueued work
 * under the old key.
 */
enum class WorkerNames(val workerName: String) {
    WEATHER_WIDGET_UPDATER("WeatherWidgetUpdater"),
    WEATHER_RECOVERY_WORKER("WeatherRecoveryWorker"),
    ONE_TIME_WEATHER_UPDATER("OneTimeWeatherWorker")
}

/**
 * The tag of the recovery request. A run that carries it is the recovery work itself, which must not
 * enqueue a replacement of its own unique work.
 */
const val RECOVERY_WORKER_TAG = "RecoveryWorker"
