package com.jalnotor.widget.values.widget.models

import android.content.Context
import com.jalnotor.widget.values.widget.isNetworkAvailable
import com.jalnotor.widget.values.widget.services.AppStorage
import com.jalnotor.widget.values.widget.services.TokenProvider
import com.jalnotor.widget.values.widget.settings.WidgetConfiguration
import java.util.Date

/**
 * Represents a single timeline entry for the weather widget.
 * Contains all necessary data to render the widget at a specific point in time.
 */
data class WeatherEntry(
    val date: Date,
    val weather: Weather,
    var forecast: List<Weather> = emptyList(),
    val location: String,
    val savedLocationsCount: Int,
    val timezoneOffset: Int?,
    val configuration: WidgetConfiguration,
    val colorTheme: ColorTheme,
    val isError: Boolean = false,
    val errorMessage: String? = null
) {
    /**
     * Body property, so it is left out of equals, hashCode and copy parameters, and copy()
     * recomputes it from the new configuration.
     */
    val isGPSLocation: Boolean = configuration.city.id == CityEntity.MY_LOCATION_ID

    companion object {
        /**
         * Shown as the location when placeholderEntry gets no name.
         */
        const val CITY_NAME_PLACEHOLDER = "London"

        /**
         * Creates a placeholder entry with placeholder weather and forecast
         */
        fun placeholderEntry(
            configuration: WidgetConfiguration,
            locationName: String? = null
        ): WeatherEntry {
            // Not flagged as an error; six identical snapshot placeholders fill the forecast so
            // the layout renders full rows.
            return WeatherEntry(
                date = Date(),
                weather = Weather.snapshotPlaceholder,
                forecast = List(6) { Weather.snapshotPlaceholder },
                location = locationName ?: CITY_NAME_PLACEHOLDER,
                savedLocationsCount = 0,
                timezoneOffset = null,
                configuration = configuration,
                colorTheme = ColorTheme.Default
            )
        }

        /**
         * Creates an entry based on current widget configuration so
         * the appropriate error message can be shown for this configuration/state
         */
        fun createDynamicErrorEntry(
            configuration: WidgetConfiguration,
            context: Context
        ): WeatherEntry {
            val tokenProvider = TokenProvider(context)
            val withToken = tokenProvider.getToken() != null
            // Later checks overwrite earlier ones, so the priority is: no network, then missing
            // token, then the loading or no-data text.
            var errorMessage = if (configuration.didSwitchLocation) "Loading..." else "No Weather Data"
            if (!withToken) {
                errorMessage = "Open the App"
            }
            if (!isNetworkAvailable(context)) {
                errorMessage = "No network connection"
            }
            return errorEntry(configuration, errorMessage, context)
        }

        /**
         * Constructs an entry to show an error message on the widget UI
         */
        private fun errorEntry(
            configuration: WidgetConfiguration,
            message: String?,
            context: Context
        ): WeatherEntry {
            // Forecast stays empty and location reads "Error"; the stored theme is kept so the
            // error view matches the user's colors, with the default theme when none is saved.
            val storage = AppStorage(context.applicationContext)
            val colorTheme = storage.getThemeSettings() ?: ColorTheme.Default

            return WeatherEntry(
                date = Date(),
                weather = Weather.emptyPlaceholder,
                location = "Error",
                savedLocationsCount = 0,
                timezoneOffset = null,
                configuration = configuration,
                colorTheme = colorTheme,
                isError = true,
                errorMessage = message
            )
        }
    }
}
