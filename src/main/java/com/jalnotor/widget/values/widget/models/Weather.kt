/*
 * Holds one weather snapshot as a flat set of values and turns single metrics into display
 * strings. Three secondary constructors map API records (an hourly forecast item, a daily forecast
 * item and the current conditions) onto the primary constructor, filling gaps with zeros or
 * fallbacks. For hourly and current records the caller supplies the day's min and max, and for
 * hourly ones also the aqi. The companion offers two fixed instances for when no data is loaded.
 * conditionValue then renders one WeatherCondition as a rounded string, converting metrics that
 * have units through a MeasurementUnitsManager built from the given Context.
 */
package com.jalnotor.widget.values.widget.models

import android.content.Context

import com.jalnotor.widget.values.widget.api.models.CurrentWeather
import com.jalnotor.widget.values.widget.api.models.DailyForecastItem
import com.jalnotor.widget.values.widget.api.models.HourlyForecastItem
import com.jalnotor.widget.values.widget.services.DateFormatters
import com.jalnotor.widget.values.widget.services.MeasurementUnitsManager

import java.util.Date

import kotlin.math.roundToInt

/**
 * Humidity is held as a fraction, since conditionValue multiplies it by 100. Visibility is divided
 * by 1000 before unit conversion. In every constructor, a start or as-of timestamp that fails to
 * parse gives the current time instead of an error.
 */
data class Weather(
    val date: Date,
    val conditionCode: String,
    val temperatureCurrent: Double,
    val temperatureHigh: Double,
    val temperatureLow: Double,
    val humidity: Double,
    val windSpeed: Double,
    val pressure: Double,
    val visibility: Double,
    val windDirection: Int,
    val uvi: Int,
    val feelsLike: Double,
    val aqi: Double,
    val cloudCover: Double,
    val isDaylight: Boolean,
    val precipitationChance: Double
) {
    // Constructor for an hourly forecast item
    constructor(
        hourForecast: HourlyForecastItem,
        minTemp: Double,
        maxTemp: Double,
        aqi: Double
    ) : this(
        date = DateFormatters.parseIsoStringToDate(hourForecast.forecastStart) ?: Date(),
        conditionCode = hourForecast.conditionCode,
        temperatureCurrent = hourForecast.temperature,
        temperatureHigh = maxTemp,
        temperatureLow = minTemp,
        humidity = hourForecast.humidity,
        windSpeed = hourForecast.windSpeed,
        pressure = hourForecast.pressure,
        visibility = hourForecast.visibility,
        windDirection = hourForecast.windDirection,
        uvi = hourForecast.uvIndex,
        feelsLike = hourForecast.temperatureApparent,
        aqi = aqi,
        cloudCover = hourForecast.cloudCover,
        isDaylight = hourForecast.daylight,
        precipitationChance = hourForecast.precipitationChance
    )

    /**
     * Daily mapping: temperatureCurrent and feelsLike are both the midpoint of the daytime max and
     * min, each falling back to the whole-day bound when daytimeForecast is null, so daytime 20
     * and 10 give 15. Pressure, visibility and aqi have no daily source and are set to 0.0, and
     * isDaylight is always true, so a display of those fields shows zero for daily rows.
     */
    constructor(
        dailyForecastItem: DailyForecastItem
    ) : this(
        date = DateFormatters.parseIsoStringToDate(dailyForecastItem.forecastStart) ?: Date(),
        conditionCode = dailyForecastItem.conditionCode,
        temperatureCurrent = ((dailyForecastItem.daytimeForecast?.temperatureMax
            ?: dailyForecastItem.temperatureMax) +
                (dailyForecastItem.daytimeForecast?.temperatureMin
                    ?: dailyForecastItem.temperatureMin)) / 2.0,
        temperatureHigh = dailyForecastItem.temperatureMax,
        temperatureLow = dailyForecastItem.temperatureMin,
        humidity = dailyForecastItem.daytimeForecast?.humidity ?: 0.0,
        windSpeed = dailyForecastItem.windSpeedAvg,
        pressure = 0.0,
        visibility = 0.0,
        windDirection = dailyForecastItem.daytimeForecast?.windDirection ?: 0,
        uvi = dailyForecastItem.maxUvIndex,
        feelsLike = ((dailyForecastItem.daytimeForecast?.temperatureMax
            ?: dailyForecastItem.temperatureMax) +
                (dailyForecastItem.daytimeForecast?.temperatureMin
                    ?: dailyForecastItem.temperatureMin)) / 2.0,
        aqi = 0.0,
        cloudCover = dailyForecastItem.daytimeForecast?.cloudCover ?: 0.0,
        isDaylight = true,
        precipitationChance = dailyForecastItem.precipitationChance
    )

    // Constructor for current weather
    constructor(
        currentWeather: CurrentWeather,
        minTemp: Double,
        maxTemp: Double
    ) : this(
        date = DateFormatters.parseIsoStringToDate(currentWeather.asOf) ?: Date(),
        conditionCode = currentWeather.conditionCode,
        temperatureCurrent = currentWeather.temperature,
        temperatureHigh = maxTemp,
        temperatureLow = minTemp,
        humidity = currentWeather.humidity,
        windSpeed = currentWeather.windSpeed,
        pressure = currentWeather.pressure,
        visibility = currentWeather.visibility,
        windDirection = currentWeather.windDirection,
        uvi = currentWeather.uvIndex,
        feelsLike = currentWeather.temperatureApparent,
        aqi = currentWeather.aqi?.aqi ?: 0.0,
        cloudCover = currentWeather.cloudCover,
        isDaylight = currentWeather.daylight,
        precipitationChance = 0.0
    )

    /**
     * Both instances are built once, so their date is the time the companion was first
     * initialised, not the time they are read.
     */
    companion object {
        // Every numeric field is zero and the condition is "clear".
        val emptyPlaceholder: Weather = Weather(
            date = Date(),
            conditionCode = "clear",
            temperatureCurrent = 0.0,
            temperatureHigh = 0.0,
            temperatureLow = 0.0,
            humidity = 0.0,
            windSpeed = 0.0,
            pressure = 0.0,
            visibility = 0.0,
            windDirection = 0,
            uvi = 0,
            feelsLike = 0.0,
            aqi = 0.0,
            cloudCover = 0.0,
            isDaylight = true,
            precipitationChance = 0.0
        )

        // Fixed sample values with the same shape as real data, kept separate from
        // emptyPlaceholder.
        val snapshotPlaceholder: Weather = Weather(
            date = Date(),
            conditionCode = "clear",
            temperatureCurrent = 16.0,
            temperatureHigh = 20.0,
            temperatureLow = 9.0,
            humidity = 0.34,
            windSpeed = 11.0,
            pressure = 1013.0,
            visibility = 10.0,
            windDirection = 200,
            uvi = 1,
            feelsLike = 15.0,
            aqi = 50.0,
            cloudCover = 0.0,
            isDaylight = true,
            precipitationChance = 9.0
        )
    }

    /**
     * Each branch builds its own MeasurementUnitsManager from context and rounds with roundToInt,
     * which throws on NaN. The when covers every WeatherCondition with no else, so adding an enum
     * constant needs a new branch here.
     */
    fun conditionValue(condition: WeatherCondition, context: Context): String {
        return when (condition) {
            // Fraction to percent: 0.34 becomes 34.
            WeatherCondition.HUMIDITY -> (humidity * 100).roundToInt().toString()

            WeatherCondition.WIND -> MeasurementUnitsManager(context).convertValue(
                windSpeed,
                MeasurementUnitsManager.Unit.WIND_SPEED
            ).roundToInt().toString()

            WeatherCondition.MIN_TEMPERATURE -> MeasurementUnitsManager(context).convertValue(
                temperatureLow,
                MeasurementUnitsManager.Unit.TEMPERATURE
            )
                .roundToInt().toString()

            WeatherCondition.MAX_TEMPERATURE -> MeasurementUnitsManager(context).convertValue(
                temperatureHigh,
                MeasurementUnitsManager.Unit.TEMPERATURE
            )
                .roundToInt().toString()

            WeatherCondition.PRESSURE -> MeasurementUnitsManager(context).convertValue(
                pressure,
                MeasurementUnitsManager.Unit.PRESSURE
            )
                .roundToInt().toString()

            // Visibility is divided by 1000 before conversion, so 10000.0 becomes 10.0 and is then
            // converted and rounded.
            WeatherCondition.VISIBILITY -> MeasurementUnitsManager(context).convertValue(
                visibility / 1000, MeasurementUnitsManager.Unit.DISTANCE
            ).roundToInt().toString()

            // Direction, UVI and AQI are shown as stored, with no unit conversion, and the two
            // integer fields need no rounding.
            WeatherCondition.WIND_DIRECTION -> windDirection.toString()
            WeatherCondition.UVI -> uvi.toString()

            WeatherCondition.FEELS_LIKE -> MeasurementUnitsManager(context).convertValue(
                feelsLike,
                MeasurementUnitsManager.Unit.TEMPERATURE
            )
                .roundToInt().toString()

            WeatherCondition.AQI -> aqi.roundToInt().toString()
        }
    }
}
