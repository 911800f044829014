/*
 * Feeds one WeatherDataContainer, made of a current reading, chosen hourly items and daily items
 * from today on, to HourlyForecastEntryGenerator, DailyForecastEntryGenerator and
 * ForecastEntryMapper.mapDailyForecast, then checks which values land in the entry and its
 * forecast list. The current reading is always 1.0 degrees and each hour or day has its own
 * temperature, so the number an entry shows reveals its source. The boolean given to a generator
 * decides whether the forecast list is filled or left empty, and all dates are built in the system
 * zone.
 */
package com.jalnotor.widget.values.widget.services.entryGeneration

import com.jalnotor.widget.values.widget.api.models.AQI
import com.jalnotor.widget.values.widget.api.models.ColorThemeDTO
import com.jalnotor.widget.values.widget.api.models.CurrentWeather
import com.jalnotor.widget.values.widget.api.models.CurrentWeatherWrapper
import com.jalnotor.widget.values.widget.api.models.DailyForecastItem
import com.jalnotor.widget.values.widget.api.models.ForecastDailyWrapper
import com.jalnotor.widget.values.widget.api.models.ForecastWrapper
import com.jalnotor.widget.values.widget.api.models.HourlyForecast
import com.jalnotor.widget.values.widget.api.models.HourlyForecastItem
import com.jalnotor.widget.values.widget.api.models.LocationDetails
import com.jalnotor.widget.values.widget.api.models.WeatherData
import com.jalnotor.widget.values.widget.api.models.WeatherDataContainer
import com.jalnotor.widget.values.widget.models.ColorTheme
import com.jalnotor.widget.values.widget.models.Weather
import com.jalnotor.widget.values.widget.models.WeatherEntry
import com.jalnotor.widget.values.widget.services.entryGeneration.strategy.DailyForecastEntryGenerator
import com.jalnotor.widget.values.widget.services.entryGeneration.strategy.HourlyForecastEntryGenerator
import com.jalnotor.widget.values.widget.settings.WidgetConfiguration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** Times are taken relative to now in the device's zone; day d of the forecast runs from min 10+d to max 20+d. */
@RunWith(RobolectricTestRunner::class)
class ForecastEntryTest {
    private val zone = ZoneId.systemDefault()
    /**
     * now is read once per test instance, so every time below and every expectation built from it
     * agree with each other.
     */
    private val now = Instant.now()
    private val today = LocalDate.ofInstant(now, zone)
    private val tomorrowStart = today.plusDays(1).atStartOfDay(zone).toInstant()
    /**
     * Eight daily items, today then seven more, each spanning one local midnight to the next.
     */
    private val days = (0L..7L).map { d ->
        val start = today.plusDays(d).atStartOfDay(zone)
        DailyForecastItem(start.toInstant().toString(), start.plusDays(1).toInstant().toString(), "Rain", 2, 0.3,
            temperatureMax = 20.0 + d, temperatureMin = 10.0 + d, windSpeedAvg = 12.0)
    }

    /**
     * The given temperature is used for both the actual and the apparent value, so each hour is
     * recognised by it.
     */
    private fun hour(at: Instant, temp: Double) = HourlyForecastItem(at.toString(), 0.2, "Cloudy", true, 0.5, 0.0, 0.1,
        1010.0, temp, temp, 1, 10000.0, 90, 10.0)

    private fun data(asOf: Instant, hours: List<HourlyForecastItem>, days: List<DailyForecastItem> = this.days) =
        WeatherDataContainer(listOf(2.35, 48.85), LocationDetails("Paris"), emptyList(),
            WeatherData(
                CurrentWeatherWrapper(CurrentWeather("CurrentWeather", asOf.toString(), 0.1, "Clear", true, 0.4, 1012.0,
                    temperature = 1.0, temperatureApparent = 1.0, uvIndex = 3, visibility = 10000.0, windDirection = 180,
                    windSpeed = 8.0, aqi = AQI(42.0))),
                ForecastWrapper(HourlyForecast("HourlyForecast", hours), ForecastDailyWrapper("DailyForecast", days))),
            tmzOffset = 1, theme = ColorThemeDTO(listOf(listOf(9, 9, 9)), listOf(listOf(1, 1, 1)), listOf(255, 255, 255), listOf(200, 200, 200)))

    private fun hourly(withForecast: Boolean, data: WeatherDataContainer) =
        HourlyForecastEntryGenerator(withForecast).generateEntries(data, "Paris", 2, WidgetConfiguration(), ColorTheme.Default)

    private fun lowHigh(w: Weather) = w.temperatureLow to w.temperatureHigh

    @Test
    fun hourlyPicksTheFutureHourClosestToNowWithSixFollowingHoursAndEachDaysRange() {
        val next = now.plus(Duration.ofMinutes(10))
        val hours = listOf(hour(now.minus(Duration.ofMinutes(3)), 2.0), hour(next, 3.0)) +
            (1L..7L).map { hour(tomorrowStart.plus(Duration.ofHours(it)), 10.0 + it) }
        // The current reading is 40 minutes old, so it is further from now than the hour 10
        // minutes ahead.
        val entry = hourly(true, data(now.minus(Duration.ofMinutes(40)), hours))!!

        // The hour already begun is dropped, so the closest entry is the one 10 minutes ahead, not the current reading.
        assertEquals(3.0, entry.weather.temperatureCurrent, 0.0)
        // The hour 10 minutes ahead can fall after midnight, and then it takes tomorrow's range of
        // 11 to 21.
        val nextIsToday = LocalDate.ofInstant(next, zone) == today
        assertEquals(if (nextIsToday) 10.0 to 20.0 else 11.0 to 21.0, lowHigh(entry.weather))
        // Tomorrow's hours 1 to 6, at 11 to 16 degrees, follow the chosen hour; the seventh, at
        // 17, is cut.
        assertEquals((11..16).map { it.toDouble() }, entry.forecast.map { it.temperatureCurrent })
        // Each forecast hour carries the range of its day, here tomorrow's.
        assertTrue(entry.forecast.all { lowHigh(it) == 11.0 to 21.0 })
    }

    @Test
    fun hourlyKeepsTheCurrentReadingWhenItIsClosestAndNeedsTwoDays() {
        val hours = listOf(hour(now.plus(Duration.ofMinutes(30)), 3.0))
        // The reading at now is nearer than the hour 30 minutes ahead, so its 1.0 stays; false
        // leaves the forecast empty.
        val entry = hourly(false, data(now, hours))!!
        assertEquals(1.0, entry.weather.temperatureCurrent, 0.0)
        assertEquals(10.0 to 20.0, lowHigh(entry.weather))
        assertEquals(emptyList<Any>(), entry.forecast)

        // With only today's daily item the generator gives null instead of an entry.
        assertNull(hourly(false, data(now, hours, days.take(1))))
    }

    @Test
    fun dailyAttachesTheSixDaysFromTomorrow() {
        val data = data(now, listOf(hour(now.plus(Duration.ofMinutes(30)), 3.0)))
        val entry = DailyForecastEntryGenerator(true).generateEntries(data, "Paris", 2, WidgetConfiguration(), ColorTheme.Default)!!
        assertEquals(1.0, entry.weather.temperatureCurrent, 0.0)
        // Days 1 to 6 give highs 21 to 26; today's 20 and day 7's 27 are left out.
        assertEquals((21..26).map { it.toDouble() }, entry.forecast.map { it.temperatureHigh })
        assertEquals(emptyList<Any>(), DailyForecastEntryGenerator(false)
            .generateEntries(data, "Paris", 2, WidgetConfiguration(), ColorTheme.Default)!!.forecast)
    }

    @Test
    fun dailyMappingShowsCurrentWeatherForTodayWithTheDaysRange() {
        val entries: List<WeatherEntry> = ForecastEntryMapper.mapDailyForecast(
            data(now, emptyList(), days.take(2)), "Paris", 2, WidgetConfiguration(), ColorTheme.Default)
        // Today's entry shows the current reading of 1.0 with day 0's range.
        assertEquals(1.0, entries[0].weather.temperatureCurrent, 0.0)
        assertEquals(10.0 to 20.0, lowHigh(entries[0].weather))
        // Tomorrow keeps the daily summary: the midpoint of its range.
        assertEquals((11.0 + 21.0) / 2, entries[1].weather.temperatureCurrent, 0.0)
        // Tomorrow's entry is dated at the local midnight that starts it.
        assertEquals(tomorrowStart.toEpochMilli(), entries[1].date.time)
    }
}
