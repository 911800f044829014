/*
 * Serves one app widget's configuration and weather as a read-only DataStore. Each collection
 * loads the widget's configuration and an hourly forecast on the IO dispatcher, then emits a
 * single pair. updateData always throws, so nothing can be written through this store.
 */
package com.jalnotor.widget.values.widget.services

import android.content.Context
import android.util.Log

import androidx.datastore.core.DataStore

import com.jalnotor.widget.values.widget.models.WeatherEntry
import com.jalnotor.widget.values.widget.services.entryGeneration.WeatherEntryGenerator
import com.jalnotor.widget.values.widget.settings.WidgetConfiguration

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext

class WeatherDataStore(
    val context: Context,
    val widgetKey: String
) : DataStore<Pair<WeatherEntry?, WidgetConfiguration>> {

    /**
     * This is a getter rather than a stored flow, so every access builds a new cold flow, and each
     * collection repeats the whole load.
     */
    override val data: Flow<Pair<WeatherEntry?, WidgetConfiguration>>
        get() = flow {
            Log.d("WeatherDataStore", "Get data for: $widgetKey")
            // Load the configuration and weather off the main thread, then emit once
            val result = withContext(Dispatchers.IO) {
                val storage = AppStorage(context.applicationContext)
                // The key must be "appWidget-" followed by a number; for example, "appWidget-42"
                // gives 42, and any other form throws inside the flow.
                val widgetId = widgetKey.removePrefix("appWidget-").toIntOrNull()
                    ?: error("Invalid widget key: $widgetKey")
                val config = storage.getOrCreateWidgetConfiguration(widgetId)
                val weather = WeatherEntryGenerator().fetchWeatherWithForecast(config, WeatherEntryGenerator.ForecastType.HOURLY,
                    context.applicationContext)
                weather to config
            }
            emit(result)
        }

    override suspend fun updateData(transform: suspend (Pair<WeatherEntry?, WidgetConfiguration>) -> Pair<WeatherEntry?, WidgetConfiguration>): Pair<WeatherEntry?, WidgetConfiguration> {
        // Read-only store for Glance
        throw NotImplementedError("Read-only store for Glance")
    }
}
