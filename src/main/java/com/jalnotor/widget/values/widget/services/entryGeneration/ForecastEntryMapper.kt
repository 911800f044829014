package com.jalnotor.widget.values.widget.services.entryGeneration

import android.icu.util.Calendar
import com.jalnotor.widget.values.widget.api.models.DailyForecastItem
import com.jalnotor.widget.values.widget.api.models.HourlyForecastItem
import com.jalnotor.widget.values.widget.api.models.WeatherDataContainer
import com.jalnotor.widget.values.widget.models.ColorTheme
import com.jalnotor.widget.values.widget.models.Weather
import com.jalnotor.widget.values.widget.models.WeatherEntry
import com.jalnotor.widget.values.widget.services.DateFormatters
import com.jalnotor.widget.values.widget.settings.WidgetConfiguration
import java.util.Date

object ForecastEntryMapper {

    /**
     * Returns one entry per daily item in source order, or an empty list if either current weather
     * or the daily forecast is missing.
     */
    fun mapDailyForecast(
        data: WeatherDataContainer,
        location: String,
        savedLocationsCount: Int,
        configuration: WidgetConfiguration,
        theme: ColorTheme
    ): List<WeatherEntry> {
        val currentWeather = data.weatherData.current?.currentWeather ?: return emptyList()
        val dailyForecast = data.weatherData.forecast?.forecastDaily?.days ?: return emptyList()
        return dailyForecast.map { forecastItem ->
            // Convert DailyForecastItem to Weather
            var weather = Weather(dailyForecastItem = forecastItem)

            // Check if the forecast date is the same as today's date
            val today = Calendar.getInstance().apply { time = Date() }
            val forecastDate = Calendar.getInstance().apply { time = weather.date }
            // Compares only the day of the year, in the device's default time zone rather than
            // tmzOffset, so the year is not checked.
            val isToday = today.get(Calendar.DAY_OF_YEAR) == forecastDate.get(Calendar.DAY_OF_YEAR)

            // Today's entry shows live conditions rather than the daily summary, but keeps the
            // day's low and high so the range stays visible.
            if (isToday) {
                // Use the current weather for today, keeping the day's low/high temperatures
                weather = Weather(
                    currentWeather = currentWeather,
                    minTemp = weather.temperatureLow,
                    maxTemp = weather.temperatureHigh
                )
            }

            // Wrap Weather in WeatherEntry
            WeatherEntry(
                date = weather.date,
                weather = weather,
                location = location,
                savedLocationsCount = savedLocationsCount,
                timezoneOffset = data.tmzOffset,
                configuration = configuration,
                colorTheme = theme
            )
        }
    }

    fun mapHourlyForecast(
        data: WeatherDataContainer,
        location: String,
        savedLocationsCount: Int,
        configuration: WidgetConfiguration,
        theme: ColorTheme
    ): List<WeatherEntry> {
        // Hourly, current and daily data are all required; if any one is missing, even the
        // current-weather entry is not produced.
        val hourlyForecast = data.weatherData.forecast?.forecastHourly?.hours ?: return emptyList()
        val currentWeather = data.weatherData.current?.currentWeather ?: return emptyList()
        val dailyForecast =
            data.weatherData.forecast?.forecastDaily?.days ?: return emptyList()

        // Calculate today's and tomorrow's min/max temp
        val minMaxTemperatures = calculateMinMaxTemperatures(dailyForecast) ?: return emptyList()

        // This first entry is built from current weather with today's min and max; the hourly
        // entries follow it.
        val weather = Weather(
            currentWeather = currentWeather,
            minTemp = minMaxTemperatures.first.first,
            maxTemp = minMaxTemperatures.first.second
        )

        // Current weather entry first, followed by the upcoming hourly entries
        return listOf(
            WeatherEntry(
                date = weather.date,
                weather = weather,
                location = location,
                savedLocationsCount = savedLocationsCount,
                timezoneOffset = data.tmzOffset,
                configuration = configuration,
                colorTheme = theme
            )
        )
            .plus(
                mapHourlyForecastToEntries(
                    extractNext12Hours(hourlyForecast),
                    minMaxTemperatures,
                    aqi = weather.aqi,
                    location = location,
                    savedLocationsCount = savedLocationsCount,
                    tmzOffset = data.tmzOffset,
                    configuration = configuration,
                    theme = theme
                )
            )
    }

    /**
     * Extracts the next 12 hours from the hourly forecast that are in the future.
     */
    private fun extractNext12Hours(forecast: List<HourlyForecastItem>): List<HourlyForecastItem> {
        val currentDate = Date() // Get the current date/time
        // Items whose start cannot be parsed, or is not strictly after now, are dropped. take(12)
        // keeps the first 12 in list order, so the result is chronological only if the input is.
        return forecast.filter { forecastItem ->
            // Parse the forecastStart string into a Date object
            val forecastDate = DateFormatters.parseIsoStringToDate(forecastItem.forecastStart)

            // Include the item only if the parsed date is after the current date
            forecastDate != null && forecastDate > currentDate
        }.take(12) // Take only the next 12 items
    }

    private fun calculateMinMaxTemperatures(
        dailyForecast: List<DailyForecastItem>
    ): Pair<Pair<Double, Double>, Pair<Double, Double>>? {
        // Index 0 is treated as today and index 1 as tomorrow, so the days are assumed to be in
        // date order starting with today.
        if (dailyForecast.size < 2) return null // Not enough data

        val today = dailyForecast[0]
        val tomorrow = dailyForecast[1]

        val todayTemps = today.temperatureMin to today.temperatureMax
        val tomorrowTemps = tomorrow.temperatureMin to tomorrow.temperatureMax

        // Shape is (today, tomorrow), each as (min, max): days with 3–11 and 5–14 give ((3.0,
        // 11.0), (5.0, 14.0)).
        return todayTemps to tomorrowTemps
    }

    /**
     * Maps each HourlyForecastItem to a WeatherEntry.
     */
    private fun mapHourlyForecastToEntries(
        hourlyForecast: List<HourlyForecastItem>,
        minMaxTemperatures: Pair<Pair<Double, Double>, Pair<Double, Double>>,
        aqi: Double,
        location: String,
        savedLocationsCount: Int,
        tmzOffset: Int,
        theme: ColorTheme,
        configuration: WidgetConfiguration
    ): List<WeatherEntry> {
        return hourlyForecast.map { hourlyForecastItem ->
            // Parse the forecastStart string into a Date object
            val forecastDate = DateFormatters.parseIsoStringToDate(hourlyForecastItem.forecastStart)
                ?: Date() // Fallback to current date if parsing fails

            // Determine if the forecast is for today or tomorrow
            val today = Calendar.getInstance().apply { time = Date() }
            val forecastCalendar = Calendar.getInstance().apply { time = forecastDate }
            val isToday = today.get(Calendar.DAY_OF_YEAR) == forecastCalendar.get(Calendar.DAY_OF_YEAR)

            // Assign min/max temperatures based on the day
            val (minTemp, maxTemp) = if (isToday) {
                minMaxTemperatures.first // Today's min/max
            } else {
                // Every item not on today's date gets tomorrow's range. With hourly items, the
                // next 12 hours reach at most tomorrow.
                minMaxTemperatures.second // Tomorrow's min/max
            }

            // Convert HourlyForecastItem to Weather
            val weather = Weather(
                hourForecast = hourlyForecastItem,
                minTemp = minTemp,
                maxTemp = maxTemp,
                aqi = aqi // Use the same AQI for all hourly entries
            )

            // Wrap Weather in WeatherEntry
            WeatherEntry(
                date = weather.date,
                weather = weather,
                location = location,
                savedLocationsCount = savedLocationsCount,
                timezoneOffset = tmzOffset,
                configuration = configuration,
                colorTheme = theme
            )
        }
    }
}
