/*
 * Builds the widget's current-weather entry and can attach a daily outlook to it. The data is
 * mapped into daily entries by ForecastEntryMapper. The current entry comes from a
 * HourlyForecastEntryGenerator whose hourly outlook is switched off. When create6DayForecast is
 * set, that entry's forecast list is replaced with days from tomorrow onward.
 */
package com.jalnotor.widget.values.widget.services.entryGeneration.strategy

import com.jalnotor.widget.values.widget.api.models.WeatherDataContainer
import com.jalnotor.widget.values.widget.models.ColorTheme
import com.jalnotor.widget.values.widget.models.WeatherEntry
import com.jalnotor.widget.values.widget.services.entryGeneration.ForecastEntryMapper
import com.jalnotor.widget.values.widget.settings.WidgetConfiguration
import java.util.Calendar

class DailyForecastEntryGenerator(
    private val create6DayForecast: Boolean
) : ForecastEntryGenerator {
    override fun generateEntries(
        data: WeatherDataContainer,
        location: String,
        savedLocationsCount: Int,
        configuration: WidgetConfiguration,
        theme: ColorTheme
    ): WeatherEntry? {
        val entries = ForecastEntryMapper.mapDailyForecast(
            data, location, savedLocationsCount, configuration, theme
        )

        val currentWeatherEntry = HourlyForecastEntryGenerator(
            create24hForecast = false
        ).generateEntries(
            data, location, savedLocationsCount, configuration, theme
        )

        // When the hourly search yields no entry, null is returned whatever the flag says, so
        // daily entries alone never produce a result.
        return if (create6DayForecast && currentWeatherEntry != null) {
            fillCurrentEntryWithDailyForecast(currentWeatherEntry, entries)
        } else {
            currentWeatherEntry
        }
    }

    private fun fillCurrentEntryWithDailyForecast(
        currentEntry: WeatherEntry,
        dailyForecast: List<WeatherEntry>
    ): WeatherEntry {
        // Finds midnight of the day after the current entry's date, in the default time zone. For
        // example, an entry at 15:40 gives 00:00 of the next day.
        val tomorrowDate = Calendar.getInstance().apply {
            time = currentEntry.date
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            // Adding to DAY_OF_YEAR rolls over month and year ends, so 31 December moves to 1
            // January.
            add(Calendar.DAY_OF_YEAR, 1)
        }.time

        // A daily entry dated exactly at that midnight counts as tomorrow. Entries for today or
        // earlier are dropped.
        val filteredForecast = dailyForecast.filter { it.date >= tomorrowDate }.take(6)

        // Keeps the current entry's other fields and replaces its forecast with up to six days, or
        // fewer if the list runs short.
        return currentEntry.copy(forecast = filteredForecast.map { it.weather })
    }
}
