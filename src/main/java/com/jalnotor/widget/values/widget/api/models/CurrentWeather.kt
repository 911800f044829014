/*
 * Carries one current-weather snapshot as an immutable value that kotlinx.serialization can encode
 * and decode.
 */
package com.jalnotor.widget.values.widget.api.models

import kotlinx.serialization.Serializable

/**
 * When decoding, every field except aqi is required; aqi is optional and becomes null when its key
 * is absent.
 */
@Serializable
data class CurrentWeather(
    val name: String,
    val asOf: String,
    val cloudCover: Double,
    val conditionCode: String,
    val daylight: Boolean,
    val humidity: Double,
    val pressure: Double,
    val temperature: Double,
    val temperatureApparent: Double,
    val uvIndex: Int,
    val visibility: Double,
    val windDirection: Int,
    val windSpeed: Double,
    val aqi: AQI? = null
)
