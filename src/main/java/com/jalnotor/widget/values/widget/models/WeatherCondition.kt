/*
 * Lists the metrics a widget can show. For each metric it supplies a fixed identifier string, a
 * unit suffix, a settings label, a short label and an icon string. Only getUnit depends on the
 * Context, reading the unit choices through MeasurementUnitsManager, while every other member
 * returns a constant for each entry. Weather.conditionValue produces the matching number, so a new
 * constant needs a branch in each when here and in that method.
 */
package com.jalnotor.widget.values.widget.models

import android.content.Context

import com.jalnotor.widget.values.widget.services.MeasurementUnitsManager

enum class WeatherCondition {
    HUMIDITY,
    WIND,
    MIN_TEMPERATURE,
    MAX_TEMPERATURE,
    PRESSURE,
    VISIBILITY,
    WIND_DIRECTION,
    UVI,
    FEELS_LIKE,
    AQI;

    fun getRawValue(): String {
        return when (this) {
            HUMIDITY -> "humidity"
            WIND -> "wind"
            MIN_TEMPERATURE -> "minTemperature"
            MAX_TEMPERATURE -> "maxTemperature"
            PRESSURE -> "pressure"
            VISIBILITY -> "visibility"
            WIND_DIRECTION -> "windDirection"
            UVI -> "uvi"
            FEELS_LIKE -> "feelsLike"
            AQI -> "aqi"
        }
    }

    /**
     * Temperature metrics return only a degree sign whatever the temperature unit, while wind,
     * pressure and visibility take their short unit from the current settings. One manager is
     * created per call.
     */
    fun getUnit(context: Context): String {
        val manager = MeasurementUnitsManager(context)
        return when (this) {
            HUMIDITY -> "%"
            WIND -> manager.getShortUnit(MeasurementUnitsManager.Unit.WIND_SPEED)
            MIN_TEMPERATURE, MAX_TEMPERATURE, FEELS_LIKE -> "°"
            PRESSURE -> manager.getShortUnit(MeasurementUnitsManager.Unit.PRESSURE)
            VISIBILITY -> manager.getShortUnit(MeasurementUnitsManager.Unit.DISTANCE)
            WIND_DIRECTION -> ""
            UVI -> ""
            AQI -> ""
        }
    }

    fun getSettingsText(): String {
        return when (this) {
            HUMIDITY -> "Humidity"
            WIND -> "Wind Speed"
            MIN_TEMPERATURE -> "Min Temperature"
            MAX_TEMPERATURE -> "Max Temperature"
            PRESSURE -> "Pressure"
            VISIBILITY -> "Visibility"
            WIND_DIRECTION -> "Wind Direction"
            UVI -> "UVI"
            FEELS_LIKE -> "Feels Like"
            AQI -> "AQI"
        }
    }

    /**
     * WIND and WIND_DIRECTION share the label "Wind" here and one icon in getIconString, while
     * getSettingsText tells them apart.
     */
    fun getText(): String {
        return when (this) {
            HUMIDITY -> "Humidity"
            WIND, WIND_DIRECTION -> "Wind"
            MIN_TEMPERATURE -> "Low"
            MAX_TEMPERATURE -> "High"
            PRESSURE -> "Pressure"
            VISIBILITY -> "Visibility"
            UVI -> "UVI"
            FEELS_LIKE -> "Feels"
            AQI -> "AQI"
        }
    }

    fun getIconString(): String {
        return when (this) {
            HUMIDITY -> "\uD83D\uDCA7"
            WIND, WIND_DIRECTION -> "\uD83D\uDCA8"
            MIN_TEMPERATURE -> "⬇"
            MAX_TEMPERATURE -> "⬆"
            PRESSURE -> "\uD83E\uDDF1"
            VISIBILITY -> "\uD83D\uDC41\uFE0F"
            UVI -> "\u2600\uFE0F"
            FEELS_LIKE -> "\uD83D\uDC55"
            AQI -> "\uD83C\uDF2C\uFE0F"
        }
    }
}
