/*
 * Declares the one operation a forecast strategy provides: turning fetched weather data for a
 * location into a single widget entry, or null when none can be built.
 */
package com.jalnotor.widget.values.widget.services.entryGeneration.strategy

import com.jalnotor.widget.values.widget.api.models.WeatherDataContainer
import com.jalnotor.widget.values.widget.models.ColorTheme
import com.jalnotor.widget.values.widget.models.WeatherEntry
import com.jalnotor.widget.values.widget.settings.WidgetConfiguration

interface ForecastEntryGenerator {
    fun generateEntries(
        data: WeatherDataContainer,
        location: String,
        savedLocationsCount: Int,
        configuration: WidgetConfiguration,
        theme: ColorTheme
    ): WeatherEntry?
}
