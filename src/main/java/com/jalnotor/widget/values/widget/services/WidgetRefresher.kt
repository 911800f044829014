package com.jalnotor.widget.values.widget.services

import android.content.Context
import android.location.Location
import android.util.Log

import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidgetManager

import com.jalnotor.widget.values.widget.WeatherAppWidgetSmall
import com.jalnotor.widget.values.widget.api.WeatherRepository
import com.jalnotor.widget.values.widget.models.CityEntity
import com.jalnotor.widget.values.widget.settings.WidgetConfiguration

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * Only instances of WeatherAppWidgetSmall are returned.
 */
suspend fun getAllWidgetIds(context: Context): List<GlanceId> {
    val manager = GlanceAppWidgetManager(context)
    return manager.getGlanceIds(WeatherAppWidgetSmall::class.java)
}

/**
 * Object responsible for refreshing app widgets.
 * This class provides methods to refresh UI and data for different types of widgets:
 * - Current location widgets
 * - All widgets
 * - Individual widgets
 */
object WidgetRefresher {

    /**
     * Refreshes the UI of all widgets without updating the underlying data.
     *
     * @param context The application context used to access widget components.
     */
    suspend fun refreshAllWidgetsUIOnly(context: Context) {
        val widgetsIds = getAllWidgetIds(context)
        // Every widget is redrawn from data already stored, and the repository is never called.
        updateWidgets(widgetsIds, context.applicationContext)
    }

    /**
     * Refreshes the UI of a specific widget without updating the underlying data.
     *
     * @param widgetId The unique identifier of the widget to refresh.
     * @param context The application context used to access widget components.
     */
    suspend fun refreshWidgetsUIOnly(widgetId: GlanceId, context: Context) {
        updateWidgets(listOf(widgetId), context.applicationContext)
    }

    /**
     * Updates the UI of multiple widgets on the main thread.
     *
     * @param widgetIds The list of widget IDs to update.
     * @param context The application context used to access widget components.
     */
    internal suspend fun updateWidgets(widgetIds: List<GlanceId>, context: Context) {
        // Updates run on the main dispatcher, one widget after another. The log line runs only
        // after every update call has returned.
        withContext(Dispatchers.Main) {
            widgetIds.forEach { widgetId ->
                WeatherAppWidgetSmall().apply { update(context, widgetId) }
            }
            Log.d("WidgetRefresher", "End refreshing Widgets UI for: $widgetIds")
        }
    }

    /**
     * Refreshes all widgets that are configured to use the current location.
     *
     * @param forceRefresh If true, forces a complete refresh of widget data.
     * @param context The application context used to access widget components.
     */
    suspend fun refreshCurrentLocationWidgets(
        forceRefresh: Boolean,
        context: Context
    ) {
        Log.d("WidgetRefresher", "Refreshing current location widgets...")
        val allWidgetsIds = getAllWidgetIds(context)
        val appStorage = AppStorage(context)
        // City id 1 marks a widget that follows the current location
        val currentLocationWidgets =
            allWidgetsIds.filter { widgetsId ->
                appStorage.getOrCreateWidgetConfiguration(widgetsId).city.id == CityEntity.MY_LOCATION_ID
            }
        // The configuration is read again inside refreshWidgets, so the city grouping there uses
        // that later read.
        refreshWidgets(currentLocationWidgets, forceRefresh, context)
    }

    /**
     * Refreshes all widgets in the system.
     *
     * @param forceRefresh If true, forces a complete refresh of widget data.
     * @param context The application context used to access widget components.
     */
    suspend fun refreshAllWidgets(
        forceRefresh: Boolean,
        context: Context
    ) {
        Log.d("WidgetRefresher", "Refreshing all widgets...")
        val allWidgetsIds = getAllWidgetIds(context)
        refreshWidgets(allWidgetsIds, forceRefresh, context)
    }

    /**
     * Refreshes a list of widgets, updating both their data and UI.
     * Groups widgets by city for efficient data fetching.
     *
     * @param widgetIds List of widget IDs to refresh
     * @param forceRefresh If true, forces a complete refresh of widget data
     * @param context The application context
     */
    private suspend fun refreshWidgets(
        widgetIds: List<GlanceId>,
        forceRefresh: Boolean,
        context: Context
    ): Int = coroutineScope {
        Log.d("WidgetRefresher", "Refreshing widgets ids: $widgetIds")
        val storage = AppStorage(context)
        val location: Location? = storage.getLastKnownLocation()
        val configurationCityWidgetsIds: Map<GlanceId, WidgetConfiguration> =
            widgetIds.associateWith {
                storage.getOrCreateWidgetConfiguration(it)
            }
        Log.d("WidgetRefresher", "Got configs: $configurationCityWidgetsIds")
        // Widgets are grouped by configured city id, so each city's weather is fetched once even
        // when several widgets show it. Each group is fetched concurrently. With an empty id list
        // no fetch starts and awaitAll returns at once.
        val allCitiesIdsWithGlances =
            configurationCityWidgetsIds.entries
                .groupBy({ it.value.city.id }, { it.key })
                .map { (configuredCityId, ids) ->
                    // Fetch async all weather data for all cities ids with widgets
                    async {
                        // Id 1 becomes a null city id, so the repository is called with the device
                        // location instead of a city.
                        val cityId =
                            if (configuredCityId == CityEntity.MY_LOCATION_ID) {
                                null
                            } else {
                                configuredCityId
                            }
                        // Only the current-location group gets the stored location, and fixed
                        // cities always get null. If no location has been stored, the
                        // current-location group is refreshed with both values null.
                        val location = if (cityId == null) location else null
                        Log.d("WidgetRefresher", "Start refreshing city: $cityId, location: $location")
                        if (forceRefresh) {
                            WeatherRepository.forceRefreshWeather(cityId, location, context)
                        } else {
                            WeatherRepository.refreshWeatherIfNeeded(cityId, location, context)
                        }
                        Log.d("WidgetRefresher", "✅Trigger widget redraw for: " + "$cityId, location: $location, $ids")
                        // Each group redraws its own widgets as soon as its data is refreshed,
                        // without waiting for the other cities.
                        updateWidgets(ids, context)
                    }
                }
        // Wait until every city weather data refreshed and widget UI updated.
        allCitiesIdsWithGlances.awaitAll()
        Log.d("WidgetRefresher", "Widgets refreshed: $configurationCityWidgetsIds")
    }

    /**
     * Refreshes a single widget, updating both its data and UI.
     *
     * @param context The application context
     * @param glanceId The widget ID to refresh
     * @param forceRefresh If true, forces a complete refresh of widget data
     */
    suspend fun refreshSingleWidget(
        context: Context,
        glanceId: GlanceId,
        forceRefresh: Boolean
    ) {
        Log.d("WidgetRefresher", "Refreshing single widget $glanceId")
        val storage = AppStorage(context)
        val configuration = storage.getOrCreateWidgetConfiguration(glanceId)
        // This uses the same id 1 to null mapping as refreshWidgets, so a single refresh asks the
        // repository for the same data as a bulk refresh.
        val cityId =
            if (configuration.city.id == CityEntity.MY_LOCATION_ID) {
                null
            } else {
                configuration.city.id
            }
        // The stored location is passed only for current-location widgets and may be null.
        val location = if (cityId == null) storage.getLastKnownLocation() else null
        Log.d("WidgetRefresher", "Start refreshing: $glanceId. City: $cityId. Location: $location, Config: $configuration")
        if (forceRefresh) {
            WeatherRepository.forceRefreshWeather(cityId, location, context)
        } else {
            WeatherRepository.refreshWeatherIfNeeded(cityId, location, context)
        }
        Log.d("WidgetRefresher", "✅Trigger widget redraw for: $cityId, location: $location, $glanceId")
        // The redraw runs only after the repository call has returned.
        updateWidgets(listOf(glanceId), context)
    }
}
