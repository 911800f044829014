/*
 * Picks the hourly entry nearest the present moment as the widget's current entry.
 * ForecastEntryMapper maps the data into hourly entries, which are logged and then scanned from
 * the start for the time closest to now. With create24hForecast set, the chosen entry also carries
 * the weather of up to six following entries.
 */
package com.jalnotor.widget.values.widget.services.entryGeneration.strategy

import android.util.Log
import com.jalnotor.widget.values.widget.api.models.WeatherDataContainer
import com.jalnotor.widget.values.widget.models.ColorTheme
import com.jalnotor.widget.values.widget.models.WeatherEntry
import com.jalnotor.widget.values.widget.services.entryGeneration.ForecastEntryMapper
import com.jalnotor.widget.values.widget.settings.WidgetConfiguration
import java.util.Date
import kotlin.math.abs

class HourlyForecastEntryGenerator(
    private val create24hForecast: Boolean
) : ForecastEntryGenerator {
    override fun generateEntries(
        data: WeatherDataContainer,
        location: String,
        savedLocationsCount: Int,
        configuration: WidgetConfiguration,
        theme: ColorTheme
    ): WeatherEntry? {
        val entries = ForecastEntryMapper.mapHourlyForecast(
            data, location, savedLocationsCount, configuration, theme
        )
        Log.d("HourlyForecastEntryGenerator", "Entries for location: $location, entries: $entries")

        return getClosestEntryToNow(entries)
    }

    private fun getClosestEntryToNow(entries: List<WeatherEntry>): WeatherEntry? {
        val now = Date()

        if (entries.isEmpty()) {
            return null
        }

        // Entries are ordered by date, so the search stops once the distance to now grows again
        var closestDifference = Long.MAX_VALUE
        // Starting at 0 means that a one-item list, or one whose first entry is already nearest,
        // returns the first entry.
        var closestIndex = 0
        for (index in entries.indices) {
            val difference = abs(entries[index].date.time - now.time)
            // Using >= means a tie goes to the earlier entry. For example, entries 30 minutes
            // before and 30 minutes after now yield the earlier one.
            if (difference >= closestDifference) {
                break
            }
            closestDifference = difference
            closestIndex = index
        }

        val closestEntry = entries[closestIndex]
        return if (create24hForecast) {
            // Only entries after the chosen one are used, so the forecast is empty when the
            // closest entry is the last one.
            closestEntry.copy(forecast = entries.drop(closestIndex + 1).take(6).map { it.weather })
        } else {
            closestEntry
        }
    }
}
