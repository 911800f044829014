/*
 * Turns a widget configuration into one weather entry: it first gets forecast data, either by the
 * configured city's id or, for the current-location city, by the last known device location with a
 * cached forecast as fallback. It then reads the saved-location count and theme from AppStorage
 * and hands the forecast, display name and settings to a forecast strategy chosen by ForecastType.
 * Both public methods use the same private path, differing only in the forecast type and the flag
 * passed to the strategy. If no forecast can be obtained, the result is null.
 */
package com.jalnotor.widget.values.widget.services.entryGeneration

import android.content.Context
import android.util.Log
import com.jalnotor.widget.values.widget.api.WeatherRepository
import com.jalnotor.widget.values.widget.api.models.WeatherDataContainer
import com.jalnotor.widget.values.widget.models.CityEntity
import com.jalnotor.widget.values.widget.models.ColorTheme
import com.jalnotor.widget.values.widget.models.WeatherEntry
import com.jalnotor.widget.values.widget.services.AppStorage
import com.jalnotor.widget.values.widget.services.entryGeneration.strategy.DailyForecastEntryGenerator
import com.jalnotor.widget.values.widget.services.entryGeneration.strategy.ForecastEntryGenerator
import com.jalnotor.widget.values.widget.services.entryGeneration.strategy.HourlyForecastEntryGenerator
import com.jalnotor.widget.values.widget.settings.WidgetConfiguration

class WeatherEntryGenerator {

    fun fetchWeather(configuration: WidgetConfiguration, context: Context): WeatherEntry? {
        // Uses the hourly strategy with the flag false, unlike fetchWeatherWithForecast, which
        // lets the caller pick the type and passes true.
        return fetchWeather(configuration, ForecastType.HOURLY, false, context)
    }

    fun fetchWeatherWithForecast(configuration: WidgetConfiguration, forecast: ForecastType, context: Context): WeatherEntry? {
        return fetchWeather(configuration, forecast, true, context)
    }

    private fun fetchWeather(
        configuration: WidgetConfiguration,
        forecastType: ForecastType,
        shouldGenerateForecastEntries: Boolean,
        context: Context
    ): WeatherEntry? {
        val city = configuration.city
        Log.d("WeatherEntryGenerator", "Start fetching entry for: $city")
        // A null forecast ends the call here, so no storage is read and no strategy is built.
        val forecast = fetchForecastData(city, context) ?: run {
            Log.d("WeatherEntryGenerator", "❌ No forecast fetched for: $city")
            return null
        }
        Log.d("WeatherEntryGenerator", "✅ Forecast fetched successfully for: $city")

        val appStorage = AppStorage(context)

        // Prefers the name from the response and falls back to the configured city's own name when
        // it is null.
        val locationName = forecast.locationDetails.formattedCityName ?: city.name
        // A null saved-locations list counts as zero locations.
        val savedLocationsCount = appStorage.getSavedLocations()?.count() ?: 0

        // Without stored theme settings, ColorTheme.Default is used.
        val themeSettings = appStorage.getThemeSettings() ?: ColorTheme.Default

        return forecastGenerator(forecastType, shouldGenerateForecastEntries).generateEntries(
            forecast, locationName, savedLocationsCount, configuration, themeSettings
        )
    }

    private fun fetchForecastData(city: CityEntity, context: Context): WeatherDataContainer? {
        return if (city.id == CityEntity.MY_LOCATION_ID) {
            // Знак "1" является идентификатором "моей текущей локации"
            fetchWeatherForCurrentLocation(context)
        } else {
            // Lookup by city id only, with no location passed.
            WeatherRepository.getForecast(city.id, null, context)
        }
    }

    private fun fetchWeatherForCurrentLocation(context: Context): WeatherDataContainer? {
        Log.d("WeatherEntryGenerator", "Start creating current location entry...")

        val appStorage = AppStorage(context)

        val location = appStorage.getLastKnownLocation()

        // Fetch forecast for current location
        val forecast = if (location != null) {
            Log.d("WeatherEntryGenerator", "✅ Location retrieved: $location")
            WeatherRepository.getForecast(null, location, context)
        } else {
            // Even without a stored location the repository is still asked, with both id and
            // location null.
            Log.d("WeatherEntryGenerator", "🚫 No location")
            WeatherRepository.getForecast(null, null, context)
        }

        // If forecast is null, try the cached forecast for the last known location
        if (forecast == null) {
            // The cache is tried only when the live request returned null; if it is also null,
            // null is returned below.
            val cachedForecast = WeatherRepository.getLastLocationForecast(context)
            if (cachedForecast != null) {
                Log.d(
                    "WeatherEntryGenerator",
                    "✅ Loaded cached forecast for last known location"
                )

                return cachedForecast
            }
        }

        return forecast
    }

    /**
     * Builds a new strategy on each call; because the when covers every ForecastType, a new enum
     * value needs a branch here.
     */
    private fun forecastGenerator(forecastType: ForecastType, shouldGenerateForecastEntries: Boolean): ForecastEntryGenerator =
        when (forecastType) {
            ForecastType.HOURLY -> HourlyForecastEntryGenerator(shouldGenerateForecastEntries)
            ForecastType.DAILY -> DailyForecastEntryGenerator(shouldGenerateForecastEntries)
        }

    enum class ForecastType {
        DAILY,
        HOURLY
    }
}
