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
