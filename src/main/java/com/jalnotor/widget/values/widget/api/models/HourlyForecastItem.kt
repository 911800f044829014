/*
 * Holds one forecast hour decoded from JSON through kotlinx.serialization, keeping each value in
 * the type given here.
 */
package com.jalnotor.widget.values.widget.api.models

import kotlinx.serialization.Serializable

/**
 * Decoding fails when a key is missing or null, because no property has a default or a nullable
 * type.
 */
@Serializable
data class HourlyForecastItem(
    val forecastStart: String,
    val cloudCover: Double,
    val conditionCode: String,
    val daylight: Boolean,
    val humidity: Double,
    val precipitationAmount: Double,
    val precipitationChance: Double,
    val pressure: Double,
    val temperature: Double,
    val temperatureApparent: Double,
    val uvIndex: Int,
    val visibility: Double,
    val windDirection: Int,
    val windSpeed: Double
)
