/*
 * Holds one part-of-day forecast slice decoded by kotlinx.serialization; the start and end times
 * stay as raw strings, and decoding fails if any field is missing, since none has a default.
 */
package com.jalnotor.widget.values.widget.api.models

import kotlinx.serialization.Serializable

@Serializable
data class DailyPartForecast(
    val forecastStart: String,
    val forecastEnd: String,
    val cloudCover: Double,
    val conditionCode: String,
    val humidity: Double,
    val precipitationChance: Double,
    val temperatureMax: Double,
    val temperatureMin: Double,
    val windDirection: Int,
    val windSpeed: Double
)
